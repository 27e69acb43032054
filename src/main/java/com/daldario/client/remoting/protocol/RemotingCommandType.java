package com.daldario.client.remoting.protocol;

/**
 * @desc 接口交互命令类型
 */
public enum  RemotingCommandType {
    /**
     * 请求命令
     */
    REQUEST_COMMAND,
    /**
     * 返回的命令
     */
    RESPONSE_COMMAND,
}
