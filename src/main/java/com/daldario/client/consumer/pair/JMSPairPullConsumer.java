/*
 * Public pull-mode consumer for pair mode. It holds the consumer group, a generated consumer id
 * and fixed receive settings. Every lifecycle, subscribe, pull, download and ack call is forwarded
 * to a JMSPairPullConsumerImpl created in the constructor. The impl keeps a reference back to this
 * object and reads settings through its getters on each call, so setters such as setConsumerGroup
 * or setAutoCommit affect later calls. Every message pull from this class asks for offset -1 and
 * at most one message.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.DownloadCallback;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.utils.MessageIdUtils;

import java.io.IOException;

public class JMSPairPullConsumer extends ClientConfig {
    /**
     * Internal implementation class
     */
    protected final transient JMSPairPullConsumerImpl jmsPairPullConsumerImpl;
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
     * Timeout for consumer pull
     */
    private static final long CONSUMER_TIMEOUT_MILLIS_ROLLBACK = 1000 * 10;
    /**
     * Defaults to CONSUMER_TIMEOUT_MILLIS_ROLLBACK, which is 1000 * 10 = 10000. Only the
     * pullMessage overloads without a timeout argument use it.
     */
    private long consumerPullTimeoutMillis = CONSUMER_TIMEOUT_MILLIS_ROLLBACK;
    /**
     * 自动ack
     */
    private boolean autoCommit = true;
    /**
     * This field has only a getter, and so do putGet (1), recvBufSize (1024 * 1024 * 4 = 4194304)
     * and clientRegisterType. Every instance therefore reports these defaults to the impl.
     */
    private ModeType modeType = ModeType.QUEUE;
    /**
     * client register type
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Default构造函数 .<br>
     */
    public JMSPairPullConsumer() {
        // Delegating keeps a single construction path, so the default group gets a generated id
        // and an impl just like a named group.
        this("DEFAULT_CONSUMER");
    }

    /**
     * Default构造函数 .<br>
     */
    public JMSPairPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Each instance gets its own random id from MessageIdUtils.getRandomUUID(16). It is never
        // reassigned, and the impl reports it through getConsumerId.
        consumerId = MessageIdUtils.getRandomUUID(16) ;
        // Built last, so the group and id are already set when the impl receives this reference.
        jmsPairPullConsumerImpl = new JMSPairPullConsumerImpl(this);

    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        // Only the pull overloads without an explicit timeout read this value.
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }


    /**
     * 启动
     */
    public void start() throws JMSClientException {
        // The impl passes this object's client config, together with itself, to its inherited
        // start.
        this.jmsPairPullConsumerImpl.start();
    }

    /**
     * 关闭
     */
    public void shutdown() {
        this.jmsPairPullConsumerImpl.shutdown();
    }

    /**
     * 订阅消息
     */
    public void subscribe(String queueName) throws JMSClientException {
        this.jmsPairPullConsumerImpl.subscribe(queueName);
    }


    public void subscribeBySql(String queueName, String expression) throws JMSClientException {
        // The queue name and the expression are passed to the impl unchanged.
        this.jmsPairPullConsumerImpl.subscribeBySql(queueName, expression);

    }

    /**
     * 同步 pull 数据，使用默认超时时间
     */
    public PullResult pullMessage()
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Example: with the default timeout this becomes pullMessage(-1, 1, 10000), meaning offset
        // -1 and at most one message.
        return this.jmsPairPullConsumerImpl.pullMessage(-1, 1, consumerPullTimeoutMillis);
    }

    /**
     * 同步 pull 数据，使用指定超时时间
     */
    public PullResult pullMessage(long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        return this.jmsPairPullConsumerImpl.pullMessage(-1, 1, timeout);
    }


    /**
     * 异步 pull message
     */
    public void pullMessage(PullCallback pullCallback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Uses the same -1 offset and one-message limit as the synchronous form. The outcome is
        // delivered to pullCallback.
        this.jmsPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, consumerPullTimeoutMillis);
    }

    /**
     * 异步 pull message
     */
    public void pullMessage(PullCallback pullCallback, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        this.jmsPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, timeout);
    }

    public DownloadResult pullFileMessage(String path, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        // Downloads into path. The impl uses the same PullContinue type and -1 offset as message
        // pulls.
        return jmsPairPullConsumerImpl.pullFileMessage(path, timeout);
    }

    /**
     * 异步下载
     */
    public void pullFileMessage(String path, long timeout, DownloadCallback callback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        this.jmsPairPullConsumerImpl.pullFileMessageAsnyc(path, timeout, callback);
    }


    /**
     * Pull方式消费消息，提交ack
     *
     * @param messageQueue 具体的队列ack
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue)
            throws InterruptedException, JMSClientException {
        // Explicit ack for pulled messages. It goes to the impl unchanged, together with the queue
        // it applies to.
        this.jmsPairPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
    }


    public JMSPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return jmsPairPullConsumerImpl;
    }


    public String getConsumerId() {
        return consumerId;
    }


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
        // The impl's autoCommit() reads this on every call.
        this.autoCommit = autoCommit;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }
}
