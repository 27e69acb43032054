/*
 * Holds the outcome of one domain create or delete request: the domain name, a success flag and an
 * optional message. The two-argument constructor leaves the message null, and the "create"
 * accessors read and write the same flag for deletes as well.
 */
package com.daldario.client.message.restful;

/**
 * 创建或删除域名结果
 */
public class CreateOrDeleteDomainResult {
    // 域名
    private String  domainName;
    // 是否成功
    private boolean success;
    // 消息
    private String  message;

    public CreateOrDeleteDomainResult(String domainName, boolean success) {
        this.domainName = domainName;
        this.success = success;
    }

    public CreateOrDeleteDomainResult(String domainName, boolean success, String message) {
        this.domainName = domainName;
        this.success = success;
        this.message = message;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Returns the single success flag, whichever operation produced this result.
     */
    public boolean isCreateSuccess() {
        return success;
    }

    public void setCreateSuccess(boolean createSuccess) {
        this.success = createSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
