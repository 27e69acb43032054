package com.daldario.client.consumer;

/**
 * @Title: PULL消费者启动时需要执行的接口
 * @Package com.daldario.client.consumer
 */
public interface JMSConsumerPullInner extends JMSConsumerInner {

    /**
     * 是否支持自动提交
     */
    boolean autoCommit();
}
