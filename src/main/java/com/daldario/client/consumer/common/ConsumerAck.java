/*
 * Mutable holder for one acknowledgement: the client, consumer and group that acknowledge, the
 * topic or queue with its domain and queue id, the three offsets the pull reported, and how many
 * messages are acknowledged. Every field is filled one by one through its setter and none is
 * checked. Until set, strings are null and numbers are zero.
 */
package com.daldario.client.consumer.common;

/**
 * A consumer's acknowledgement of pulled messages: which queue of which topic or queue, the
 * offsets the pull reported and how many messages are acknowledged.
 */
public class ConsumerAck {
    private String clientId;
    private String consumerId;
    private String groupName;
    private String topicOrQueue;
    private String domain;
    private int queueId;
    /**
     * Offsets taken from the pull being acknowledged; all three are stored as given.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    /**
     * Zero until set, so an acknowledgement whose count was never filled acknowledges no messages.
     */
    private int ackNum;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public long getMaxConsumeQueueOffset() {
        return maxConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    public int getAckNum() {
        return ackNum;
    }

    public void setAckNum(int ackNum) {
        this.ackNum = ackNum;
    }

    @Override
    public String toString() {
        // Lists every field, so a logged acknowledgement shows its full content.
        return "ConsumerAck [clientId=" + clientId + ", consumerId=" + consumerId + ", groupName=" + groupName
                + ", topicOrQueue=" + topicOrQueue + ", domain=" + domain + ", queueId=" + queueId
                + ", minConsumeQueueOffset=" + minConsumeQueueOffset + ", maxConsumeQueueOffset=" + maxConsumeQueueOffset
                + ", consumeHistoryOffset=" + consumeHistoryOffset + ", ackNum=" + ackNum + "]";
    }
}
