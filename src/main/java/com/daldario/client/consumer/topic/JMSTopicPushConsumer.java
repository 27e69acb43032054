package com.daldario.client.consumer.topic;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.JMSPushConsumer;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.utils.MessageIdUtils;

/**
 * Public push-mode consumer of a topic: it holds its settings and hands every operation to a
 * JMSTopicPushConsumerImpl built in the constructor, which reads the settings back from this
 * object. Messages reach the registered MessageListenerConcurrently or MessageListenerOrderly;
 * the pull type decides where the consumer starts and continues (see setPullType).
 */
public class JMSTopicPushConsumer extends ClientConfig implements JMSPushConsumer {
    /**
     * Internal implementation class
     */
    protected final transient JMSTopicPushConsumerImpl jmsTopicPushConsumerImpl;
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
     * 订阅类型
     */
    private SubscribeType subscribeType = SubscribeType.JMS_SUB_DURABLE;
    /**
     * 拉取类型: PullContinue goes on from the group's position and acknowledges what it pulled,
     * PullLatest starts at the end, PullOffset starts at nextOffset; the latter two are not
     * acknowledged and need a single broker
     */
    private PullType pullType = PullType.PullContinue;
    /**
     * 开始拉取的偏移量, for PullOffset
     */
    private long nextOffset = 0;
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
    public JMSTopicPushConsumer() {
        // The no-argument form joins the group named DEFAULT_CONSUMER.
        this("DEFAULT_CONSUMER");
    }

    /**
     * Default构造函数 .<br>
     */
    public JMSTopicPushConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Each instance draws its own random 16-character id, so two consumers of one group still
        // differ. There is no setter.
        consumerId = MessageIdUtils.getRandomUUID(16);
        // Built last, after the group and id are set, because the impl is handed this object while
        // the constructor is still running.
        jmsTopicPushConsumerImpl = new JMSTopicPushConsumerImpl(this);
    }

    /**
     * 启动; a listener and a subscription must be set before.
     */
    @Override
    public void start() throws JMSClientException {
        this.jmsTopicPushConsumerImpl.start();
    }

    /**
     * 关闭
     */
    @Override
    public void shutdown() {
        this.jmsTopicPushConsumerImpl.shutdown();
    }

    @Override
    public void registerMessageListener(MessageListener messageListener) {
        // Takes a MessageListenerConcurrently or a MessageListenerOrderly, and has to be called
        // before start.
        this.jmsTopicPushConsumerImpl.registerMessageListener(messageListener);
    }

    /**
     * 订阅消息
     */
    @Override
    public void subscribe(String topicName) throws JMSClientException {
        this.jmsTopicPushConsumerImpl.subscribe(topicName);
    }

    /**
     * Like subscribe, but the subscription carries a filter expression written as SQL.
     */
    @Override
    public void subscribeBySql(String topicName, String expression) throws JMSClientException {
        this.jmsTopicPushConsumerImpl.subscribeBySql(topicName, expression);
    }

    @Override
    public void unsubscribe(String topicName) {
        this.jmsTopicPushConsumerImpl.unsubscribe(topicName);
    }

    /**
     * 暂停消费
     */
    @Override
    public void suspend() {
        this.jmsTopicPushConsumerImpl.suspend();
    }

    /**
     * 恢复消费
     */
    @Override
    public void resume() {
        this.jmsTopicPushConsumerImpl.resume();
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        // The impl holds this object rather than a copy of the group, so it reads the new value
        // from here.
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    /**
     * Fixed at 1; there is no setter.
     */
    public int getPutGet() {
        return putGet;
    }

    /**
     * Fixed at 4 MiB, 1024 * 1024 * 4 = 4194304 bytes; there is no setter.
     */
    public int getRecvBufSize() {
        return recvBufSize;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    /**
     * The default is a durable subscription, JMS_SUB_DURABLE.
     */
    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    public PullType getPullType() {
        return pullType;
    }

    /**
     * Only PullContinue acknowledges what it pulled. PullLatest and PullOffset leave messages
     * unacknowledged and need a topic served by a single broker.
     */
    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    /**
     * Read only under PullOffset; the other pull types ignore it.
     */
    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    public ClientRegisterType getClientRegisterType() {
        // Always PUBLISH_SUBSCRIBE; there is no setter.
        return clientRegisterType;
    }

    public int getConsumeThreadMin() {
        return consumeThreadMin;
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        // Stored as given. The [1, 1000] range is not checked in this setter, so keep the value at
        // or below consumeThreadMax.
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

    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        // The orderly service keeps the value within [10, 30000].
        this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        // -1 retries without limit.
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

    public void setPullThresholdSizeForQueue(int pullThresholdSizeForQueue) {
        // In MiB, not bytes.
        this.pullThresholdSizeForQueue = pullThresholdSizeForQueue;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        // 0 starts the next pull at once.
        this.pullInterval = pullInterval;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }
}
