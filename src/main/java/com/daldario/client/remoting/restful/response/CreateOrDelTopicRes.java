/*
 * Answer row for one topic whose create or delete failed: the topic, its domain and the failure
 * message, all read-only here.
 */
package com.daldario.client.remoting.restful.response;

/**
 * 创建、删除主题时一个失败主题的应答
 */
public class CreateOrDelTopicRes {
    private String topicName;
    private String domainName;
    private String resultMsg;

    public String getTopicName() {
        return topicName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
