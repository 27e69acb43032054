/*
 * Public entry point of a push consumer for a queue: the caller configures it through setters,
 * registers a listener, subscribes and starts it. Each of these actions is forwarded to the
 * JMSPairPushConsumerImpl built in the constructor, which is handed this object and reads its
 * settings through the getters. Each instance draws its own random consumer id at construction,
 * and the group defaults to DEFAULT_CONSUMER. modeType, putGet, recvBufSize and clientRegisterType
 * have no setters, so they keep their initial values.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.JMSPushConsumer;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.utils.MessageIdUtils;

/**
 * Public push-mode consumer of a queue: it holds its settings and hands every operation to a
 * JMSPairPushConsumerImpl built in the constructor, which reads the settings back from this
 * object. Messages reach the registered MessageListenerConcurrently or MessageListenerOrderly.
 */
public class JMSPairPushConsumer extends ClientConfig implements JMSPushConsumer {
    /**
     * Internal implementation class
     */
    protected final transient JMSPairPushConsumerImpl jmsPairPushConsumerImpl;
    /**
     * Consumers belong to the group, settings when creating
     */
    private String consumerGroup;
    /**
     * 客户端消费者id，服务器获取消息策略时候用
     */
    private String consumerId;
    /**
     * put, get
     */
    private int putGet = 1;
    /**
     * 客户端接收buffer size
     */
    private int recvBufSize = 1024 * 1024 * 4;
    /**
     * 自动ack
     */
    private boolean autoCommit = true;
    /**
     * There is no setter, so a pair push consumer always reports QUEUE mode.
     */
    private ModeType modeType = ModeType.QUEUE;
    /**
     * client register type
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
    /**
     * 并发消费线程最小个数, [1, 1000]
     */
    private int consumeThreadMin = 5;
    /**
     * 并发消费线程最大个数, [1, 1000]
     */
    private int consumeThreadMax = 5;
    /**
     * 顺序消费失败时挂起队列时间(毫秒); the orderly service keeps it within [10, 30000]
     */
    private long suspendCurrentQueueTimeMillis = 1000;
    /**
     * 消息重发次数; -1 means no limit
     */
    private int maxReconsumeTimes = -1;
    /**
     * 每个队列缓存消息条数上限, [1, 65535]
     */
    private int pullThresholdForQueue = 1000;
    /**
     * 每个队列缓存消息大小上限(MiB), [1, 1024]
     */
    private int pullThresholdSizeForQueue = 100;
    /**
     * 拉取间隔(毫秒), [0, 65535]; 0 pulls again at once
     */
    private long pullInterval = 0;
    /**
     * 每次消息消费批量, [1, 1024]
     */
    private int consumeMessageBatchMaxSize = 1;
    /**
     * 每次拉取消息批量, [1, 2000]
     */
    private int pullBatchSize = 32;

    /**
     * Default构造函数 .<br>
     */
    public JMSPairPushConsumer() {
        // Both constructors share one path, so a consumer made this way is in the DEFAULT_CONSUMER
        // group until setConsumerGroup changes it.
        this("DEFAULT_CONSUMER");
    }

    /**
     * Default构造函数 .<br>
     */
    public JMSPairPushConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // A new random id for each instance, so consumers of the same group are told apart; no
        // setter replaces it later.
        consumerId = MessageIdUtils.getRandomUUID(16);
        // Built last, so that the group and id are already set when this object is handed to the
        // implementation.
        jmsPairPushConsumerImpl = new JMSPairPushConsumerImpl(this);
    }

    /**
     * 启动; a listener and a subscription must be set before.
     */
    @Override
    public void start() throws JMSClientException {
        // Any JMSClientException from the implementation reaches the caller unchanged.
        this.jmsPairPushConsumerImpl.start();
    }

    /**
     * 关闭
     */
    @Override
    public void shutdown() {
        this.jmsPairPushConsumerImpl.shutdown();
    }

    @Override
    public void registerMessageListener(MessageListener messageListener) {
        // The listener is kept by the implementation; this class holds no reference to it.
        this.jmsPairPushConsumerImpl.registerMessageListener(messageListener);
    }

    /**
     * 订阅消息
     */
    @Override
    public void subscribe(String queueName) throws JMSClientException {
        // Subscription state lives in the implementation; this class keeps no record of subscribed
        // queues.
        this.jmsPairPushConsumerImpl.subscribe(queueName);
    }

    @Override
    public void subscribeBySql(String queueName, String expression) throws JMSClientException {
        // Like subscribe, but the filter expression is passed through unchanged.
        this.jmsPairPushConsumerImpl.subscribeBySql(queueName, expression);
    }

    @Override
    public void unsubscribe(String queueName) {
        this.jmsPairPushConsumerImpl.unsubscribe(queueName);
    }

    /**
     * 暂停消费
     */
    @Override
    public void suspend() {
        // Only forwards the call; this class keeps no paused flag of its own.
        this.jmsPairPushConsumerImpl.suspend();
    }

    /**
     * 恢复消费
     */
    @Override
    public void resume() {
        this.jmsPairPushConsumerImpl.resume();
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    /**
     * The group can change after construction, while the consumer id drawn in the constructor
     * stays the same.
     */
    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    /**
     * Read-only: putGet stays 1 and recvBufSize stays 4 * 1024 * 1024 = 4194304.
     */
    public int getPutGet() {
        return putGet;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getConsumeThreadMin() {
        return consumeThreadMin;
    }

    /**
     * Stored as given, without a check against consumeThreadMax or the [1, 1000] range.
     */
    public void setConsumeThreadMin(int consumeThreadMin) {
        this.consumeThreadMin = consumeThreadMin;
    }

    public int getConsumeThreadMax() {
        return consumeThreadMax;
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public long getSuspendCurrentQueueTimeMillis() {
        return suspendCurrentQueueTimeMillis;
    }

    /**
     * Stored as given; the [10, 30000] bound is applied by the orderly service and not here.
     */
    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    /**
     * The default of -1 means no limit; any value is stored as given.
     */
    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public int getPullThresholdForQueue() {
        return pullThresholdForQueue;
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        this.pullThresholdForQueue = pullThresholdForQueue;
    }

    public int getPullThresholdSizeForQueue() {
        return pullThresholdSizeForQueue;
    }

    /**
     * In MiB, so the default of 100 allows 100 * 1024 * 1024 = 104857600 bytes of cached messages
     * per queue.
     */
    public void setPullThresholdSizeForQueue(int pullThresholdSizeForQueue) {
        this.pullThresholdSizeForQueue = pullThresholdSizeForQueue;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    /**
     * With the default of 1, the listener receives one message per call.
     */
    public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    /**
     * With the default of 32, each pull asks the broker for up to 32 messages.
     */
    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }
}
