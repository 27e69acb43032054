/*
 * Request body for acknowledging consumed messages. It adds the queue id, the three offsets from
 * the pull and the acknowledged count to the fields inherited from CommonMessage. It has only
 * getters and setters, with no checks.
 */
package com.daldario.client.consumer.common;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 消费确认请求对象
 */
public class ConsumerAckRequest extends CommonMessage {
    //消息队列Id
    private int queueID;
    /**
     * Offsets of the pull being acknowledged; each stays zero when not set.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    //确认的消息数量
    private int ackNum;

    public int getQueueID() {
        return queueID;
    }

    public void setQueueID(int queueID) {
        this.queueID = queueID;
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
}
