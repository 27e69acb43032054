package com.daldario.client.crypto;

/**
 * 解密接口
 *
 */
public interface Decryptor {
    /**
     * 解密
     *
     * @param cipherBytes 密文
     * @return 原文
     * @throws CryptoException
     */
    byte[] decrypt(byte[] cipherBytes) throws CryptoException;
}
