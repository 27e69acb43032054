/*
 * Block cipher modes; their names fill the mode part of transformation strings.
 */
package com.daldario.client.crypto;

/**
 * 对称加密算法模式，一般来说，使用对称加密算法会采用分组加密的方式，但是块加密数据长度不固定， 因此诞生了块加密模式
 *
 */
public enum SymmetricMode {
    ECB, CBC, CFB, OFB, CTR
}
