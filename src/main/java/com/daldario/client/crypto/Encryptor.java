package com.daldario.client.crypto;

/**
 * 加密接口
 *
 */
public interface Encryptor {
    /**
     * 加密
     *
     * @param paramBytes 原文
     * @return 密文
     * @throws CryptoException
     */
    byte[] encrypt(byte[] paramBytes) throws CryptoException;
}
