/*
 * Checked base exception of remoting; the connect, send, timeout and command failures extend it
 * and pass up a message and an optional cause.
 */
package com.daldario.client.remoting.exception;

/**
 * 远程调用异常
 */
public class RemotingException extends Exception {
    private static final long serialVersionUID = -5690687334570505110L;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
