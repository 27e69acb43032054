/*
 * Failure to send a request to a peer; the message names the address as "send request to <addr>
 * failed" and keeps the cause.
 */
package com.daldario.client.remoting.exception;

/**
 * 远程异常,发送请求失败
 */
public class RemotingSendRequestException extends RemotingException {
    private static final long serialVersionUID = 5391285827332471674L;

    public RemotingSendRequestException(String addr, Throwable cause) {
        super("send request to <" + addr + "> failed", cause);
    }
}
