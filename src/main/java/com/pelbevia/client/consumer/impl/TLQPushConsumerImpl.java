/*
 * Push-mode consumer implementation that wraps a TLQPushConsumer and supplies the settings and
 * hooks called by the inherited TLQPushConsumerAbstract code. After a pull, it works out the next
 * offset from the configured pull type and hands the result to the client factory for auto-ack.
 * Rebalancing runs only while pause is false: suspend() sets the flag, and resume() clears it and
 * rebalances at once. Route lookups first check state and require a non-empty subscription, then
 * ask the factory for broker info.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.TLQPushConsumerAbstract;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @program: client
 */
public class TLQPushConsumerImpl extends TLQPushConsumerAbstract implements TLQConsumerPushInner{

    private static Logger log = LoggerFactory.getLogger(TLQPushConsumerImpl.class);

    private final TLQPushConsumer defaultMQPushConsumer;

    /**
     * Per-queue offsets in a ConcurrentHashMap, returned by reference from getPullConsumerOffset
     * so callers share this same map.
     */
    private Map<TopicBrokerInfo, Long> pullConsumerOffset = new ConcurrentHashMap<>();
    public TLQPushConsumerImpl(TLQPushConsumer defaultMQPushConsumer){
        this.defaultMQPushConsumer = defaultMQPushConsumer;
        // Copied once. A later change on the consumer is not seen here unless
        // setPullTimeDelayMillsWhenException is called on this object.
        this.pullTimeDelayMillsWhenException=defaultMQPushConsumer.getPullTimeDelayMillsWhenException();
    }
    public TLQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    /**
     * Forwards to the inherited pullMessage with this object as the provider of settings and
     * hooks.
     */
    @Override
    public void pullMessage(PullRequest pullRequest) {
        this.pullMessage(pullRequest,this);
    }

