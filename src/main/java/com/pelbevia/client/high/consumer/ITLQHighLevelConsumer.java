package com.pelbevia.client.high.consumer;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.util.Collection;
import java.util.Set;

/**
 * Pull-style consumer; start must come first. In TLQHighLevelConsumer, poll() uses
 * pollTimeoutMillis (5000 ms by default). consumerCommitAck acts only when autoCommit is off and
 * pullType is neither PullOffset nor PullLatest.
 */
public interface ITLQHighLevelConsumer {
    /**
     * 启动方法, 必须在所有方法前被调用.
     * @throws TLQClientException 客户端抛出异常
     */
    public void start()throws TLQClientException;

    /**
     * 关闭方法
     */
    public void shutdown();

    /**
     * Register the consumer to which litetopic you want to subscribe
     * @param topicName 要订阅的逻辑主题
     * @throws TLQClientException 客户端抛出异常
     */
    public void subscribe(String topicName) throws TLQClientException;

    /**
     * Declares no checked exception, unlike subscribe and seek.
     */
    public void assign(Collection<TopicBrokerInfo> messageQueues);

    /**
     * TLQHighLevelConsumer throws TLQClientException here unless pullType is PullOffset.
     */
    public void seek(TopicBrokerInfo messageQueue, long offset) throws TLQClientException;

    /**
     * Get the broker of the current sub-shard for multiple operations based on the broker
     * @return broker list
     * @throws TLQClientException 客户端抛出异常
     */
    public Set<TopicBrokerInfo> getMessageQueue() throws TLQClientException;

    /**
     * Get message data by pulling model
     * @return message data
     * @throws TLQClientException 客户端抛出异常
     * @throws RemotingException remoting抛出异常
     * @throws TLQBrokerException Broker抛出异常
     * @throws InterruptedException 中断异常
     */
    public PullResult poll() throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Get message data by pulling model
     * @param timeoutMs 超时时间
     * @return message data
     * @throws TLQClientException 客户端抛出异常
     * @throws RemotingException remoting抛出异常
     * @throws TLQBrokerException Broker抛出异常
     * @throws InterruptedException 中断异常
     */
    public PullResult poll(long timeoutMs) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 手工确认消费offset
     * @param consumerAck 确认对象
     * @param messageQueue 指定分片
     * @throws InterruptedException 中断异常
     * @throws TLQClientException 客户端抛出异常
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException;
}
