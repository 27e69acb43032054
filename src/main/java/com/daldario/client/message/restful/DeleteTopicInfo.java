/*
 * A mutable pair of topic name and domain name naming a topic to delete; both start null, and the
 * setters accept any value.
 */
package com.daldario.client.message.restful;

/**
 * 删除topic信息
 */
public class DeleteTopicInfo {
    // topic名称
    private String topicName;
    // 所属域名
    private String domainName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
