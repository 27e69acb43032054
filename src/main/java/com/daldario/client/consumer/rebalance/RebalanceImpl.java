/*
 * Keeps the consumer's table of broker queues and their process queues in line with the one
 * subscription it holds. doRebalance resolves the subscribed topic to its current broker queues
 * through the client factory and drops entries for this topic that are no longer listed. It then
 * creates a process queue and a pull request for each newly listed queue, and finally truncates
 * entries that belong to another topic or to an unsubscribed one. Subclasses decide the starting
 * offset and how pull requests are dispatched. Removal is signalled by marking the process queue
 * dropped, which the consume services check before and during consumption.
 */
package com.daldario.client.consumer.rebalance;

import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.JMSConsumerInner;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.common.ProcessQueue;
import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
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

/**
 * 消费端执行负载均衡
 */
public abstract class RebalanceImpl {
    private static Logger log = LoggerFactory.getLogger(RebalanceImpl.class);
    /**
     * An entry exists only for a queue that has had a pull request issued; every path that removes
     * an entry (rebalance, truncate, destroy) first or together marks its process queue dropped so
     * in-flight consume requests stop.
     */
    protected final ConcurrentMap<TopicBrokerInfo /* mq */, ProcessQueue/* pq */> processQueueTable =
            new ConcurrentHashMap<TopicBrokerInfo, ProcessQueue>(64);
    /**
     * Only one subscription is held, so rebalancing and truncation work on a single topic or queue
     * name.
     */
    protected SubscriptionData subscriptionInner;
    protected JMSClientInstance mQClientFactory;
    /**
     * Used by subclasses to dispatch pull requests and to read the mode and pull settings that
     * pick a start offset.
     */
    protected JMSConsumerPushInner consumerInner;

    /**
     * 执行负载均衡
     */
    public void doRebalance(boolean isOrder, String consumerGroup, String domain, ModeType modeType, int putGet, String consumerId, int useProxy, SubscribeType subscribeType) {
        // A null subscription skips the lookup, and the truncate step at the end then removes
        // nothing, so the table is left as it is.
        SubscriptionData subTable = this.getSubscriptionInner();
        if (subTable != null) {
            // No lookup is done for an unsubscribed entry; the truncate step below removes every
            // queue in the table in that case.
            if (subTable.isUnSubscribe()) {
                //被标记为不订阅的topic
            } else {
                String topicOrQueue = subTable.getTopicOrQueue();
                try {
                    TopicMapping topicMapping = TopicMapping.
                            getConsumerTopicMapping(domain,
                                    modeType,
                                    topicOrQueue,
                                    putGet,
                                    consumerId,
                                    consumerGroup,
                                    subscribeType);
                    // Any failure here, including a null client factory, is caught by the
                    // Throwable handler and only logged, so one bad lookup leaves the table
                    // unchanged until the next call.
                    TopicPublishInfo topicPublishInfo = mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
                    if (topicPublishInfo != null && topicPublishInfo.ok()) {
                        //每个broker上订阅此Topic，进行队列分析
                        Set<TopicBrokerInfo> set = new HashSet<TopicBrokerInfo>();
                        // The set collapses duplicate broker entries and gives the membership test
                        // used when deciding which table entries to drop.
                        for (TopicBrokerInfo brokerInfo : topicPublishInfo.getTopicBrokerInfos()) {
                            set.add(brokerInfo);
                        }
                        // Skipped when no route is found or it is not ok, so existing entries
                        // survive a temporary lookup miss.
                        this.updateProcessQueueTableInRebalance(topicOrQueue, isOrder, consumerId, set);
                    }
                } catch (Throwable e) {
                    log.warn("doRequest Exception", e);
                }
            }
        }
        // Runs on every call, even when the lookup above failed or threw.
        this.truncateMessageQueueNotMyTopic(consumerGroup);
    }

    /**
     * 获取订阅关系
     */
    public SubscriptionData getSubscriptionInner() {
        return subscriptionInner;
    }

