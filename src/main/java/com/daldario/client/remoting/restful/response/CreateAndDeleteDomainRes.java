/*
 * Answer row for a domain whose create or delete failed, with the message giving the reason; the
 * fields have only getters.
 */
package com.daldario.client.remoting.restful.response;

/**
 * 创建、删除域时一个失败域的应答
 */
public class CreateAndDeleteDomainRes {
    private String domainName;
    private String resultMsg;

    public String getDomainName() {
        return domainName;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
