/*
 * Checked exception for a command whose content cannot be handled; it carries a message and no
 * cause.
 */
package com.daldario.client.remoting.exception;

/**
 * 远程异常,命令内容无法处理
 */
public class RemotingCommandException extends RemotingException {
    private static final long serialVersionUID = -6061365915274953096L;

    public RemotingCommandException(String message) {
        super(message);
    }
}
