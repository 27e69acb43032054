/*
 * Turns the base class's asynchronous pull path into a poll-style consumer, taking every setting
 * from a wrapped TLQHighLevelConsumer and passing itself as the pull consumer. poll returns a
 * completed result if one is queued and otherwise calls sendPull until its deadline. sendPull
 * refills a queue of pending broker infos from route lookups, sends at most one request per broker
 * id at a time and caps each round at the smaller of 16 and the route count. Callbacks advance
 * each queue's next offset and put FOUND results into completedPulls, while assign limits pulls to
 * chosen queues and seek sets a queue's next offset.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class TLQHighLevelConsumerImpl extends TLQHighLevelConsumerAbstract
    implements TLQConsumerPullInner{
    private final static Logger log = LoggerFactory.getLogger(
        TLQHighLevelConsumerImpl.class);
    private final transient TLQHighLevelConsumer tlqHighLevelConsumer;
    /**
     * 订阅类型
     * <li>NONE</li>
     * <li>SUBSCRIBE: 拉取订阅主题的所有队列</li>
     * <li>ASSIGN: 只拉取手动指定的队列</li>
     */
    private enum SubscriptionType {
        NONE, SUBSCRIBE, ASSIGN
    }

    /**
     * SUBSCRIBE by default; only assign changes it, and nothing here sets it back.
     */
    private SubscriptionType subscriptionType = SubscriptionType.SUBSCRIBE;

    /**
     * 拉取请求的broker的下一个拉取位置
     */
    private final Map<TopicBrokerInfo,Long> nextPullOffset = new ConcurrentHashMap<>();
    /**
     * 已完成的数据拉取
     */
    private final BlockingQueue<PullResult> completedPulls = new LinkedBlockingQueue<>();
    /**
     * 待发起数据拉取请求的broker队列
     */
    private final BlockingQueue<TopicBrokerInfo> unSentRequestBroker = new LinkedBlockingQueue<>();
    /**
     * 正在请求中的brokerId，不对其重复发起数据拉取请求
     */
    private final Set<Long> sendingBroker = ConcurrentHashMap.newKeySet();
    /**
     * Plain HashSet, written by assign under the object lock and read by the refill step, which
     * poll reaches while holding the same lock.
     */
    private final Set<TopicBrokerInfo> assignedMessageQueue = new HashSet<>();
    /**
     * 此值影响数据拉取的饱和度，饱和度越高拉取数据的吞吐率越高，但是占用的系统资源也越高。
     */
    private final int MAX_REQUEST_BROKER_NUM = 16;

    /**
     * Only stores the wrapped consumer; subscribe and start must still be called before poll.
     */
    public TLQHighLevelConsumerImpl(TLQHighLevelConsumer tlqHighLevelConsumer){
        this.tlqHighLevelConsumer = tlqHighLevelConsumer;
    }

    /**
     * Replaces the whole previous assignment and switches to ASSIGN; queues already waiting in
     * unSentRequestBroker are still sent, and the filter applies from the next refill.
     */
    public synchronized void assign(Collection<TopicBrokerInfo> messageQueues) {
        if (messageQueues == null || messageQueues.isEmpty()){
            throw new IllegalArgumentException("Message queues can not be null or empty.");
        }
        this.subscriptionType = SubscriptionType.ASSIGN;
        this.assignedMessageQueue.clear();
        this.assignedMessageQueue.addAll(messageQueues);
    }
    /**
     * Used for that queue's next request, but only with the PullOffset pull type, since
     * getConsumerOffset replaces it for other types; a later FOUND result for the queue overwrites
     * it.
     */
    public synchronized void seek(TopicBrokerInfo messageQueue, long offset){
        nextPullOffset.put(messageQueue,offset);
    }

    /**
     * Looks up routes through the base class, so it throws unless the consumer is RUNNING with a
     * subscription.
     */
    public Set<TopicBrokerInfo> getMessageQueue() throws TLQClientException {
        return fetchSubscribeMessageQueues(subscriptionInner,tlqHighLevelConsumer.getDomain(),
            tlqHighLevelConsumer.getModeType(),tlqHighLevelConsumer.getPutGet(),tlqHighLevelConsumer.
                getConsumerId(),tlqHighLevelConsumer.getConsumerGroup(),tlqHighLevelConsumer.getSubscribeType());
    }

    /**
     * Synchronized, so a poll blocks assign, seek and other polls for up to timeoutMs; each call
     * returns at most one result. A timeout of zero or less skips the loop and returns a
     * NO_NEW_MSG result at once.
     */
    public synchronized PullResult poll(long timeoutMs) throws TLQClientException {
        long endTime = System.currentTimeMillis()+timeoutMs;

        while (endTime - System.currentTimeMillis() > 0){
            PullResult pullResult = completedPulls.poll();
            if (pullResult != null){
                return pullResult;
            }
            // Passes the remaining time, so requests sent near the deadline get shorter timeouts.
            sendPull(endTime - System.currentTimeMillis());

        }
        return new PullResult(PullStatus.NO_NEW_MSG);
    }

    private void sendPull(long timeoutMs) throws TLQClientException {
        long endTime = System.currentTimeMillis() + timeoutMs;
        maybeUpdateUnSentRequestBroker();
        Set<TopicBrokerInfo> messageQueue = getMessageQueue();
        // Cap per round: 0 with no routes, otherwise the smaller of 16 and the route count. With 3
        // routes at most 3 entries are taken; with 40, at most 16.
        int maxRequestBrokerNum = MAX_REQUEST_BROKER_NUM;
        if (CollectionUtils.isEmpty(messageQueue)){
            maxRequestBrokerNum = 0;
        }else if (messageQueue.size() < MAX_REQUEST_BROKER_NUM){
            maxRequestBrokerNum = messageQueue.size();
        }
        Set<TopicBrokerInfo> topicBrokerInfos = new HashSet<>();
        for (int i = 0; i < maxRequestBrokerNum; i ++){
            // An entry whose broker id already has a request in flight is still taken off the
            // queue and skipped for this round; it comes back only when the queue is refilled.
            TopicBrokerInfo topicBrokerInfo = unSentRequestBroker.poll();
            if (topicBrokerInfo == null){
                break;
            }
            if (!sendingBroker.contains(topicBrokerInfo.getBrokerId())){
                topicBrokerInfos.add(topicBrokerInfo);
            }
        }
        if (topicBrokerInfos.isEmpty()){
            return;
        }
        for (TopicBrokerInfo topicBrokerInfo : topicBrokerInfos) {
            sendingBroker.add(topicBrokerInfo.getBrokerId());
            // Defaults to 0 when neither seek nor a FOUND result has set an offset for this queue.
            Long offset = nextPullOffset.get(topicBrokerInfo);
            offset = offset == null?0:offset;

            try {
                pullMessageASync(tlqHighLevelConsumer.getPullType(), offset, topicBrokerInfo,
                    this,tlqHighLevelConsumer.getPullBatchNum(), new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            if (pullResult.getPullStatus() == PullStatus.FOUND){
                                // The next offset is one past the highest offset returned: a
                                // result whose max is 41 makes the next request ask for 42.
                                nextPullOffset.put(topicBrokerInfo,pullResult.getMaxConsumeQueueOffset()+1);
                                completedPulls.offer(pullResult);
                            }
                            // The broker id is released on every outcome, whether success, error
                            // or a failed send, so a later round can request from it again.
                            sendingBroker.remove(topicBrokerInfo.getBrokerId());
                        }

                        @Override
                        public void onException(Throwable e) {
                            sendingBroker.remove(topicBrokerInfo.getBrokerId());
                        }
                    },endTime-System.currentTimeMillis());
            } catch (Exception e) {
                sendingBroker.remove(topicBrokerInfo.getBrokerId());
                log.error("pullMessageASync({}, {}, {}) have error",tlqHighLevelConsumer.
                    getPullType(),offset,topicBrokerInfo,e);
            }
        }




    }

    /**
     * Refills only when the queue is empty, so a round finishes the current list before a new
     * route lookup; in ASSIGN mode only assigned queues are added, otherwise every route is.
     */
    private void maybeUpdateUnSentRequestBroker()throws TLQClientException {
        if (unSentRequestBroker.size() == 0){
            Set<TopicBrokerInfo> brokerInfos = getMessageQueue();
            brokerInfos.forEach(topicBrokerInfo -> {
                if (subscriptionType == SubscriptionType.ASSIGN){
                    if (assignedMessageQueue.contains(topicBrokerInfo)){
                        unSentRequestBroker.offer(topicBrokerInfo);
                    }
                }else{
                    unSentRequestBroker.offer(topicBrokerInfo);
                }
            });
        }

    }

    public void shutdown (){
        shutdown(this);
    }
    /**
     * Starts with the client config of the wrapped consumer and passes this object as the pull
     * consumer.
     */
    public void start() throws TLQClientException {
        start(getDefaultLiteConsumer().getClientConfig(), this);
    }

    public TLQHighLevelConsumer getDefaultLiteConsumer() {
        return tlqHighLevelConsumer;
    }

    /**
     * This getter and the ones below read straight from the wrapped consumer, so any change there
     * shows up in later pulls.
     */
    public String getConsumerGroupName() {
        return tlqHighLevelConsumer.getConsumerGroup();
    }
    public int getPutGet() {
        return tlqHighLevelConsumer.getPutGet();
    }
    public String getConsumerId() {
        return tlqHighLevelConsumer.getConsumerId();
    }

    public ModeType getModeType() {
        return tlqHighLevelConsumer.getModeType();
    }
    public String getDomain() {
        return tlqHighLevelConsumer.getDomain();
    }
    public int getRecvBufSize() {
        return tlqHighLevelConsumer.getRecvBufSize();
    }
    public SubscribeType getSubscribeType() {
        return tlqHighLevelConsumer.getSubscribeType();
    }

    public ProtocolType getProtocolType() {
        return tlqHighLevelConsumer.getProtocolType();
    }

    public ClientRegisterType getClientRegisterType() {
        return tlqHighLevelConsumer.getClientRegisterType();
    }
    public boolean autoCommit() {
        return tlqHighLevelConsumer.getAutoCommit();
    }
}
