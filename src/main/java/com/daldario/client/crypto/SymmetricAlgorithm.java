package com.daldario.client.crypto;

/**
 * 对称加密算法
 *
 */
public enum SymmetricAlgorithm {
    /**
     * The value is the JCA algorithm name, the first segment of a transformation string such as
     * AES/CFB/NoPadding.
     */
    AES("AES");

    private final String value;

    SymmetricAlgorithm(String value) {
        this.value = value;
    }

    /**
     * 获取算法名
     *
     * @return 算法名
     */
    public String getValue() {
        // This value, not name(), goes into the transformation string built by
        // SymmetricUtil.getAlgorithm.
        return this.value;
    }
}
