/*
 * Public pull-consumer handle that holds this consumer's settings and hands every operation to a
 * TLQPairPullConsumerImpl created in its constructor. The impl keeps a reference back to this
 * object and reads group, id, mode, buffer size and auto-commit through the getters below, so it
 * sees their current values. Message pulls always ask for one message with offset -1, either
 * blocking for a PullResult or passing the outcome to a PullCallback. File pulls go through the
 * same impl and return a DownloadResult or report to a DownloadCallback.
 */
package com.pelbevia.client.consumer.pair;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;

public class TLQPairPullConsumer extends ClientConfig {

    /**
     * Built once in the constructor and passed this object, which is how the impl reaches the
     * getters of this class; being transient keeps it out of Java serialization.
     */
    protected final transient TLQPairPullConsumerImpl tlqPairPullConsumerImpl;
    private String consumerGroup;
    /**
     * Set once per instance from a 16-character random UUID and has no setter, so it stays fixed
     * for the life of the consumer.
     */
    private String consumerId;
    /**
     * Has no setter, so every consumer built here reports 1 to the impl's getPutGet.
     */
    private int putGet = 1;
    //队列接收缓冲区大小 默认4M
    private int recvBufSize = 4 * 1024 * 1024;
    //拉取超时时间-ms 默认10s
    private long consumerPullTimeoutMillis = 10000;
    //是否自动确认
    private boolean autoCommit = true;
    /**
     * Mode and register type have no setters, so they always stay at QUEUE and PUBLISH_SUBSCRIBE.
     */
    private ModeType modeType = ModeType.QUEUE;
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    public TLQPairPullConsumer() {
        // Falls back to the group name "DEFAULT_CONSUMER" when no group is given.
        this("DEFAULT_CONSUMER");
    }

    public TLQPairPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // The id is assigned before the impl is built, so it is already set when the impl first
        // reads it.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        tlqPairPullConsumerImpl = new TLQPairPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    /**
     * The impl's getConsumerGroupName reads this field on every call, so any later read sees the
     * new value.
     */
    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    /**
     * Used as the timeout by the pull overloads that take none.
     */
    public void setConsumerPullTimeoutMillis(final long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    public void start() throws TLQClientException {
        tlqPairPullConsumerImpl.start();
    }

    public void shutdown() {
        tlqPairPullConsumerImpl.shutdown();
    }
    public void subscribe(final String queue) throws TLQClientException {
        tlqPairPullConsumerImpl.subscribe(queue);
    }
    public void subscribeBySql(final String topic, final String SQL) throws TLQClientException {
        tlqPairPullConsumerImpl.subscribeBySql(topic, SQL);
    }

    /**
     * Blocking pull of at most one message with offset -1, bounded by consumerPullTimeoutMillis
     * (10000 ms unless changed).
     */
    public PullResult pullMessage() throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return tlqPairPullConsumerImpl.pullMessage(-1, 1, consumerPullTimeoutMillis);
    }
    /**
     * Same as the no-argument pull, but the given timeout replaces consumerPullTimeoutMillis for
     * this call only.
     */
    public PullResult pullMessage(long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return tlqPairPullConsumerImpl.pullMessage(-1, 1, timeout);
    }
    /**
     * Returns without a result; the outcome goes to pullCallback.
     */
    public void pullMessage(PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        tlqPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, consumerPullTimeoutMillis);
    }
    public void pullMessage(PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        tlqPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, timeout);
    }
    /**
     * Blocking file pull that writes under downloadPath and returns a DownloadResult.
     */
    public DownloadResult pullFileMessage(String downloadPath, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return tlqPairPullConsumerImpl.pullFileMessage(downloadPath, timeout);
    }
    public void pullFileMessage(String downloadPath, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        tlqPairPullConsumerImpl.pullFileMessageAsnyc(downloadPath, timeout, callback);
    }

    /**
     * Passes a consumer acknowledgement for the given broker queue to the impl.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        tlqPairPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
    }

    /**
     * Returns the same impl instance that every delegating method here uses.
     */
    public TLQPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return tlqPairPullConsumerImpl;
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

    /**
     * The impl reads this flag through autoCommit().
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }
}
