/*
 * Filled once through its constructors and read only through getters.
 */
package com.daldario.client.message.restful;

/**
 * 启动、保存、重启域的结果
 */
public class SetDomainResult {
    // 失败时管理节点给出的结果码
    private int     code;
    // 失败时的消息
    private String  message;
    // 域名
    private String  domainName;
    // 是否成功
    private boolean success;

    public SetDomainResult(String domainName, boolean success) {
        this.domainName = domainName;
        this.success = success;
    }

    /**
     * Delegates to the two-argument form and then adds code and message; with the two-argument
     * form, code stays 0 and message stays null.
     */
    public SetDomainResult(int code, String message, String domainName, boolean success) {
        this(domainName, success);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean isSuccess() {
        return success;
    }
}
