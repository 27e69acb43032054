/*
 * Answer row for one domain whose start, save or restart failed, with a numeric result code and
 * its message.
 */
package com.daldario.client.remoting.restful.response;

/**
 * 设置域(启动、保存、重启)时一个失败域的应答
 */
public class SetDomainRes {
    private String domainName;
    private int    resultCode;
    private String resultMsg;

    public String getDomainName() {
        return domainName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
