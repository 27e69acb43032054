/*
 * Value object for one binding: mode type, topic or queue name, putGet, a producer or consumer id,
 * group name, domain and a subscribe type. Three static factories fill different subsets of these
 * fields and leave the rest null or 0. equals and hashCode cover all seven fields, so a field a
 * factory leaves unset still takes part in every comparison.
 */
package com.daldario.client.message;

import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.common.SubscribeType;

/**
 * Id和Topic的映射
 */
public class TopicMapping {
    /**
     * 主题类型
     */
    private ModeType modeType;

    /**
     * 主题或者是队列的名称
     */
    private String topicOrQueue;

    /**
     * putGet takes part in equals and hashCode, so mappings that differ only in this number are
     * distinct.
     */
    private int putGet;

    /**
     * 生产者的订阅ID或者是消费者的订阅ID
     */
    private String producerIdOrConsumerId;

    /**
     * 托管的组名
     */
    private String groupName;

    /**
     * 消息域名
     */
    private String domain;


    /**
     * 消费者订阅类型
     */
    private SubscribeType subscribeType;

    /**
     * Leaves subscribeType null, so a producer mapping equals a consumer mapping built from the
     * same other values only if that consumer's subscribeType is also null.
     */
    public static TopicMapping getProducerTopicMapping(String domain, ModeType modeType, String topicOrQueue, int putGet, String producerIdOrConsumerId, String groupName) {
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.setDomain(domain);
        topicMapping.setModeType(modeType);
        topicMapping.setTopicOrQueue(topicOrQueue);
        topicMapping.setPutGet(putGet);
        topicMapping.setProducerIdOrConsumerId(producerIdOrConsumerId);
        topicMapping.setGroupName(groupName);
        return topicMapping;
    }

    /**
     * The only factory that sets all seven fields.
     */
    public static TopicMapping getConsumerTopicMapping(String domain, ModeType modeType, String topicOrQueue, int putGet, String producerIdOrConsumerId, String groupName, SubscribeType subscribeType) {
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.setDomain(domain);
        topicMapping.setModeType(modeType);
        topicMapping.setTopicOrQueue(topicOrQueue);
        topicMapping.setPutGet(putGet);
        topicMapping.setProducerIdOrConsumerId(producerIdOrConsumerId);
        topicMapping.setGroupName(groupName);
        topicMapping.setSubscribeType(subscribeType);
        return topicMapping;
    }

    /**
     * Sets only domain, id and group; modeType, topicOrQueue and subscribeType stay null and
     * putGet stays 0, so two mappings from this factory are equal exactly when these three
     * arguments are equal.
     */
    public static TopicMapping getReplayTopicMapping(String domain, String ReplayId, String ReplayGroup) {
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.setDomain(domain);
        topicMapping.setProducerIdOrConsumerId(ReplayId);
        topicMapping.setGroupName(ReplayGroup);
        return topicMapping;
    }

    /**
     * Hashes the same seven fields that equals compares, so equal mappings always get equal
     * hashes; domain is mixed in twice, which changes the number but not that agreement.
     */
    @Override
    public int hashCode() {
        // Eight steps of result = 31 * result + fieldHash, starting from 1, with overflow
        // wrapping; a mapping whose object fields are all null and whose putGet is 0 hashes to
        // 31^8 wrapped to int, which is -1807454463.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((modeType == null) ? 0 : modeType.hashCode());
        result = prime * result + ((topicOrQueue == null) ? 0 : topicOrQueue.hashCode());
        result = prime * result + ((producerIdOrConsumerId == null) ? 0 : producerIdOrConsumerId.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((subscribeType == null) ? 0 : subscribeType.hashCode());
        result = prime * result + putGet;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // TopicMapping.
        if (getClass() != obj.getClass())
            return false;
        TopicMapping other = (TopicMapping) obj;

        // These two fields are compared with != rather than equals, so they match only when both
        // hold the same instance or both are null.
        if (subscribeType != other.subscribeType)
            return false;

        if (modeType != other.modeType)
            return false;

        if (putGet != other.putGet)
            return false;

        // The String fields are compared by value, and null matches only null.
        if (topicOrQueue == null) {
            if (other.topicOrQueue != null)
                return false;
        } else if (!topicOrQueue.equals(other.topicOrQueue))
            return false;
        if (producerIdOrConsumerId == null) {
            if (other.producerIdOrConsumerId != null)
                return false;
        } else if (!producerIdOrConsumerId.equals(other.producerIdOrConsumerId))
            return false;
        if (groupName == null) {
            if (other.groupName != null)
                return false;
        } else if (!groupName.equals(other.groupName))
            return false;
        if (domain == null) {
            if (other.domain != null)
                return false;
        } else if (!domain.equals(other.domain))
            return false;
        return true;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public String getProducerIdOrConsumerId() {
        return producerIdOrConsumerId;
    }

    public void setProducerIdOrConsumerId(String producerIdOrConsumerId) {
        this.producerIdOrConsumerId = producerIdOrConsumerId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    /**
     * subscribeType is not printed, so two mappings that differ only there print the same text
     * even though equals tells them apart.
     */
    @Override
    public String toString() {
        return "TopicMapping{" +
                "modeType=" + modeType +
                ", topicOrQueue='" + topicOrQueue + '\'' +
                ", putGet=" + putGet +
                ", producerIdOrConsumerId='" + producerIdOrConsumerId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
