/*
 * Push-mode engine for a JMSPairPushConsumer. Pulls run through the inherited
 * JMSPushConsumerAbstract code, with this object supplying settings. processPullResult optionally
 * acks a result, and queue assignment comes from rebalanceImpl. Most settings are read from the
 * owning consumer on every call, but the pull delay after an exception is copied at construction.
 * A pause flag shared by suspend, resume and doRebalance gates rebalancing. Broker routes are
 * looked up through mQClientFactory after the inherited state check and a non-empty subscription
 * check.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.ServiceState;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.JMSPushConsumerAbstract;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.consumer.topic.JMSTopicPushConsumerImpl;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JMSPairPushConsumerImpl extends JMSPushConsumerAbstract implements JMSConsumerPushInner {
    private static Logger log = LoggerFactory.getLogger(JMSTopicPushConsumerImpl.class);
    private final JMSPairPushConsumer defaultMQPushConsumer;
    /**
     * Per-queue offsets keyed by TopicBrokerInfo. Nothing in this class writes to the map, so its
     * contents come from users of getPullConsumerOffset.
     */
    private Map<TopicBrokerInfo, Long> pullConsumerOffset = new ConcurrentHashMap<TopicBrokerInfo, Long>();

    /**
     * 构造函数
     *
     * @param defaultMQPushConsumer
     */
    public JMSPairPushConsumerImpl(JMSPairPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
        // Copied once here. Later changes on the consumer are not seen unless
        // setPullTimeDelayMillsWhenException is called.
        this.pullTimeDelayMillsWhenException = defaultMQPushConsumer.getPullTimeDelayMillsWhenException();
    }

    public JMSPairPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    @Override
    public void pullMessage(PullRequest pullRequest) {
        // Hands this object to the inherited pull code so it can query this consumer's settings.
        pullMessage(pullRequest, this);
    }

    @Override
    public long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long prevOffset) {
        // Always -1, whatever the pull result or previous offset.
        return -1;
    }

    @Override
    public void processPullResult(PullResult pullResult, TopicBrokerInfo messageQueue) {
        // 自动提交 ack
        try {
            // Acks only when auto-commit is on, the status is FOUND and at least one message
            // arrived. The status test comes first, so getMsgFoundList is read only for FOUND
            // results.
            if (defaultMQPushConsumer.isAutoCommit() && PullStatus.FOUND == pullResult.getPullStatus()
                    && pullResult.getMsgFoundList().size() > 0) {
                // The client factory builds the ack from the result and this consumer's mode type.
                ConsumerAck ack = mQClientFactory.getConsumerAck(pullResult, getModeType());
                consumerCommitAck(ack, messageQueue);
            }
        } catch (Exception e) {
            // Any failure while building or committing the ack is printed and swallowed, so
            // processPullResult never throws to its caller.
            e.printStackTrace();
        }
    }

    /**
     * 停止
     */
    public void shutdown() {
        shutdown(this);
    }

    /**
     * 启动该destination
     */
    public void start() throws JMSClientException {
        // Both the public consumer and this impl go to the inherited start.
        start(defaultMQPushConsumer, this);
    }

    @Override
    public SubscriptionData getSubscriptionInner() {

        return this.rebalanceImpl.getSubscriptionInner();

    }

    public void unsubscribe(String topic) {
        // Clears the subscription held by rebalanceImpl.
        this.rebalanceImpl.unSubscriptionInner();
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    public void setConsumeOrderly(boolean consumeOrderly) {
        this.consumeOrderly = consumeOrderly;
    }

    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPushConsumer.getConsumerGroup();
    }

    @Override
    public void doRebalance() {
        // While suspended, rebalancing is skipped entirely. resume clears the flag and calls this
        // again.
        if (!this.pause) {
            // Arguments in order: orderly flag, group, domain, mode, putGet, consumer id, user
            // proxy, then the subscribe type, which is null for this class.
            this.rebalanceImpl.doRebalance(isConsumeOrderly(), this.defaultMQPushConsumer.getConsumerGroup(),
                    this.defaultMQPushConsumer.getDomain(), this.getModeType(), this.defaultMQPushConsumer.getPutGet(),
                    this.defaultMQPushConsumer.getConsumerId(),
                    this.defaultMQPushConsumer.getUserProxy(),getSubscribeType());
        }
    }

    /**
     * 恢复consumer等待后续动作唤醒
     */
    public void resume() {
        // The flag must be cleared first, otherwise the doRebalance below would return without
        // rebalancing.
        this.pause = false;
        doRebalance();
        log.info("resume this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    /**
     * put get
     */
    @Override
    public int getPutGet() {
        return this.getDefaultMQPushConsumer().getPutGet();
    }

    /**
     * 客户端消费者id，服务器获取消息策略时候用
     */
    @Override
    public String getConsumerId() {
        return defaultMQPushConsumer.getConsumerId();
    }

    /**
     * 取得消息投递的方式是队列，还是topic方式
     */
    @Override
    public ModeType getModeType() {
        return defaultMQPushConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return defaultMQPushConsumer.getDomain();
    }

    @Override
    public int getRecvBufSize() {
        return defaultMQPushConsumer.getRecvBufSize();
    }

    @Override
    public int getRuleFlage() {
        // A fixed rule flag of 0, and below it a null subscribe type, the same values as the pull
        // impl.
        return 0;
    }


    @Override
    public SubscribeType getSubscribeType() {
        return null;
    }

    @Override
    public ProtocolType getProtocolType() {
        return defaultMQPushConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQPushConsumer.getClientRegisterType();
    }

    @Override
    public int getConsumeThreadMin() {
        // These getters forward thread, reconsume, threshold, interval and batch settings straight
        // from the consumer on each call.
        return defaultMQPushConsumer.getConsumeThreadMin();
    }

    @Override
    public int getConsumeThreadMax() {
        return defaultMQPushConsumer.getConsumeThreadMax();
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
        return defaultMQPushConsumer.getPullBatchSize();
    }

    /**
     * 挂起对象
     */
    public void suspend() {
        // Only sets the flag, after which doRebalance does nothing until resume.
        this.pause = true;
        log.info("suspend this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    public void setmQClientFactory(JMSClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    private void checkeTopic() throws JMSClientException {
        // Passes only when a subscription exists and Validators.isEmpty finds its topic or queue
        // name non-empty. Otherwise a JMSClientException is thrown.
        if (null != this.getSubscriptionInner() && !Validators.isEmpty(this.getSubscriptionInner().getTopicOrQueue())) {
            return;
        }
        throw new JMSClientException("订阅信息不能为空! ", null);
    }

    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues() throws JMSClientException {
        // State is checked before the subscription, so a consumer in the wrong state fails on the
        // state check first.
        makeSureStateOK();
        checkeTopic();

        SubscriptionData subTable = getSubscriptionInner();

        // The broker set is resolved from the subscription plus this consumer's domain, mode,
        // putGet, id, group and null subscribe type.
        return this.mQClientFactory.getTopicBrokerInfo(subTable, this.defaultMQPushConsumer.getDomain(), getModeType(),
                this.defaultMQPushConsumer.getPutGet(), this.defaultMQPushConsumer.getConsumerId(),
                this.defaultMQPushConsumer.getConsumerGroup(),getSubscribeType());
    }

    private TopicBrokerInfo getTopicBrokerInfo() throws JMSClientException, JMSBrokerException {
        Set<TopicBrokerInfo> brokerInfoSet = fetchSubscribeMessageQueues();

        // The set is copied into a list for findBrokerAddrByTopic, which returns one entry or
        // null.
        TopicBrokerInfo mq = this.mQClientFactory.findBrokerAddrByTopic(new ArrayList<TopicBrokerInfo>(brokerInfoSet));
        if (null == mq) {

            // A null route is reported as a JMSBrokerException with code 0.
            throw new JMSBrokerException(0, "路由为空!");
        }
        return mq;
    }

    @Override
    public Map<TopicBrokerInfo, Long> getPullConsumerOffset() {
        // Returns the field itself, not a copy, so callers see and share the same map.
        return pullConsumerOffset;
    }

    @Override
    public PullType getPullType() {
        // The pull type is fixed at null and the next offset at 0 for this class.
        return null;
    }

    @Override
    public long getNextOffset() {
        return 0;
    }


}
