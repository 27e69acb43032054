/*
 * Checked client exception that carries a numeric response code, -1 when none is given, and an
 * error message kept separately from the formatted Throwable message.
 */
package com.daldario.client.exception;

public class JMSClientException extends Exception {
    private static final long serialVersionUID = -5758410930844185841L;
    private int responseCode = -1;
    private String errorMessage;

    public JMSClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public JMSClientException(int responseCode, String errorMessage) {
        super("错误码statusCode :" + responseCode + "，异常信息:" + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public JMSClientException(int responseCode, Throwable e) {
        super("错误码statusCode :" + responseCode + "，异常信息:" + e.getMessage(), e);
        this.responseCode = responseCode;
        // Here errorMessage holds only the code text, while the cause's message goes only into the
        // Throwable message.
        this.errorMessage = "错误码statusCode :" + responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns this so the code can be set inline, for example throw new JMSClientException(msg,
     * e).setResponseCode(500).
     */
    public JMSClientException setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
