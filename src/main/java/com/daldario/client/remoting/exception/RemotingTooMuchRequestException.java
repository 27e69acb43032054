/*
 * Signals a remoting failure due to too many requests, passing only its message to
 * RemotingException.
 */
package com.daldario.client.remoting.exception;

/**
 * 远程异常,请求太多
 *
 */
public class RemotingTooMuchRequestException extends RemotingException {
    private static final long serialVersionUID = 4326919581254519654L;

    public RemotingTooMuchRequestException(String message) {
        super(message);
    }
}
