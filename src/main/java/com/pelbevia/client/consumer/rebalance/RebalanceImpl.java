/*
 * Keeps one ProcessQueue for each broker queue of a single subscription and brings the table in
 * line with the broker's current queue list. doRebalance resolves the subscription's topic or
 * queue through the client factory, collects its TopicBrokerInfo entries, and passes them to
 * updateProcessQueueTableInRebalance. That method drops entries of that topic that are no longer
 * listed and adds the new ones. For each new entry it builds a PullRequest, with a start offset
 * from the subclass's computePullFromWhere, and hands the requests to the subclass's
 * dispatchPullRequest. Every doRebalance then calls truncateMessageQueueNotMyTopic, which removes
 * entries that belong to other topics or to an unsubscribed one. Each removed queue is marked
 * dropped.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class RebalanceImpl {
    private static Logger log = LoggerFactory.getLogger(RebalanceImpl.class);
    /**
     * Concurrent map with an initial capacity of 64, so the removal passes can delete entries
     * through the iterator while other threads use the table; keys are matched by TopicBrokerInfo
     * equals and hashCode.
     */
    protected final ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable =
            new ConcurrentHashMap<TopicBrokerInfo, ProcessQueue>(64);
    protected SubscriptionData subscriptionInner;
    protected TLQClientInstance mQClientFactory;
    protected TLQConsumerPushInner consumerInner;

    public SubscriptionData getSubscriptionInner() {
        return subscriptionInner;
    }
    public void unSubscriptionInner() {
        // Marks the subscription unsubscribed. The next doRebalance then adds no queues, and the
        // truncate step drops the queues of that topic.
        if (this.getSubscriptionInner() != null)this.getSubscriptionInner().setUnSubscribe(true);
    }
    public void setSubscriptionInner(SubscriptionData subscriptionInner) {
        this.subscriptionInner = subscriptionInner;
    }

    /**
     * Needs mQClientFactory set first; a null factory throws inside the try, is only logged, and
     * no queues are added.
     */
    public void doRebalance(final boolean isOrder, TLQConsumerPushInner consumerPushInner)  {
        SubscriptionData subTable = consumerPushInner.getSubscriptionInner();
        // With no subscription, or an unsubscribed one, the broker lookup is skipped, but the
        // truncate step below still runs.
        if (subTable != null && !subTable.isUnSubscribe()) {
            String topicOrQueue = subTable.getTopicOrQueue();
            try {
                TopicMapping topicMapping = TopicMapping.getConsumerTopicMapping(consumerPushInner.getDomain(),
                        consumerPushInner.getModeType(), topicOrQueue,
                        consumerPushInner.getPutGet(),consumerPushInner.getConsumerId(),consumerPushInner.getConsumerGroupName(),
                        consumerPushInner.getSubscribeType());
                TopicPublishInfo topicPublishInfo = this.mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
                // A missing or not-ok publish info leaves this topic's existing entries untouched
                // rather than clearing them.
                if (topicPublishInfo != null && topicPublishInfo.ok()) {
                    // The HashSet removes duplicate broker entries and gives the contains check in
                    // the update step fast lookups.
                    Set<TopicBrokerInfo> set = new HashSet<TopicBrokerInfo>();
                    for (TopicBrokerInfo topicBrokerInfo : topicPublishInfo.getTopicBrokerInfos()) {
                        set.add(topicBrokerInfo);
                    }
                    this.updateProcessQueueTableInRebalance(topicOrQueue, isOrder, consumerPushInner.getConsumerId(),set);
                }
            } catch (Throwable e) {
                log.warn("doRequest Exception", e);
            }
        }
        // The truncate step reads this object's own subscriptionInner, not the one taken from
        // consumerPushInner above.
        this.truncateMessageQueueNotMyTopic(consumerPushInner.getConsumerId());
    }
    private void truncateMessageQueueNotMyTopic(String consumerId) {
        SubscriptionData subTable = this.getSubscriptionInner();
        Iterator<TopicBrokerInfo> iterator = this.processQueueTable.keySet().iterator();
        while (iterator.hasNext()) {
            TopicBrokerInfo mq = iterator.next();
            // b1 catches entries of another topic and b2 catches entries of this topic once it is
            // unsubscribed. Example: with subscription "A" unsubscribed, an "A" entry matches b2
            // and a "B" entry matches b1, so every entry goes. A null subscription removes
            // nothing.
            boolean b1=subTable!=null && !subTable.getTopicOrQueue().equals(TLQClientInstance.getTopicOrQueue(mq));
            boolean b2=subTable!=null && subTable.isUnSubscribe() && subTable.getTopicOrQueue().equals(TLQClientInstance.getTopicOrQueue(mq));
            if (b1 || b2) {
                // The entry may already be gone if another thread removed it, so dropping and
                // logging only happen when remove returned a queue.
                ProcessQueue pq = this.processQueueTable.remove(mq);
                if (pq != null) {
                    pq.setDropped(true);
                    log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}",
                            consumerId, mq);
                }
            }
        }
    }
    private boolean updateProcessQueueTableInRebalance(final String topicOrQueue, final boolean isOrder, String consumerId, final Set<TopicBrokerInfo> mqSet) {
        boolean changed = false;
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            TopicBrokerInfo mq = next.getKey();
            ProcessQueue pq = next.getValue();

            // Only entries of this topic are checked; entries of other topics are left for
            // truncateMessageQueueNotMyTopic.
            if (TLQClientInstance.getTopicOrQueue(mq).equals(topicOrQueue)) {
                if (!mqSet.contains(mq)) {
                    // The queue is flagged dropped before it leaves the table.
                    pq.setDropped(true);
                    it.remove();
                    changed = true;
                    log.info("updateProcessQueueTableInRebalance, {}, remove unnecessary mq, {}",
                            consumerId, mq);
                }
            }
        }

        List<PullRequest> pullRequestList = new ArrayList<PullRequest>();
        for (TopicBrokerInfo mq : mqSet) {
            if (!this.processQueueTable.containsKey(mq)) {

                // The offset is computed before the insert; if another thread inserts first, the
                // offset is discarded.
                long nextOffset = this.computePullFromWhere(mq);
                ProcessQueue pq = new ProcessQueue();
                // putIfAbsent makes sure each broker queue gets only one ProcessQueue and one
                // PullRequest, even when rebalances overlap.
                ProcessQueue pre = this.processQueueTable.putIfAbsent(mq, pq);
                if (pre != null) {
                    log.info("doRequest, {}, mq already exists, {}", consumerId, mq);
                } else {
                    log.info("doRequest, {}, add a new mq, {}", consumerId, mq);
                    PullRequest pullRequest = new PullRequest();
                    pullRequest.setConsumerId(consumerId);
                    pullRequest.setMessageQueue(mq);
                    pullRequest.setProcessQueue(pq);
                    pullRequest.setNextOffset(nextOffset);
                    pullRequestList.add(pullRequest);
                    changed = true;
                }
            }
        }
        // Called even when the list is empty, so subclasses must accept an empty list.
        this.dispatchPullRequest(pullRequestList);

        // True if any entry was removed or added; doRebalance ignores this value.
        return changed;
    }
    public abstract void dispatchPullRequest(final List<PullRequest> pullRequestList);
    public abstract long computePullFromWhere(final TopicBrokerInfo mq) ;

    public ConcurrentMap<TopicBrokerInfo, ProcessQueue> getProcessQueueTable() {
        return processQueueTable;
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }
    public void setmQClientFactory(TLQClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }

    public TLQConsumerInner getConsumerInner() {
        return consumerInner;
    }
    public void setConsumerInner(TLQConsumerPushInner consumerInner) {
        this.consumerInner = consumerInner;
    }

    public void destroy() {
        // Flags every queue dropped before clearing the table.
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            next.getValue().setDropped(true);
        }
        this.processQueueTable.clear();
    }
}
