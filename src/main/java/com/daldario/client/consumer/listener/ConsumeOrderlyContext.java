/*
 * Context given to an orderly listener: a fixed TopicBrokerInfo plus a suspend time in
 * milliseconds that the listener may set.
 */
package com.daldario.client.consumer.listener;

import com.daldario.client.producer.TopicBrokerInfo;

public class ConsumeOrderlyContext {
    private final TopicBrokerInfo messageQueue;
    /**
     * Starts at -1 and changes only through its setter.
     */
    private long suspendCurrentQueueTimeMillis = -1;
    public ConsumeOrderlyContext(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public long getSuspendCurrentQueueTimeMillis() {
        return suspendCurrentQueueTimeMillis;
    }

    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }
}
