package com.daldario.client.consumer.common;

/**
 * Description: 订阅模式
 *
 */
public enum SubscribeType {
    // durable
    JMS_SUB_DURABLE,
    // non-durable
    JMS_SUB_NON_DURABLE
}
