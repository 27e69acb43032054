/*
 * Extends Message with delivery metadata: a time value, source node, proof index, queue id and
 * offsets, cluster, domain, broker id, commit-log offset and a redelivery count. Every field is a
 * plain value that starts at zero or null and changes only through its setter; the class adds no
 * checks. The inherited property defaults still apply, since the implicit no-argument constructor
 * calls Message's constructor.
 */
package com.pelbevia.client.message;

public class MessageExt extends Message {

    // 序列化配置
    private static final long serialVersionUID = 5720810158625748049L;

    //消息时间
    private int time;
    //消息来源节点
    private String srcNode;
    //校验索引
    private int proofIndex;
    //消费队列偏移量
    private long consumeQueueOffset;
    //队列id
    private int queueID;

    //集群信息
    private String cluster;
    /**
     * Like the fields above, these are filled by callers through setters; this class reads them
     * only in toString.
     */
    private String domain;
    private long brokerId;
    private long commitLogOffset;

    // 重复消费次数
    private int reconsumeTimes;

    public int getReconsumeTimes() {
        return reconsumeTimes;
    }

    /**
     * Stored as given; nothing here increments it or checks for negatives.
     */
    public void setReconsumeTimes(int reconsumeTimes) {
        this.reconsumeTimes = reconsumeTimes;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
    public long getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(long brokerId) {
        this.brokerId = brokerId;
    }
    public long getCommitLogOffset() {
        return commitLogOffset;
    }

    public void setCommitLogOffset(long commitLogOffset) {
        this.commitLogOffset = commitLogOffset;
    }

    /**
     * Held as an int, so whatever unit callers use must fit in 32 bits.
     */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getSrcNode() {
        return srcNode;
    }

    public void setSrcNode(String srcNode) {
        this.srcNode = srcNode;
    }

    public int getProofIndex() {
        return proofIndex;
    }

    public void setProofIndex(int proofIndex) {
        this.proofIndex = proofIndex;
    }

    public long getConsumeQueueOffset() {
        return consumeQueueOffset;
    }

    public void setConsumeQueueOffset(long consumeQueueOffset) {
        this.consumeQueueOffset = consumeQueueOffset;
    }

    public int getQueueID() {
        return queueID;
    }

    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    /**
     * Reads Message's private fields through its getters and prints them nested inside; the body
     * is decoded with the platform default charset and the properties map is printed in quotes.
     */
    @Override
    public String toString() {
        return "MessageExt{" +
                "time=" + time +
                ",reconsumeTimes=" + reconsumeTimes +
                ", srcNode='" + srcNode + '\'' +
                ", proofIndex=" + proofIndex +
                ", consumeQueueOffset=" + consumeQueueOffset +
                ", queueID=" + queueID +
                ", cluster=" + cluster +
                ", domain=" + domain +
                ", brokerId=" + brokerId +
                ", commitLogOffset=" + commitLogOffset +
                ", Message{" +
                "topic='" + getTopicOrQueue() + '\'' +
                ", attr=" + getAttr() +
                ", body=" + (getBody() == null ? null : new String(getBody())) +
                ", msgId='" + getMsgId() + '\'' +
                ", properties='" + getProperties() + '\''+
                '}' +
                '}';
    }
}
