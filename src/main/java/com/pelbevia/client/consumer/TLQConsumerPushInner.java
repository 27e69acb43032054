/*
 * Extends the shared consumer settings with what a push consumer's pull loop needs: rebalancing,
 * issuing and re-issuing pull requests, handling a pull result for a queue, choosing the next
 * offset, and the thread, threshold, batch, span and interval limits that pace pulling. Only
 * signatures are declared here; ordering and threading come from implementations.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Map;

/**
 * Consumer inner interface, consumer API calls these interfaces to access various functional modules
 */
public interface TLQConsumerPushInner extends TLQConsumerInner{
	void doRebalance();




	void pullMessage(final PullRequest pullRequest);


	int getConsumeThreadMin();

	int getConsumeThreadMax();

	long getSuspendCurrentQueueTimeMillis();

	int getMaxReconsumeTimes();

	int getPullThresholdForQueue();

	int getPullThresholdSizeForQueue();

	long getPullInterval();

	int getConsumeMessageBatchMaxSize();

	int getPullBatchSize();

	Map<TopicBrokerInfo, Long> getPullConsumerOffset();

	PullType getPullType();

	long getNextOffset();

	/**
	 * Takes the queue, the latest pull result and the offset pulled from, so the offset returned
	 * can depend on all three.
	 */
	long getConsumerNextOffset(TopicBrokerInfo mq,
							   PullResult pullResult,
				long currentOffset);
	void processPullResult(final PullResult pullResult,final TopicBrokerInfo info);

	// Execute the pull request immediately
	void executePullRequestImmediately (final PullRequest pullRequest);
	
	long getConsumeConcurrentlyMaxSpan();

}
