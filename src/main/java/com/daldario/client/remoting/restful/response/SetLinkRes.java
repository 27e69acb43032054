/*
 * Per-link answer to a link setting; linkNo is an Integer rather than an int, so it can be null
 * while the other numeric field cannot.
 */
package com.daldario.client.remoting.restful.response;

/**
 * 设置链路时每条链路的应答
 */
public class SetLinkRes {
    private Integer linkNo;
    private int     resultCode;
    private String  resultMsg;

    public Integer getLinkNo() {
        return linkNo;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
