package com.daldario.client.consumer;

import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.producer.TopicBrokerInfo;

import java.util.Map;

/**
 * @Title: PUSH消费者启动时需要执行的方法接口
 * @Package com.daldario.client.consumer
 */
public interface JMSConsumerPushInner extends JMSConsumerInner {

    /**
     * 重新负载均衡
     */
    void doRebalance();

    /**
     * 拉取消息
     */
    void pullMessage(final PullRequest pullRequest);

    /**
     * 并发消费线程最小个数
     */
    int getConsumeThreadMin();

    /**
     * 并发消费线程最大个数
     */
    int getConsumeThreadMax();

    /**
     * 某个异常情况，挂起队列时间（如队列满）
     */
    long getSuspendCurrentQueueTimeMillis();

    /**
     * 消息重发次数
     */
    int getMaxReconsumeTimes();

    /**
     * 每个队列最大拉取消息消息数量（条数）
     */
    int getPullThresholdForQueue();

    /**
     * 每个队列缓存的消息大小
     */
    int getPullThresholdSizeForQueue();

    /**
     * 每次拉取间隔
     */
    long getPullInterval();

    /**
     * 每次消息消费批量
     */
    int getConsumeMessageBatchMaxSize();

    /**
     * 每次拉取消息批量
     */
    int getPullBatchSize();

    /**
     * 各topicBroker的消费偏移量
     */
    Map<TopicBrokerInfo, Long> getPullConsumerOffset();

    /**
     * 拉取类型
     */
    PullType getPullType();

    /**
     * 下次偏移量
     */
    long getNextOffset();

    /**
     * 计算消费者下次拉取的偏移量
     * @param topicBrokerInfo
     * @param pullResult
     * @param queueMaxOffset
     */
    long getConsumerNextOffset(TopicBrokerInfo topicBrokerInfo, PullResult pullResult, long queueMaxOffset);

    /**
     * 消息拉取进行处理
     * @param pullResult
     * @param topicBrokerInfo
     */
    void processPullResult(PullResult pullResult, TopicBrokerInfo topicBrokerInfo);

    /**
     * 进行再次请求
     * @param pullRequest
     */
    void executePullRequestImmediately(PullRequest pullRequest);
}
