package com.daldario.client.exception;

/**
 * A request that got no answer in time.
 */
public class RequestTimeoutException extends Exception {
    private static final long serialVersionUID = -3656335073316374476L;

    public RequestTimeoutException(String message) {
        // The message should say which request timed out.
        super(message);
    }
}
