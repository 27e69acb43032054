/*
 * Pull-mode consumer that holds the client's settings and hands each operation to the one
 * TLQPullConsumerImpl built in its constructor. The impl gets a reference back to this object and
 * reads its settings through it. Callers configure it with the setters, call start(), subscribe,
 * and then pull in one of three ways: synchronously, with a PullCallback, or as a file download.
 * Any of these can target a chosen BrokerSelector. Overloads without a timeout fill in
 * consumerPullTimeoutMillis when they are called, so changing it affects only later pulls.
 */
package com.pelbevia.client.consumer.impl;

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
 * @program: client
 * @description: 拉模式消费者客户端
 */
//拉消费者客户端
public class TLQPullConsumer extends ClientConfig implements ITLQPullConsumer {

    /**
     * Built once in the constructor and final. The impl's getters read group, id, mode and the
     * other settings from this object instead of keeping their own copies, so setter changes are
     * seen by later operations.
     */
    protected final transient TLQPullConsumerImpl defaultMQPullConsumerImpl;

    //消费分组（按分组进行负载均衡）
    private String consumerGroup;

    //消费者 id
    private String consumerId;

    //连接方式：0-连接 TUBE ，1-连接 NEMO
    private int putGet = 1;

    //设置消息内容的最大长度，默认 4M
    private int recvBufSize = 4 * 1024 * 1024;

    //消费者拉取消息超时时间，默认为十秒钟
    private static final long CONSUMER_TIMEOUT_MILLIS_ROLLBACK = 0;
    /**
     * 1000 * 10 = 10,000 ms. This is the timeout for every pull overload that takes no timeout
     * argument.
     */
    private long consumerPullTimeoutMillis = 1000 * 10;

    //消息模式，默认为主题模式
    private ModeType modeType = ModeType.TOPIC;

    //订阅类型
    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;

    /**
     * 默认是自动对消息进行 ACK
     */
    private boolean autoCommit = true;

    /**
     * 默认客户端是发布订阅模式
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Consumers built this way all start in the group DEFAULT_CONSUMER until setConsumerGroup
     * changes it.
     */
    public TLQPullConsumer() {
        this("DEFAULT_CONSUMER");
    }

    //每一个实例维护一个 TLQPullConsumerImpl 对象，该对象是真正提供服务的实现类
    //注意，该实现类是面向 TLQPullConsumer 内部调用的，不应该被客户端直接访问
    public TLQPullConsumer(String consumerGroup) {
        // Group is assigned before the impl exists, so the impl never sees an unset group through
        // its getters.
        this.consumerGroup = consumerGroup;

        //为消费者端生成一个唯一的 consumerId
        this.consumerId = MessageIdUtils.getRandomUUID(16);

        // Built last, after the group and the id from MessageIdUtils.getRandomUUID(16) are set.
        // Each instance gets its own id, so two consumers in one group still differ.
        defaultMQPullConsumerImpl = new TLQPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    /**
     * The impl reads this field on each group lookup and route fetch, so a later change shows up
     * there.
     */
    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    /**
     * Affects only overloads without an explicit timeout. The value is read at the moment each
     * pull is issued.
     */
    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    /**
     * The impl is started with this object's getClientConfig(), inherited from ClientConfig.
     */
    @Override
    public void start() throws TLQClientException {
        this.defaultMQPullConsumerImpl.start();
    }

    /**
     * Routes are fetched anew on each call from the current subscription plus this object's
     * domain, mode, putGet, id, group and subscribe type.
     */
    @Override
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException {
        return defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    @Override
    public void shutdown() {
        this.defaultMQPullConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribe(topicName);
    }

    /**
     * The expression is passed through to the impl without any checks here.
     */
    @Override
    public void subscribeBySql(String topicName, String expression) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribeBySql(topicName, expression);
    }

    /**
     * Synchronous pull. The offset and maxNums go to the impl unchanged, with
     * consumerPullTimeoutMillis as the timeout.
     */
    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage( pullType, consumerOffset,  maxNums, consumerPullTimeoutMillis);
    }

    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage( pullType, consumerOffset,maxNums, timeout);
    }

    /**
     * Asynchronous pull. The result reaches pullCallback, and the timeout is
     * consumerPullTimeoutMillis.
     */
    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException{
        this.defaultMQPullConsumerImpl.pullMessageAsync( pullType,consumerOffset,maxNums,pullCallback, consumerPullTimeoutMillis);
    }

    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessageAsync( pullType,consumerOffset,maxNums,pullCallback, timeout);
    }

    /**
     * Downloads the file message at the offset into path and returns the outcome.
     */
    @Override
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage( path, pullType,  consumerOffset,timeout);
    }

    /**
     * Asynchronous download: the outcome is delivered to callback instead of being returned.
     */
    @Override
    public void pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessageAsnyc( path, pullType,  consumerOffset,timeout,callback);
    }

    /**
     * Goes through this class's own timeout overload rather than straight to the impl, so that
     * overload's behaviour also covers this one.
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.pullMessage( brokerInfo, pullType, consumerOffset,  maxNums, consumerPullTimeoutMillis);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage( brokerInfo,pullType, consumerOffset,maxNums, timeout);
    }

    /**
     * Goes through the callback overload with a timeout in this class, filling in
     * consumerPullTimeoutMillis.
     */
    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException{
        this.pullMessage( brokerInfo, pullType,consumerOffset,maxNums,pullCallback, consumerPullTimeoutMillis);
    }

    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage( brokerInfo, pullType,consumerOffset,maxNums,pullCallback, timeout);
    }

    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage( brokerInfo, path, pullType,  consumerOffset,timeout);
    }

    /**
     * The impl has a BrokerSelector overload of pullFileMessage that takes the callback directly.
     */
    @Override
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessage( brokerInfo, path, pullType,  consumerOffset,timeout,callback);
    }

    /**
     * Hands the ack and the queue it belongs to straight to the impl.
     */
    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        defaultMQPullConsumerImpl.consumerCommitAck( consumerAck,  messageQueue);
    }

    /**
     * Returns the single impl built in the constructor, which uses this object as its settings
     * source.
     */
    public TLQPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return defaultMQPullConsumerImpl;
    }

    /**
     * Random id set in the constructor. This class has no setter for it.
     */
    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    /**
     * Read by the impl's autoCommit(), which tells the inherited pull code whether to ack.
     */
    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Read by the impl's getClientRegisterType(); the default is PUBLISH_SUBSCRIBE.
     */
    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }
}
