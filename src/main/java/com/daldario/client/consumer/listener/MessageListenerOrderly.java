package com.daldario.client.consumer.listener;

import com.daldario.client.consumer.PullResult;

/**
 * Orderly counterpart callback; its context also lets the listener set a suspend time.
 */
public interface MessageListenerOrderly extends MessageListener{
    ConsumeOrderlyStatus consumeMessage(PullResult pullResult, ConsumeOrderlyContext context);
}
