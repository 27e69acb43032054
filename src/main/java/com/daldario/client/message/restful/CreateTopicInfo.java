/*
 * Describes a topic to create: its name, owning domain, type code and persistence flag. The type
 * is kept as an int, set either raw or from a TopicType constant's ordinal. The persistence setter
 * accepts only 0 or 1, and the field is 0 until set.
 */
package com.daldario.client.message.restful;

import com.daldario.client.common.TopicType;

/**
 * 创建topic信息
 */
public class CreateTopicInfo {
    // topic名称
    private String  topicName;
    // topic类型
    private int     topicType;
    // 所属域名
    private String  domainName;
    // 是否持久化 0：非持久化，1：持久化
    private int     isPermanent;

    /**
     * Stores the number unchecked, unlike the enum overload below.
     */
    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public int getIsPermanent() {
        return isPermanent;
    }

    public void setIsPermanent(int isPermanent) {
        // Any value other than 0 or 1 throws before assignment, so the previous value is kept; for
        // example 2 is rejected.
        if (isPermanent != 1 && isPermanent != 0) {
            throw new RuntimeException("仅支持0-非持久主题，1-持久主题");
        }
        this.isPermanent = isPermanent;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    /**
     * Stores the constant's declaration position, so reordering TopicType's constants changes the
     * stored code.
     */
    public void setTopicType(TopicType topicType) {
        this.topicType = topicType.ordinal();
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
