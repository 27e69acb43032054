/*
 * Padding names whose name() strings go into cipher transformation strings.
 */
package com.daldario.client.crypto;

/**
 * 填充模式
 *
 */
enum Padding {

    NoPadding,
    ZeroPadding,
    PKCS5Padding,
    PKCS7Padding


}
