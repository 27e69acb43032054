/*
 * Extends Message with details such as send time, sender node, proof index, consume-queue offset,
 * queue id, cluster, domain, broker id, commit-log offset and reconsume count. The added fields
 * are plain values with getters and setters and no checks. Body, properties and attributes come
 * from Message, including the default properties that Message's constructor writes when a
 * MessageExt is created.
 */
package com.daldario.client.message;

public class MessageExt extends Message {

    /**
     * This class has its own serialization id, separate from Message's, because each serializable
     * class in the hierarchy carries its own descriptor.
     */
    private static final long serialVersionUID = 5720810158625748049L;

    /**
     * 发送时间
     */
    private int time;

    /**
     * 消息发送者
     */
    private String srcNode;

    /**
     * Plain int that is stored, returned and printed; this class attaches no logic to it.
     */
    private int proofIndex;
    /**
     * 消费者队列偏移量
     */
    private long consumeQueueOffset;
    /**
     * 队列ID
     */
    private int queueID;

    /**
     * 消息集群
     */
    private String cluster;

    /**
     * 消息域
     */
    private String domain;

    /**
     * A long that stays 0 until set; it is printed in toString alongside cluster and domain.
     */
    private long brokerId;

    /**
     * 消息偏移量
     */
    private long commitLogOffset;

    /**
     * 重新消费次数
     */
    private int reconsumeTimes;

    /**
     * Starts at 0, and nothing in this class increments it, so any code that redelivers a message
     * must set the count itself.
     */
    public int getReconsumeTimes() {
        return reconsumeTimes;
    }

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

    @Override
    public String toString() {
        // Message's fields are private, so the nested section reads them through getters; it
        // labels the name as topic, decodes the body with the platform default charset, and prints
        // an empty string for a null body.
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
                ", body=" + new String(getBody() == null ? new byte[]{} : getBody()) +
                ", msgId='" + getMsgId() + '\'' +
                ", properties='" + getProperties() + '\'' +
                '}' +
                '}';
    }
}
