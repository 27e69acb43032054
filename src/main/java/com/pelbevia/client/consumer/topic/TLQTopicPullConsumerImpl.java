/*
 * Adapts the topic pull consumer to the shared pull logic in TLQPullConsumerAbstract. Each pull,
 * file download, start and shutdown call forwards to an inherited method and passes this object as
 * the TLQConsumerPullInner. The inherited code then reads group, id, mode, domain, buffer size,
 * subscribe type, protocol and commit settings through the getters below, and each getter reads
 * the current value from the wrapped consumer. Since they read through on each call, a setter
 * change on the consumer, such as setAutoCommit, applies to later calls without rebuilding this
 * object.
 */
package com.pelbevia.client.consumer.topic;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TLQTopicPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {

    private static  Logger log = LoggerFactory.getLogger(TLQTopicPullConsumerImpl.class);

    /**
     * The consumer creates this object in its own constructor and passes itself, so the two hold
     * references to each other.
     */
    private final TLQTopicPullConsumer defaultMQPullConsumer;

    public TLQTopicPullConsumerImpl(TLQTopicPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * Timeout is in milliseconds; the consumer passes its own default of 10 000 ms when its caller
     * gives none.
     */
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.pullMessageSyncImpl(pullType, consumerOffset, this, maxNums, timeout);
    }

    /**
     * Same inputs as the synchronous pull, but the result goes to pullCallback instead of being
     * returned.
     */
    public void pullMessageAsync(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.pullMessageAsyncImpl(pullType, consumerOffset, this, maxNums, pullCallback, timeout);
    }

    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.pullFileMessageSyncImpl(path, pullType, consumerOffset, this, timeout);
    }

    /**
     * Asynchronous counterpart of the file pull; the outcome goes to callback.
     */
    public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout
            , DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.pullFileMessageAsyncImpl(path, pullType, consumerOffset, this, timeout, callback);
    }


    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        // The consumer initialises this to 1.
        return this.defaultMQPullConsumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return this.defaultMQPullConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        // Comes from the consumer's ClientConfig base.
        return this.defaultMQPullConsumer.getDomain();
    }

    /**
     * 将单个broker信息包装为主题发布信息
     */
    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> list = new ArrayList<>();
        list.add(topicBrokerInfo);
        publishInfo.setTopicBrokerInfos(list);
        return publishInfo;
    }

    public TLQTopicPullConsumer getDefaultMQPullConsumer() {
        return this.defaultMQPullConsumer;
    }

    public void shutdown() {
        // Hands this object to the inherited shutdown as the inner consumer.
        super.shutdown(this);
    }

    /**
     * 启动
     */
    public void start() throws TLQClientException {
        // Passes the consumer's client configuration together with this object as the inner
        // consumer.
        super.start(this.getDefaultMQPullConsumer().getClientConfig(), this);
    }

    /**
     * 获取订阅主题对应的broker信息
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() {
        // Queries the broker list on every call; nothing is cached here, so the result follows the
        // subscription at call time.
        return this.updateTopicSubscribeInfoWhenSubscriptionChanged();
    }

    /**
     * 根据当前订阅信息查询broker信息
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged() {
        SubscriptionData subTable = getSubscriptionInner();
        // Passes the inherited subscription, then domain, mode, put/get flag, id, group and
        // subscribe type. All except mode come straight from the consumer; mode goes through
        // getModeType, which reads the consumer as well.
        return this.mQClientFactory.getTopicBrokerInfo(subTable, this.defaultMQPullConsumer.getDomain(), this.getModeType(), this.defaultMQPullConsumer.getPutGet(), this.defaultMQPullConsumer.getConsumerId(), this.defaultMQPullConsumer.getConsumerGroup(), this.defaultMQPullConsumer.getSubscribeType());
    }

    @Override
    public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return defaultMQPullConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQPullConsumer.getClientRegisterType();
    }

    @Override
    public boolean autoCommit() {
        // Defaults to true on the consumer, and its setter changes what this returns on the next
        // call.
        return defaultMQPullConsumer.getAutoCommit();
    }

    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // The broker-selector variants pass the selector through unchanged and give this object as
        // the last argument, whereas the offset-only variants give it third.
        return this.pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, timeout, this);
    }

    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        this.pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, timeout, this);
    }

    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        return this.pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, this);
    }

    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        // Same as the synchronous selector file pull, with the outcome delivered to callback.
        this.pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, callback, this);
    }

}
