/*
 * A wait for a response that ran out of time; the message is either passed as is or built from the
 * channel address and timeout, so a 3000 ms timeout ends it with "timeout, 3000(ms)".
 */
package com.daldario.client.remoting.exception;

/**
 * 远程异常,请求超时
 */
public class RemotingTimeoutException extends RemotingException {
    private static final long serialVersionUID = 4106899185095245979L;

    public RemotingTimeoutException(String message) {
        super(message);
    }

    public RemotingTimeoutException(String addr, long timeoutMillis, Throwable cause) {
        super("wait response on the channel <" + addr + "> timeout, " + timeoutMillis + "(ms)", cause);
    }
}
