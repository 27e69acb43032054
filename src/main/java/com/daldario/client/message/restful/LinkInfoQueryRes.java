/*
 * Wraps a single LinkInfo as link query response data; the field is null until set.
 */
package com.daldario.client.message.restful;

/**
 * 链接信息响应数据
 */
public class LinkInfoQueryRes {

    private LinkInfo linkInfo;

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    public void setLinkInfo(LinkInfo linkInfo) {
        this.linkInfo = linkInfo;
    }
}
