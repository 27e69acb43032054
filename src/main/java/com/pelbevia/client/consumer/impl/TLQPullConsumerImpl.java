/*
 * Implementation behind TLQPullConsumer. It holds the owning consumer and answers the settings
 * getters needed by the inherited TLQPullConsumerAbstract and TLQConsumerPullInner code, reading
 * each value from that consumer on every call. Each pull and download method forwards to an
 * inherited *Impl method and passes this object as the settings source, so the request work itself
 * lives in the base class. Route lookups combine the inherited subscription data with the
 * consumer's domain, mode, putGet, id, group and subscribe type, and go through the inherited
 * mQClientFactory.
 */
package com.pelbevia.client.consumer.impl;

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

/**
 * @program: client
 */
public class TLQPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);

    /**
     * The owning public consumer. Every getter below reads from it on each call rather than
     * caching, so values set there later are picked up.
     */
    private final TLQPullConsumer defaultMQPullConsumer;

    /**
     * Only stores the reference. The consumer calls this from its constructor once group and id
     * are already set.
     */
    public TLQPullConsumerImpl(TLQPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * Gives the inherited synchronous pull this object as the source of settings such as group, id
     * and recvBufSize.
     */
    public PullResult pullMessage( PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.pullMessageSyncImpl(pullType,consumerOffset,this,maxNums,timeout);
    }

    /**
     * Asynchronous counterpart: the inherited code delivers the result to pullCallback.
     */
    public void pullMessageAsync( PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.pullMessageAsyncImpl(pullType,consumerOffset,this, maxNums,pullCallback, timeout);
    }

    /**
     * Synchronous file download into path, again with this object as the settings source.
     */
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.pullFileMessageSyncImpl( path,pullType, consumerOffset,this,timeout);
    }

    /**
     * Asynchronous file download; the outcome goes to callback.
     */
    public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.pullFileMessageAsyncImpl(path,pullType,consumerOffset,this,timeout,callback);
    }

    /**
     * 获取消费端注册的 consumerGroup
     * @return
     */
    @Override
    public String getConsumerGroupName(){
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {return defaultMQPullConsumer.getPutGet();}

    @Override
    public String getConsumerId() {return defaultMQPullConsumer.getConsumerId();}

    /**
     * Read on each call, so a setModeType on the consumer changes the mode used by the next route
     * lookup.
     */
    @Override
    public ModeType getModeType() {return defaultMQPullConsumer.getModeType();}

    @Override
    public String getDomain() {return defaultMQPullConsumer.getDomain();}

    /**
     * The consumer's autoCommit flag, true by default, decides whether the inherited pull code
     * acks automatically.
     */
    @Override
    public boolean autoCommit() {
        return this.defaultMQPullConsumer.getAutoCommit();
    }

    /**
     * Wraps one broker entry in a new TopicPublishInfo whose list holds exactly that entry.
     */
    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> list = new ArrayList<>();
        list.add(topicBrokerInfo);
        publishInfo.setTopicBrokerInfos(list);
        return publishInfo;
    }

    public TLQPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    /**
     * Calls the inherited shutdown with this object.
     */
    public void shutdown() {
        this.shutdown(this);
    }

    /**
     * Starts the inherited machinery with the owning consumer's client configuration and this
     * object as the provider of the inner callbacks.
     */
    public void start() throws TLQClientException {
        this.start(this.getDefaultMQPullConsumer().getClientConfig(),this);
    }

    /**
     * Nothing is cached here; each call asks the factory again.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException {
        return this.updateTopicSubscribeInfoWhenSubscriptionChanged();
    }

    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged() throws TLQClientException {
        // Domain, putGet, id, group and subscribe type come straight from the owning consumer.
        // Mode comes through getModeType, which reads the same consumer.
        SubscriptionData subTable = this.getSubscriptionInner();
        //按domain获取订阅的路由信息
        return mQClientFactory.getTopicBrokerInfo(subTable,defaultMQPullConsumer.getDomain(),getModeType(),
                defaultMQPullConsumer.getPutGet(),defaultMQPullConsumer.getConsumerId(),defaultMQPullConsumer.getConsumerGroup(),defaultMQPullConsumer.getSubscribeType());
    }

    /**
     * 获取每次收消息的阈值
     * @return
     */
    @Override
    public int getRecvBufSize()
    {
        // Defaults to 4 * 1024 * 1024 = 4,194,304 bytes on the owning consumer.
        return defaultMQPullConsumer.getRecvBufSize();
    }

    /**
     * 获取注册的订阅类型
     * @return
     */
    @Override
    public SubscribeType getSubscribeType()
    {
        return defaultMQPullConsumer.getSubscribeType();
    }

    /**
     * 获取本地库使用的工作模式
     * @return
     */
    @Override
    public ProtocolType getProtocolType()
    {
        // The consumer inherits getProtocolType from ClientConfig.
        return defaultMQPullConsumer.getProtocolType();
    }

    /**
     * 获取客户端注册类型，是发布-订阅，还是点对点
     * @return
     */
    @Override
    public ClientRegisterType getClientRegisterType()
    {
        // The pull consumer's default here is PUBLISH_SUBSCRIBE.
        return defaultMQPullConsumer.getClientRegisterType();
    }

    /**
     * 定向拉消息（拉取指定单一 Topic 消息）
     * @param brokerInfo
     * @param pullType
     * @param consumerOffset
     * @param maxNums
     * @param pullCallback
     * @param timeout
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
                            int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException,
            RemotingException, InterruptedException, TLQBrokerException {
        // Callback and timeout go unchanged to the inherited pullMessageImpl, aimed at the broker
        // given by brokerInfo.
        pullMessageImpl(brokerInfo,pullType,consumerOffset,maxNums,pullCallback,timeout,this);
    }

    /**
     * 定向拉文件消息（拉取指定单一 Topic 文件消息）
     * @param brokerInfo
     * @param path
     * @param pullType
     * @param consumerOffset
     * @param timeout
     * @return
     * @throws InterruptedException
     * @throws IOException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout)
            throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        // Synchronous targeted download; returns the DownloadResult produced by the inherited
        // code.
        return pullFileMessageImpl(brokerInfo,path,pullType,consumerOffset,timeout,this);
    }

    /**
     * 定向拉文件消息（拉取指定单一 Topic 文件消息）
     * @param brokerInfo
     * @param path
     * @param pullType
     * @param consumerOffset
     * @param timeout
     * @param callback
     * @throws InterruptedException
     * @throws IOException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        // Targeted download whose outcome is delivered to callback.
        pullFileMessageImpl(brokerInfo,path,pullType,consumerOffset,timeout,callback,this);
    }

    /**
     * 定向拉消息（拉取指定单一 Topic 消息）
     * @param brokerInfo
     * @param pullType
     * @param consumerOffset
     * @param maxNums
     * @param timeout
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
                                  int maxNums, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Synchronous targeted pull; returns the PullResult produced by the inherited code.
        return pullMessageImpl(brokerInfo,pullType,consumerOffset,maxNums,timeout,this);
    }
}
