/*
 * Context given to a concurrent listener, holding only the TopicBrokerInfo passed in at
 * construction; the final field cannot be reassigned.
 */
package com.daldario.client.consumer.listener;

import com.daldario.client.producer.TopicBrokerInfo;

public class ConsumeConcurrentlyContext {
    private final TopicBrokerInfo messageQueue;
    public ConsumeConcurrentlyContext(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }
}
