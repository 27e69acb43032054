/*
 * Failure to connect to a peer; both constructors build the message "connect to <addr> failed",
 * and the one-argument form passes a null cause.
 */
package com.daldario.client.remoting.exception;

/**
 * 远程异常,连接失败
 */
public class RemotingConnectException extends RemotingException {
    private static final long serialVersionUID = -5565366231695911316L;

    public RemotingConnectException(String addr) {
        this(addr, null);
    }

    public RemotingConnectException(String addr, Throwable cause) {
        super("connect to <" + addr + "> failed", cause);
    }
}
