/*
 * Carries the outcome of one pull back to the consumer: the status, the messages found and the
 * queue offsets the broker reported, stamped with the client, consumer, group, topic, queue and
 * domain they belong to. The three constructors fill different subsets: the status alone, the
 * status with an offset and a time stamp, or the full pull reply. Fields a constructor leaves out
 * stay null or zero. The broker queue is never set by a constructor and comes only through
 * setMessageQueue, and several identity fields can be overwritten through setters after
 * construction.
 */
package com.daldario.client.consumer;

import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.TopicBrokerInfo;

import java.util.List;

/**
 * Result of one pull: the status, the messages found, the offsets the broker reported and who
 * pulled them from which broker. An offset-by-time query fills offset and timeStamp instead.
 */
public class PullResult {
    private PullStatus pullStatus;
    private String clientId;
    private String consumerId;
    private String groupName;
    private String topic;
    private int queueId;
    /**
     * Offset range the broker reported for queueId, stored as received.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    private String domain;
    /**
     * Set only by the full constructor; unlike pullStatus it has no setter.
     */
    private int statusCode;
    /**
     * Null when either shorter constructor was used, unless setMsgFoundList fills it later.
     */
    private List<MessageExt> msgFoundList;
    /**
     * Filled only by the offset-and-time-stamp constructor; zero after the other two.
     */
    private long offset;
    private long timeStamp;
    /**
     * No constructor sets this field, so it stays null until setMessageQueue is called.
     */
    private TopicBrokerInfo messageQueue;

    /**
     * Status-only result; every other field keeps its default of null or zero.
     */
    public PullResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public PullResult(PullStatus pullStatus, long offset, long timeStamp) {
        this.pullStatus = pullStatus;
        this.offset = offset;
        this.timeStamp = timeStamp;
    }

    /**
     * Fills every field except offset, timeStamp and messageQueue.
     */
    public PullResult(PullStatus pullStatus, String clientId, String consumerId, String groupName, String topic, int queueId,
                      long minConsumeQueueOffset, long maxConsumeQueueOffset, long consumeHistoryOffset, String domain,
                      int statusCode, List<MessageExt> msgFoundList) {
        this.pullStatus = pullStatus;
        this.clientId = clientId;
        this.consumerId = consumerId;
        this.groupName = groupName;
        this.topic = topic;
        this.queueId = queueId;
        this.minConsumeQueueOffset = minConsumeQueueOffset;
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
        this.consumeHistoryOffset = consumeHistoryOffset;
        this.domain = domain;
        this.statusCode = statusCode;
        this.msgFoundList = msgFoundList;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    /**
     * The status can be replaced after construction, so a result built with one status may leave
     * with another.
     */
    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTopic(String topic) {
        this.topic = topic;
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

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<MessageExt> getMsgFoundList() {
        return msgFoundList;
    }

    public void setMsgFoundList(List<MessageExt> msgFoundList) {
        this.msgFoundList = msgFoundList;
    }

    public void setMessageQueue(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTopic() {
        return topic;
    }

    public int getQueueId() {
        return queueId;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public String getDomain() {
        return domain;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The offset found by an offset-by-time query. */
    public long getOffset() {
        return offset;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /** The broker the messages came from, for consumerCommitAck. */
    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    @Override
    public String toString() {
        // Prints only the number of messages and not their content, with 0 for a null list, so
        // logging a large pull stays short; a list of 32 messages shows as msgFoundList=32.
        return "PullResult [pullStatus=" + pullStatus + ", clientId=" + clientId + ", consumerId=" + consumerId
                + ", groupName=" + groupName + ", topic=" + topic + ", queueId=" + queueId
                + ", minConsumeQueueOffset=" + minConsumeQueueOffset + ", maxConsumeQueueOffset=" + maxConsumeQueueOffset
                + ", consumeHistoryOffset=" + consumeHistoryOffset + ", domain=" + domain + ", statusCode=" + statusCode
                + ", msgFoundList=" + (msgFoundList == null ? 0 : msgFoundList.size()) + ", offset=" + offset
                + ", timeStamp=" + timeStamp + ", messageQueue=" + messageQueue + "]";
    }
}
