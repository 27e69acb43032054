package com.daldario.client.consumer.listener;

/**
 * RECONSUME_LATER asks for the same messages to be delivered again later.
 */
public enum ConsumeConcurrentlyStatus {
    /**
     * Success consumption
     */
    CONSUME_SUCCESS,
    /**
     * Failure consumption,later try to consume
     */
    RECONSUME_LATER,
}
