/*
 * Encryption flag with explicit codes, Unencrypted 0 and Encrypted 1, read through getValue.
 */
package com.daldario.client.common;

public enum MessageEncryptType  {
    /** 未加密 */
    Unencrypted(0),
    /** 已加密 */
    Encrypted(1);

    private int value;

    MessageEncryptType (int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
