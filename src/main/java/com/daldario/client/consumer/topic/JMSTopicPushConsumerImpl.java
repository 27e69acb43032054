/*
 * Drives the push-style topic consumer: the inherited JMSPushConsumerAbstract machinery calls back
 * into this object to pull, to work out the next offset after each pull and to acknowledge
 * results. Thread, batch, threshold and interval settings come from the JMSTopicPushConsumer
 * holder. Rebalancing goes through the inherited rebalanceImpl and is skipped while the inherited
 * pause flag is set; suspend sets the flag, and resume clears it and rebalances at once. The
 * per-broker offset map is created here and exposed through getPullConsumerOffset. Mode type is
 * fixed to TOPIC rather than read from the holder.
 */
package com.daldario.client.consumer.topic;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.JMSPushConsumerAbstract;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: Implementation behind the topic push consumer; reads its settings from {@link JMSTopicPushConsumer}.
 */
public class JMSTopicPushConsumerImpl extends JMSPushConsumerAbstract implements JMSConsumerPushInner {

	private static Logger log = LoggerFactory.getLogger(JMSTopicPushConsumerImpl.class);
	private final JMSTopicPushConsumer defaultMQPushConsumer;
	/**
	 * ConcurrentHashMap allows concurrent updates but rejects null keys and null values; no code
	 * in this file writes to it.
	 */
	private Map<TopicBrokerInfo, Long> pullConsumerOffset = new ConcurrentHashMap<TopicBrokerInfo, Long>();

	public JMSTopicPushConsumerImpl(JMSTopicPushConsumer defaultMQPushConsumer) {

		this.defaultMQPushConsumer = defaultMQPushConsumer;
		// The delay is copied once at construction, so later changes in the holder are not seen
		// unless setPullTimeDelayMillsWhenException is called.
		this.pullTimeDelayMillsWhenException = defaultMQPushConsumer.getPullTimeDelayMillsWhenException();
	}

	public JMSTopicPushConsumer getDefaultMQPushConsumer() {
		return defaultMQPushConsumer;
	}

	@Override
	public void pullMessage(final PullRequest pullRequest) {
		// Passing this lets the inherited pull loop call back into getConsumerNextOffset and
		// processPullResult.
		this.pullMessage(pullRequest, this);
	}

