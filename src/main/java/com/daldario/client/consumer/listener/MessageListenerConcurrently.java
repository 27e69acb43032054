package com.daldario.client.consumer.listener;

import com.daldario.client.consumer.PullResult;

/**
 * Callback given a PullResult and context; the returned status reports success or a later retry.
 */
public interface MessageListenerConcurrently extends MessageListener{
    ConsumeConcurrentlyStatus consumeMessage(PullResult pullResult,ConsumeConcurrentlyContext consumeConcurrentlyContext);
}
