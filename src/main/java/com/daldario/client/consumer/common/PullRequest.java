package com.daldario.client.consumer.common;

import com.daldario.client.producer.TopicBrokerInfo;

/**
 * The standing pull of a push consumer on one broker queue: the queue, the offset to pull from
 * next and the local queue the pulled messages go to.
 */
public class PullRequest {
    /**
     * No equals or hashCode, so two requests for the same queue are distinct in any collection.
     */
    private String consumerId;
    private TopicBrokerInfo messageQueue;
    /**
     * Held by reference, so every holder of this request acts on the same local queue.
     */
    private ProcessQueue processQueue;
    /**
     * Defaults to 0 until set.
     */
    private long nextOffset;

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public ProcessQueue getProcessQueue() {
        return processQueue;
    }

    public void setProcessQueue(ProcessQueue processQueue) {
        this.processQueue = processQueue;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    @Override
    public String toString() {
        // Leaves out processQueue.
        return "PullRequest [consumerId=" + consumerId + ", messageQueue=" + messageQueue + ", nextOffset=" + nextOffset + "]";
    }
}