	@Override
	public long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long prevOffset) {
		// Starts from prevOffset so that any case below that sets nothing keeps the previous
		// offset.
		long nextOffset = prevOffset;
		switch (this.getDefaultMQPushConsumer().getPullType()) {
		case PullLatest:
			// Fixed value that ignores both the pull result and prevOffset.
			nextOffset = -2;
			break;
		case PullOffset:
			// Advances only past messages actually returned: with status FOUND, a non-empty list
			// and max queue offset 41, the next offset is 42; any other status or an empty list
			// keeps prevOffset.
			if (pullResult.getPullStatus() == PullStatus.FOUND && pullResult.getMsgFoundList().size() > 0) {
				nextOffset = pullResult.getMaxConsumeQueueOffset() + 1;

			}
			break;
		case PullContinue:
			// Fixed value, independent of the result, as in the PullLatest case.
			nextOffset = -1;
			break;
		default:
			break;
		}

		return nextOffset;
	}

	// Commit the confirmation message
	@Override
	public void processPullResult(PullResult pullResult, TopicBrokerInfo messageQueue) {
		// Only when automatic commit is enabled and messages were found
		try {
			// Auto-commit, status FOUND and a non-empty message list must all hold before any ack
			// is built.
			if (this.defaultMQPushConsumer.getAutoCommit() && PullStatus.FOUND == pullResult.getPullStatus() && pullResult.getMsgFoundList().size() > 0) {
				// Only PullContinue mode is acknowledged here; PullLatest and PullOffset results
				// are never committed by this method, even with auto-commit on.
				if (this.getPullType() == PullType.PullContinue) {
					ConsumerAck ack = mQClientFactory.getConsumerAck(pullResult, getModeType());
					this.consumerCommitAck(ack, messageQueue);
				}

			}
		} catch (Exception e) {
			// Any exception from building or sending the ack is printed to standard error and not
			// rethrown, so the caller of processPullResult sees no failure.
			e.printStackTrace();
		}
	}

	public void shutdown() {
		this.shutdown(this);
	}

	public void start() throws JMSClientException {
		// Unlike the pull implementation, the whole holder is passed to the base start rather than
		// only its client config.
		this.start(defaultMQPushConsumer, this);
	}

	@Override
	public int getConsumeThreadMin() {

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

	@Override
	public PullType getPullType() {

		return this.defaultMQPushConsumer.getPullType();
	}

	@Override
	public long getNextOffset() {

		return this.defaultMQPushConsumer.getNextOffset();
	}

	@Override
	public SubscriptionData getSubscriptionInner() {
		// The subscription is owned by rebalanceImpl; this object holds no copy of it.
		return this.rebalanceImpl.getSubscriptionInner();
	}

	public void unsubscribe(String topic) {
		// Clears whatever subscription rebalanceImpl holds; the topic argument is not passed on.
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
		return defaultMQPushConsumer.getConsumerGroup();
	}

	@Override
	public void doRebalance() {
		// While paused, rebalancing is skipped entirely and does not run later on its own.
		if (!this.pause) {
			this.rebalanceImpl.doRebalance(isConsumeOrderly(), this.defaultMQPushConsumer.getConsumerGroup(),
					this.defaultMQPushConsumer.getDomain(), this.getModeType(), this.defaultMQPushConsumer.getPutGet(),
					this.defaultMQPushConsumer.getConsumerId(), this.defaultMQPushConsumer.getUserProxy(), this.getSubscribeType());
		}
	}

	public void resume() {
		this.pause = false;
		// Clears the flag before calling doRebalance; in the reverse order the call would return
		// without rebalancing.
		doRebalance();
		log.info("resume this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
	}

	@Override
	public int getPutGet() {
		return this.getDefaultMQPushConsumer().getPutGet();
	}

	@Override
	public String getConsumerId() {
		return defaultMQPushConsumer.getConsumerId();
	}

	@Override
	public ModeType getModeType() {
		return ModeType.TOPIC;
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
		PullType pullType = this.getPullType();
		// Derived from the pull type, not read from the holder: PullContinue gives 1, and
		// PullLatest or PullOffset give 0.
		return pullType == PullType.PullContinue ? 1 : 0;
	}

	@Override
	public SubscribeType getSubscribeType() {
		return defaultMQPushConsumer.getSubscribeType();
	}

	@Override
	public ProtocolType getProtocolType() {
		return defaultMQPushConsumer.getProtocolType();
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return defaultMQPushConsumer.getClientRegisterType();
	}

	public void suspend() {
		// Within this file the flag only gates doRebalance.
		this.pause = true;
		log.info("suspend this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
	}

	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
	}

	private void checkeTopic() throws JMSClientException {
		// Throws JMSClientException with a fixed message when there is no subscription or its
		// topic is empty.
		if (this.getSubscriptionInner() == null || Validators.isEmpty(this.getSubscriptionInner().getTopicOrQueue())) {
			throw new JMSClientException("\u8ba2\u9605\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a! ", null);
		}
	}

	public Set<TopicBrokerInfo> fetchSubscribeMessageQueues() throws JMSClientException {
		// The state check runs before the topic check, so a consumer in the wrong state fails
		// there even when its subscription is also missing.
		makeSureStateOK();
		this.checkeTopic();
		SubscriptionData subTable = this.getSubscriptionInner();
		return this.mQClientFactory.getTopicBrokerInfo(subTable, defaultMQPushConsumer.getDomain(), this.getModeType(), defaultMQPushConsumer.getPutGet(),
				defaultMQPushConsumer.getConsumerId(),
				defaultMQPushConsumer.getConsumerGroup(),
				this.getSubscribeType());
	}

	private TopicBrokerInfo getTopicBrokerInfo() throws JMSClientException, JMSBrokerException {
		Set<TopicBrokerInfo> brokerInfoSet = fetchSubscribeMessageQueues();
		// The client factory picks one broker from a list copy of the set; a null pick becomes a
		// JMSBrokerException with code 0.
		TopicBrokerInfo mq = this.mQClientFactory.findBrokerAddrByTopic(new ArrayList<TopicBrokerInfo>(brokerInfoSet));
		if (mq == null) {
			throw new JMSBrokerException(0, "\u8def\u7531\u4e3a\u7a7a!");
		}
		return mq;
	}

	@Override
	public Map<TopicBrokerInfo, Long> getPullConsumerOffset() {
		// Returns the live map itself, so changes the caller makes are visible to this object.
		return pullConsumerOffset;
	}

}