    /**
     * 获取下次消费的开始偏移量
     * @param messageQueue
     * @param pullResult
     * @param prevOffset
     * @return
     */
    @Override
    public long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long prevOffset) {
        // Starts from prevOffset, so an unlisted pull type, or a PullOffset pull that found
        // nothing, keeps the previous offset.
        long nextOffset=prevOffset;
        // The branch depends on the consumer's configured pull type, not on anything in
        // pullResult. PullLatest, PullContinue and PullEndContinue return the fixed values -2, -1
        // and -3.
        switch(getDefaultMQPushConsumer().getPullType()){
            case PullLatest:
                nextOffset=-2;
                break;
            case PullOffset:
                // Example: FOUND with a non-empty list and max queue offset 41 gives 42. FOUND
                // with an empty list, or any other status, leaves prevOffset.
                if(pullResult.getPullStatus()==PullStatus.FOUND&&pullResult.getMsgFoundList().size()>0){
                    //从offset拉取
                    nextOffset = pullResult.getMaxConsumeQueueOffset() + 1;
                }
                break;
            case PullContinue:
                nextOffset=-1;
                break;
            case PullEndContinue:
                nextOffset=-3;
                break;
            default:
                break;
        }
        return nextOffset;
    }

    /**
     * 消息拉取后，进行处理
     * @param pullResult
     * @param messageQueue
     */
    @Override
    public void processPullResult(PullResult pullResult, TopicBrokerInfo messageQueue) {
        // The factory decides whether to ack from the mode, the autoCommit flag and the pull type;
        // this method only passes them on with the result and queue.
        mQClientFactory.consumerAutoCommitAck(defaultMQPushConsumer.getModeType(), defaultMQPushConsumer.getAutoCommit(), defaultMQPushConsumer.getPullType(), pullResult, messageQueue);
    }

    @Override
    public long getConsumeConcurrentlyMaxSpan() {
        return defaultMQPushConsumer.getConsumeConcurrentlyMaxSpan();
    }

    public void shutdown() {
        this.shutdown(this);
    }

    /**
     * Unlike the pull impl, this passes the consumer object itself as the configuration.
     */
    public void start() throws TLQClientException {
        this.start(defaultMQPushConsumer,this);
    }

    @Override
    public int getConsumeThreadMin() {
        return defaultMQPushConsumer.getConsumeThreadMin() ;
    }

    @Override
    public int getConsumeThreadMax() {
        return defaultMQPushConsumer.getConsumeThreadMax() ;
    }

    @Override
    public long getSuspendCurrentQueueTimeMillis() {
        return defaultMQPushConsumer.getSuspendCurrentQueueTimeMillis();
    }

    @Override
    public int getMaxReconsumeTimes() {
        return defaultMQPushConsumer.getMaxReconsumeTimes();
    }

    @Override
    public int getPullThresholdForQueue() {
        return defaultMQPushConsumer.getPullThresholdForQueue();
    }

    @Override
    public int getPullThresholdSizeForQueue() {
        return defaultMQPushConsumer.getPullThresholdSizeForQueue();
    }

    @Override
    public long getPullInterval() {
        return defaultMQPushConsumer.getPullInterval();
    }

    @Override
    public int getConsumeMessageBatchMaxSize() {
        return defaultMQPushConsumer.getConsumeMessageBatchMaxSize();
    }

    @Override
    public int getPullBatchSize() {
        // QUEUE mode pulls one message per request whatever the configured batch size. For
        // example, a batch size of 32 in QUEUE mode gives 1.
        if(defaultMQPushConsumer.getModeType()==ModeType.QUEUE)return 1;
        return defaultMQPushConsumer.getPullBatchSize();
    }

    @Override
    public PullType getPullType() {
        return defaultMQPushConsumer.getPullType();
    }

    @Override
    public long getNextOffset() {
        return defaultMQPushConsumer.getNextOffset();
    }

    @Override
    public SubscriptionData getSubscriptionInner() {
        // The subscription lives in rebalanceImpl, not in this class.
        return rebalanceImpl.getSubscriptionInner();
    }

    /**
     * Clears the subscription held by rebalanceImpl.
     */
    public void unsubscribe(String topic) {
        rebalanceImpl.unSubscriptionInner();
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    public void setConsumeOrderly(boolean consumeOrderly) {
        this.consumeOrderly = consumeOrderly;
    }
    @Override
    public String getConsumerGroupName() {
        return defaultMQPushConsumer.getConsumerGroup();
    }

    /**
     * Skipped while paused. rebalanceImpl receives the ordering flag and this object.
     */
    @Override
    public void doRebalance() {
        if (!this.pause) {
            this.rebalanceImpl.doRebalance(this.isConsumeOrderly(),this);
        }
    }

    /**
     * Pause is cleared before doRebalance; otherwise that call would be skipped.
     */
    public void resume() {
        this.pause = false;
        doRebalance();
        log.info("resume this consumer, {}", defaultMQPushConsumer.getConsumerGroup());
    }

    @Override
    public int getPutGet() {
        return getDefaultMQPushConsumer().getPutGet();
    }

    @Override
    public String getConsumerId() {return defaultMQPushConsumer.getConsumerId();}

    @Override
    public ModeType getModeType() {return defaultMQPushConsumer.getModeType();}

    @Override
    public String getDomain() {return defaultMQPushConsumer.getDomain();}

    @Override
    public int getRecvBufSize()
    {
        return defaultMQPushConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType()
    {
        return defaultMQPushConsumer.getSubscribeType();
    }
    @Override
    public ProtocolType getProtocolType()
    {
        return defaultMQPushConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType()
    {
        return defaultMQPushConsumer.getClientRegisterType();
    }

    /**
     * Only sets the flag, so later doRebalance calls do nothing until resume().
     */
    public void suspend(){
        this.pause = true;
        log.info("suspend this consumer, {}", defaultMQPushConsumer.getConsumerGroup());
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }
    private void checkeTopic() throws TLQClientException {
        // Throws when there is no subscription or when its topic or queue name is empty.
        if(getSubscriptionInner()==null || Validators.isEmpty(getSubscriptionInner().getTopicOrQueue()))
        {
            throw new TLQClientException("订阅信息不能为空! ",null);
        }
    }
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues() throws TLQClientException {
        // State is checked before the subscription, and both before any route request reaches the
        // factory.
        this.makeSureStateOK();
        this.checkeTopic();
        SubscriptionData subTable = this.getSubscriptionInner();
        //按domain获取订阅的路由信息
        return mQClientFactory.getTopicBrokerInfo(subTable,defaultMQPushConsumer.getDomain(),getModeType(),defaultMQPushConsumer.getPutGet(),defaultMQPushConsumer.getConsumerId(),defaultMQPushConsumer.getConsumerGroup(),getSubscribeType());
    }

    private TopicBrokerInfo getTopicBrokerInfo() throws TLQClientException, TLQBrokerException {
        Set<TopicBrokerInfo> brokerInfoSet = fetchSubscribeMessageQueues();
        // The factory picks one broker from a list copy of the route set. A null pick raises
        // TLQBrokerException with code 0.
        TopicBrokerInfo mq = mQClientFactory.findBrokerAddrByTopic(new ArrayList<>(brokerInfoSet));
        if(mq==null)throw new TLQBrokerException(0,"路由为空!");
        return mq;
    }

    /**
     * Returns the live map rather than a copy.
     */
    @Override
    public Map<TopicBrokerInfo, Long> getPullConsumerOffset() {
        return pullConsumerOffset;
    }

}
