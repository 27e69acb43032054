/*
 * Unchecked exception for encryption and decryption failures; each constructor also logs the
 * message at error level as the exception is built.
 */
package com.daldario.client.crypto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加解密异常
 *
 */
public class CryptoException extends RuntimeException {

    private static Logger logger = LoggerFactory.getLogger(CryptoException.class);

    public CryptoException(Throwable e) {
        super(e.getMessage(), e);
        logger.error(e.getMessage());
    }

    public CryptoException(String message) {
        super(message);
        logger.error(message);
    }

}
