package com.pelbevia.client.consumer.topic;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.ITLQPullConsumer;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.Set;

/**
 * 订阅发布模式的消费模型，主题明确
 */
public class TLQTopicPullConsumer extends ClientConfig implements ITLQPullConsumer {
    /**
     * Consumer Group
     */
    private String consumerGroup;

    /**
     * Consumer Id
     */
    private String consumerId;

    /**
     * The default of 1 is passed on to broker lookup through the inner consumer.
     */
    public int getPutGet() {
        return putGet;
    }

    private int putGet = 1;

    public int getRecvBufSize() {
        return recvBufSize;
    }

    /**
     * 接收缓冲区大小
     */
    private int recvBufSize = 1024 * 1024 * 4;

    /**
     * 拉取模型
     */
    private ModeType modeType = ModeType.TOPIC;

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * When true, the inner consumer reports auto commit; otherwise callers are expected to call
     * consumerCommitAck after pulling.
     */
    private boolean autoCommit = true;

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * 默认拉取超时时间 毫秒：ms
     */
    private long consumerPullTimeoutMillis = 1000 * 10;

    /**
     * 消费者实现
     */
    protected final transient TLQTopicPullConsumerImpl defaultMQPullConsumerImpl;

    /**
     * Uses the group name "DEFAULT_CONSUMER".
     */
    public TLQTopicPullConsumer() {
        this("DEFAULT_CONSUMER");
    }

    public TLQTopicPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // A new random 16-character id for each instance, so two consumers in the same group get
        // different ids.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Created last, because the impl reads group, id and settings back from this object.
        defaultMQPullConsumerImpl = new TLQTopicPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    /**
     * Changing the group after start may not reach registrations already made, because the impl
     * reads it on each call.
     */
    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    public void setConsumerPullTimeoutMillis(long consumerTimeoutMillisWhenSuspend) {
        this.consumerPullTimeoutMillis = consumerTimeoutMillisWhenSuspend;
    }

    @Override
    public void start() throws TLQClientException {
        this.defaultMQPullConsumerImpl.start();
    }

    /**
     * 获取订阅主题对应的broker信息
     */
    @Override
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() {
        // Each call queries brokers again for the current subscription; the result is not cached
        // here.
        return this.defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    @Override
    public void shutdown() {
        this.defaultMQPullConsumerImpl.shutdown();
    }

    /**
     * 主题订阅
     *
     * @param topicName 主题名称
     */
    @Override
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribe(topicName);
    }

    /**
     * 主题订阅
     *
     * @param topicName         主题名称
     * @param filterSqlMapParam Sql查询条件
     */
    @Override
    public void subscribeBySql(String topicName, String filterSqlMapParam) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribeBySql(topicName, filterSqlMapParam);
    }

    /**
     * 拉取消息
     *
     * @param pullType       消息消费位置
     * @param consumerOffset 消息偏移
     * @param maxNums        拉取消息数量
     */
    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Passes the configured consumerPullTimeoutMillis as the timeout.
        return this.defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, consumerPullTimeoutMillis);
    }

    /**
     * 拉取消息
     *
     * @param pullType       消息消费位置
     * @param consumerOffset 消息偏移
     * @param maxNums        拉取消息数量
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }

    /**
     * 异步拉取消息
     *
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param maxNums        返回最大消息数量
     * @param pullCallback   消息回调
     */
    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Asynchronous; the result is delivered to pullCallback, and this call returns without
        // waiting.
        this.defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, maxNums, pullCallback, consumerPullTimeoutMillis);
    }

    /**
     * 异步拉取消息
     *
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param maxNums        返回最大消息数量
     * @param pullCallback   消息回调
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, maxNums, pullCallback, timeout);
    }

    /**
     * 拉取文件消息
     *
     * @param path           文件存储路径
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(path, pullType, consumerOffset, timeout);
    }

    /**
     * 异步拉取文件消息
     *
     * @param path           文件存储路径
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param timeout        超时时间 毫秒：ms
     * @param callback       自定义回调
     */
    @Override
    public void pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Asynchronous; completion is reported through the callback.
        this.defaultMQPullConsumerImpl.pullFileMessageAsnyc(path, pullType, consumerOffset, timeout, callback);
    }

    /**
     * 拉取消息后，调用此方法提交消费结果
     *
     * @param consumerAck 消息消费确认信息
     */
    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        // Needed when autoCommit is false; it confirms consumption for the given queue.
        this.defaultMQPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
    }

    /**
     * 拉取消息
     *
     * @param brokerInfo     broker选择器
     * @param pullType       消息消费位置
     * @param consumerOffset 消息偏移
     * @param maxNums        拉取消息数量
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Delegates to the timeout overload using the configured default timeout.
        return pullMessage(brokerInfo, pullType, consumerOffset, maxNums, consumerPullTimeoutMillis);
    }

    /**
     * 拉取消息
     *
     * @param brokerInfo     broker选择器
     * @param pullType       消息消费位置
     * @param consumerOffset 消息偏移
     * @param maxNums        拉取消息数量
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType, consumerOffset, maxNums, timeout);
    }

    /**
     * 异步拉取消息
     *
     * @param brokerInfo     broker选择器
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param maxNums        返回最大消息数量
     * @param pullCallback   消息回调
     */
    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Delegates to the timeout overload using the configured default timeout.
        pullMessage(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, consumerPullTimeoutMillis);
    }

    /**
     * 异步拉取消息
     *
     * @param brokerInfo     broker选择器
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param maxNums        返回最大消息数量
     * @param pullCallback   消息回调
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, timeout);
    }

    /**
     * 拉取文件消息
     *
     * @param brokerInfo     broker选择器
     * @param path           文件存储路径
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param timeout        超时时间 毫秒：ms
     */
    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType, consumerOffset, timeout);
    }

    /**
     * 异步拉取文件消息
     *
     * @param brokerInfo     broker选择器
     * @param path           文件存储路径
     * @param pullType       消息消费位置
     * @param consumerOffset 偏移
     * @param timeout        超时时间 毫秒：ms
     * @param callback       自定义回调
     */
    @Override
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType, consumerOffset, timeout, callback);
    }

    public TLQTopicPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return defaultMQPullConsumerImpl;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public ModeType getModeType() {
        return modeType;
    }

}
