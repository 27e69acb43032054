package com.daldario.client.consumer;

import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.exception.JMSClientException;

/**
 * @Title: 消息接收方PUSH模式
 * @Package com.daldario.client.consumer
 */
public interface JMSPushConsumer {

    /**
     * Register a listener and subscribe to receive messages.
     */
    void start() throws JMSClientException;

    /**
     * Stops the consumer. Use suspend() and resume() for a temporary pause.
     */
    void shutdown();

    /**
     * 注册消息监听器
     * @param messageListener
     */
    void registerMessageListener(final MessageListener messageListener);

    /**
     * 按主题表达式订阅
     * @param topicExpress
     * @throws JMSClientException
     */
    void subscribe(String topicExpress) throws JMSClientException;

    /**
     * 基于sql消息过滤
     * @param topicExpress
     * @param sql
     * @throws JMSClientException
     */
    void subscribeBySql(String topicExpress, String sql) throws JMSClientException;

    /**
     * 取消订阅
     * @param topicExpress
     */
    void unsubscribe(String topicExpress);

    /**
     * 暂停消费
     */
    void suspend();

    /**
     * 恢复消费
     */
    void resume() throws JMSClientException, InterruptedException;
}
