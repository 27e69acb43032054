package com.daldario.client.exception;

/**
 * An error answered by a broker or the name server: the response code and its remark.
 */
public class JMSBrokerException extends Exception {
    private static final long serialVersionUID = 2215218011523476271L;
    private final int responseCode;

    public JMSBrokerException(int responseCode, String errorMessage) {
        // The message carries both the code and the remark.
        super("错误码statusCode :" + responseCode + "，异常信息:" + errorMessage);
        this.responseCode = responseCode;
    }

    /**
     * The raw code, so callers can branch on it without parsing the message.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
