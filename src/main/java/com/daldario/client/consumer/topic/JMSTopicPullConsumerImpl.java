/*
 * Adapts a JMSTopicPullConsumer settings holder to the pull machinery inherited from
 * JMSPullConsumerAbstract. Each public pull, file-download, priority, ownership, roll-back and
 * offset-query method forwards to a base-class implementation and passes this object as the
 * JMSConsumerPullInner argument. The base code then reads group, consumer id, mode, domain,
 * put/get value, subscribe type and protocol through the getters here, and every one of them reads
 * defaultMQPullConsumer at call time. start hands the holder's client config and this object to
 * the base start, and shutdown hands this object to the base shutdown.
 */
package com.daldario.client.consumer.topic;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.DownloadCallback;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.JMSConsumerPullInner;
import com.daldario.client.consumer.JMSPullConsumerAbstract;
import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.QueryOffsetsResult;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Description: Implementation behind the topic pull consumer; reads its settings from {@link JMSTopicPullConsumer}.
 */
public class JMSTopicPullConsumerImpl extends JMSPullConsumerAbstract implements JMSConsumerPullInner {

	private static Logger log = LoggerFactory.getLogger(JMSTopicPullConsumerImpl.class);
	/**
	 * Set once by the constructor and never reassigned; getters read from it on every call instead
	 * of copying values, so they reflect the holder's current state.
	 */
	private final JMSTopicPullConsumer defaultMQPullConsumer;

	public JMSTopicPullConsumerImpl(JMSTopicPullConsumer defaultMQPullConsumer) {
		this.defaultMQPullConsumer = defaultMQPullConsumer;
	}

	public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// The base implementation does the request and the waiting; passing this lets it read
		// group, id and subscription settings from this object's getters.
		return pullMessageSyncImpl(pullType, consumerOffset, this, maxNums, timeout);
	}

	public void pullMessageAsync(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// Same request as pullMessage, but returns at once and reports the outcome to
		// pullCallback.
		pullAsyncImpl(pullType, consumerOffset, this, maxNums, pullCallback, timeout);
	}

	public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException, IOException {
		// Downloads the message content to path instead of returning messages, which is why
		// IOException can also escape here.
		return pullFileMessageSyncImpl(path, pullType, consumerOffset, this, timeout);
	}

	public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
			throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
		// Asynchronous form of pullFileMessage; the result goes to callback rather than being
		// returned.
		pullFileMessageAsyncImpl(path, pullType, consumerOffset, this, timeout, callback);
	}

	@Override
	public String getConsumerGroupName() {

		return this.defaultMQPullConsumer.getConsumerGroup();
	}

	@Override
	public int getPutGet() {
		return this.defaultMQPullConsumer.getPutGet();
	}

	@Override
	public String getConsumerId() {
		return defaultMQPullConsumer.getConsumerId();
	}

	@Override
	public ModeType getModeType() {
		return defaultMQPullConsumer.getModeType();
	}

	@Override
	public String getDomain() {
		return defaultMQPullConsumer.getDomain();
	}

	@Override
	public boolean autoCommit() {
		// Reports the holder's auto-commit flag to the base code on every call.
		return this.defaultMQPullConsumer.getAutoCommit();
	}

	/**
	 * Wraps a single broker entry in a one-element list inside a fresh TopicPublishInfo; it keeps
	 * no state and shares nothing between calls.
	 */
	private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
		TopicPublishInfo publishInfo = new TopicPublishInfo();
		List<TopicBrokerInfo> list = new ArrayList<TopicBrokerInfo>();
		list.add(topicBrokerInfo);
		publishInfo.setTopicBrokerInfos(list);
		return publishInfo;
	}

	public JMSTopicPullConsumer getDefaultMQPullConsumer() {
		return defaultMQPullConsumer;
	}

	public void shutdown() {
		this.shutdown(this);
	}

	public void start() throws JMSClientException {
		this.start(getDefaultMQPullConsumer().getClientConfig(), this);
	}

	public Set<TopicBrokerInfo> getTopicBrokerInfoList() {
		// Nothing is cached here, so each call asks the client factory again.
		return updateTopicSubscribeInfoWhenSubscriptionChanged();
	}

	private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged() {
		// Uses the current inner subscription plus the holder's domain, put/get value, consumer
		// id, group and subscribe type as the lookup key; mode type comes through getModeType,
		// which also reads the holder.
		SubscriptionData subTable = this.getSubscriptionInner();
		return mQClientFactory.getTopicBrokerInfo(subTable,
				this.defaultMQPullConsumer.getDomain(),
				this.getModeType(),
				this.defaultMQPullConsumer.getPutGet(),
				this.defaultMQPullConsumer.getConsumerId(),
				this.defaultMQPullConsumer.getConsumerGroup(),
				this.defaultMQPullConsumer.getSubscribeType());
	}

	@Override
	public int getRecvBufSize() {
		return this.defaultMQPullConsumer.getRecvBufSize();
	}

	@Override
	public int getRuleFlage() {
		// Returns the holder's rule flag unchanged, whereas the push implementation derives its
		// value from the pull type.
		return this.defaultMQPullConsumer.getRuleFlag();
	}

	@Override
	public SubscribeType getSubscribeType() {
		return this.defaultMQPullConsumer.getSubscribeType();
	}

	@Override
	public ProtocolType getProtocolType() {
		return this.defaultMQPullConsumer.getProtocolType();
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return this.defaultMQPullConsumer.getClientRegisterType();
	}

	@Override
	public long getResumeTimeInterval() {
		return this.defaultMQPullConsumer.getResumeTimeInterval();
	}

	public PullResult pullOnePriorMessage(long startTimeStamp, long endTimeStamp, long timeout) throws InterruptedException,
			RemotingException, JMSClientException, ExecutionException {
		// Pulls at most one priority message whose timestamp lies between startTimeStamp and
		// endTimeStamp.
		return this.pullOnePriorMessageSyncImpl(startTimeStamp, endTimeStamp, this, timeout);
	}

	public PullResult pullOwnershipMessage(int logicTime, long noMessageWaitTimeMs, long timeout) throws InterruptedException, RemotingException,
			JMSClientException, ExecutionException, JMSBrokerException {
		return this.pullOwnershipMessageSyncImpl(logicTime, noMessageWaitTimeMs, this, timeout);
	}

	public PullResult pullMessageRollBackTime(long timeStamp, long timeout) throws JMSClientException, RemotingException, InterruptedException,
			JMSBrokerException {
		return this.pullMessageRollBackTimeSyncImpl(timeStamp, this, timeout);
	}

	public QueryOffsetsResult queryPriorityOffsets(long startTimeStamp, long endTimeStamp, long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// Calls the inherited four-argument overload with this as the first argument; the argument
		// list differs, so this is not a call back into itself.
		return this.queryPriorityOffsets(this, startTimeStamp, endTimeStamp, timeout);

	}

	public PullResult pullMessageExclusiveExpiry(PullType pullType, long consumerOffset, int maxNums, int timeout) throws JMSBrokerException,
			RemotingException, JMSClientException, InterruptedException {
		// Unlike the other pull methods, timeout here is an int.
		return this.pullMessageExclusiveExpirySyncImpl(pullType, consumerOffset, this, maxNums, timeout);

	}
}
