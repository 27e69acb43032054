/*
 * Mutable parameters of one pull, filled field by field through setters and read back through
 * getters, with no field checked. Numbers left unset stay zero and strings stay null. An
 * offset-by-time query fills only consumerId and timeStamp, so its other fields keep those
 * defaults.
 */
package com.daldario.client.consumer.common;

/**
 * What a consumer asks a broker for in one pull: who pulls, from which topic or queue, how many
 * messages from which offset (-1 continue, -2 latest). The offset-by-time query uses only the
 * consumer id and the time stamp.
 */
public class PullMessageRequest {
    private String clientId;
    private String consumerId;
    private String topic;
    private String groupName;
    private String domain;
    /**
     * Count of messages asked for in this pull.
     */
    private int pullNum;
    private int recvBufSize;
    private int consumeFlag;
    /**
     * Queue id within the topic; zero until set.
     */
    private int queid;
    /**
     * The special values -1 and -2 are plain longs here; nothing in this class tells them apart
     * from real offsets.
     */
    private long consumeQueOffset;
    /**
     * Read only by the offset-by-time query; an ordinary pull leaves it zero.
     */
    private long timeStamp;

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

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public int getConsumeFlag() {
        return consumeFlag;
    }

    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }

    public int getQueid() {
        return queid;
    }

    public void setQueid(int queid) {
        this.queid = queid;
    }

    public long getConsumeQueOffset() {
        return consumeQueOffset;
    }

    public void setConsumeQueOffset(long consumeQueOffset) {
        this.consumeQueOffset = consumeQueOffset;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
