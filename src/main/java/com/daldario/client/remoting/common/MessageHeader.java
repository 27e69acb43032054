/*
 * Mutable description of one message's header. It holds timing values, size and compression
 * figures, encryption type and key, priority and persistence, topic, source node and message id,
 * queue position and offset, domain and reply mode. Every accessor stores or returns its field
 * unchanged, with no range or consistency checks. toString turns most of these fields into one
 * line for logging.
 */
package com.daldario.client.remoting.common;

import com.daldario.client.common.CommunicationMode;

/**
 * No constructor is declared, so a new header has every int at 0, consumeQueueOffset at 0L, and
 * every String and replyModel at null until the setters run.
 */
public class MessageHeader {
    private int bitFlag;
    /**
     * The timing values are plain ints; no unit or range is enforced here, so negative or zero
     * values are stored as given.
     */
    private int expiry;
    private int time;
    private int delayTime;
    private int rolltimes;
    private int modetype;
    /**
     * compressType, srcSize and compressSize are set separately. Nothing here checks that the two
     * sizes agree with each other or with the compression type.
     */
    private int compressType;
    private int srcSize;
    private int compressSize;
    /**
     * The encryption type and key are independent fields; a key can be set with any type, and the
     * reverse.
     */
    private int encryptType;
    private String encryptKey;
    private int transferFlag;
    private int priority;
    private int persistence;
    private String topicName;
    private String srcNode;
    private String msgID;
    private int proofIndex;
    /**
     * The only long field, so offsets past int range are kept intact.
     */
    private long consumeQueueOffset;
    /**
     * The explicit 0 equals the int default, so this initializer gives the same starting value a
     * bare declaration would.
     */
    private int queueID = 0;
    /**
     * Separate from CommonMessage's domain; each object keeps its own value, and setting one does
     * not update the other.
     */
    private String domain;
    /**
     * An enum reference, so it stays null until setReplyModel is called.
     */
    private CommunicationMode replyModel;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getBitFlag() {
        return bitFlag;
    }

    public void setBitFlag(int bitFlag) {
        this.bitFlag = bitFlag;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getRolltimes() {
        return rolltimes;
    }

    public void setRolltimes(int rolltimes) {
        this.rolltimes = rolltimes;
    }

    public int getModetype() {
        return modetype;
    }

    public void setModetype(int modetype) {
        this.modetype = modetype;
    }

    public int getCompressType() {
        return compressType;
    }

    public void setCompressType(int compressType) {
        this.compressType = compressType;
    }

    public int getSrcSize() {
        return srcSize;
    }

    public void setSrcSize(int srcSize) {
        this.srcSize = srcSize;
    }

    public int getCompressSize() {
        return compressSize;
    }

    public void setCompressSize(int compressSize) {
        this.compressSize = compressSize;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public int getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(int transferFlag) {
        this.transferFlag = transferFlag;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPersistence() {
        return persistence;
    }

    public void setPersistence(int persistence) {
        this.persistence = persistence;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getSrcNode() {
        return srcNode;
    }

    public void setSrcNode(String srcNode) {
        this.srcNode = srcNode;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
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

    public CommunicationMode getReplyModel() {
        return replyModel;
    }

    public void setReplyModel(CommunicationMode replyModel) {
        this.replyModel = replyModel;
    }

    /**
     * Builds a single-line summary with string fields in single quotes and numbers bare; an unset
     * String prints as 'null'.
     */
    @Override
    public String toString() {
        // consumeQueueOffset is a long and is printed as its full value.
        return "MessageHeader{" +
                "bitFlag=" + bitFlag +
                ", expiry=" + expiry +
                ", time=" + time +
                ", delayTime=" + delayTime +
                ", rolltimes=" + rolltimes +
                ", modetype=" + modetype +
                ", compressType=" + compressType +
                ", srcSize=" + srcSize +
                ", compressSize=" + compressSize +
                ", encryptType=" + encryptType +
                ", encryptKey='" + encryptKey + '\'' +
                ", transferFlag=" + transferFlag +
                ", priority=" + priority +
                ", persistence=" + persistence +
                ", topicName='" + topicName + '\'' +
                ", srcNode='" + srcNode + '\'' +
                ", msgID='" + msgID + '\'' +
                ", proofIndex=" + proofIndex +
                ", consumeQueueOffset=" + consumeQueueOffset+
                ", queueID=" + queueID +
                ", domain='" + domain + '\'' +
                '}';
    }
}
