package com.daldario.client.consumer.listener;

/**
 * RECONSUME_LATER leaves the messages to be consumed again later.
 */
public enum ConsumeOrderlyStatus {
    /**
     * Success consumption
     */
    CONSUME_SUCCESS,
    /**
     * Failure consumption,later try to consume
     */
    RECONSUME_LATER,
}