    /**
     * 设置订阅关系
     */
    public void setSubscriptionInner(SubscriptionData subscriptionInner) {
        this.subscriptionInner = subscriptionInner;
    }

    /**
     * 消费端取消订阅
     */
    public void unSubscriptionInner() {
        if (this.getSubscriptionInner() != null) {
            this.getSubscriptionInner().setUnSubscribe(true);
        }
    }

    /**
     * 对主题进行清空
     */
    private void truncateMessageQueueNotMyTopic(String consumerGroup) {
        // Example: subscribed to "A" with entries for "A" and "B", the "B" entry is removed; once
        // unsubscribed, both are removed, because every key is then either another topic or the
        // same one. With no subscription nothing is removed.
        SubscriptionData subTable = this.getSubscriptionInner();
        //subTable是否为空
        boolean hasSubscription = subTable != null;
        boolean unsubscribed = hasSubscription && subTable.isUnSubscribe();
        for (TopicBrokerInfo mq : this.processQueueTable.keySet()) {
            boolean otherTopic = hasSubscription && !subTable.getTopicOrQueue().equals(JMSClientInstance.getTopicOrQueue(mq));
            boolean sameTopic = !otherTopic;
            if ((hasSubscription && otherTopic) ||
                    (hasSubscription && unsubscribed && sameTopic)) {
                // remove returns null if another thread already removed the key, in which case
                // nothing is marked or logged.
                ProcessQueue pq = this.processQueueTable.remove(mq);
                if (pq != null) {
                    pq.setDropped(true);
                    log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}",
                            consumerGroup, mq);
                }
            }
        }
    }


    /**
     * 更新 processQueueTable
     */
    private boolean updateProcessQueueTableInRebalance(String topicOrQueue, boolean isOrder, String consumerId,
                                                       Set<TopicBrokerInfo> mqSet) {
        boolean changed = false;
        // First pass: only entries of this topic are considered; those missing from the fresh set
        // are dropped and removed through the iterator, which the concurrent map allows while
        // iterating.
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            TopicBrokerInfo mq = next.getKey();
            ProcessQueue pq = next.getValue();
            String oldTopicOrQueue = JMSClientInstance.getTopicOrQueue(mq);
            if (oldTopicOrQueue.equals(topicOrQueue)) {
                if (!mqSet.contains(mq)) {
                    pq.setDropped(true);
                    it.remove();
                    changed = true;
                    log.info("updateProcessQueueTableInRebalance, {}, remove unnecessary mq, {}", consumerId, mq);
                }
            }
        }

        List<PullRequest> pullRequestList = new ArrayList<PullRequest>();
        for (TopicBrokerInfo mq : mqSet) {
            if (!this.processQueueTable.containsKey(mq)) {
                // The offset is computed before the insert, and putIfAbsent makes a concurrent
                // insert of the same queue win only once, so a queue never gets two pull requests.
                long nextOffset = this.computePullFromWhere(mq);
                ProcessQueue pq = new ProcessQueue();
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
        // Called even with an empty list; the subclass decides what dispatching means.
        this.dispatchPullRequest(pullRequestList);
        return changed;
    }

    public abstract void dispatchPullRequest(final List<PullRequest> pullRequestList);

    /**
     * 获取pull开始获取消息的队列，不同的消费模型计算不一样
     */
    public abstract long computePullFromWhere(TopicBrokerInfo messageQueue);

    public ConcurrentMap<TopicBrokerInfo, ProcessQueue> getProcessQueueTable() {
        return processQueueTable;
    }

    public JMSClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public void setmQClientFactory(JMSClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }


    public JMSConsumerInner getConsumerInner() {
        return consumerInner;
    }

    public void setConsumerInner(JMSConsumerPushInner consumerInner) {
        this.consumerInner = consumerInner;
    }

    /**
     * consumer shut down 清空 processQueueTable
     */
    public void destroy() {
        // Every process queue is marked dropped before the table is cleared, so consume requests
        // still holding one will see it and stop.
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            next.getValue().setDropped(true);
        }
        this.processQueueTable.clear();
    }
}
