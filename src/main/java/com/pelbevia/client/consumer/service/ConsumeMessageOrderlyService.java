/*
 * Runs an orderly consumer's message listener on a thread pool while keeping each queue's messages
 * in sequence. submitConsumeRequest wraps a pulled batch in a ConsumeRequest and hands it to the
 * pool. The request locks its queue, repeatedly takes a batch from the ProcessQueue, calls the
 * listener under the queue's consume lock, and passes the status to processConsumeResult. On
 * success the pull result goes back to the consumer. On RECONSUME_LATER the messages are put back,
 * their retry counts are raised, and the single-threaded scheduler resubmits the request after a
 * clamped delay, which ends the current loop. A dropped ProcessQueue stops consumption at any of
 * three checks.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.MessageQueueLock;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.ThreadFactoryImpl;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.RemotingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConsumeMessageOrderlyService implements ConsumeMessageService {

    private static Logger log = LoggerFactory.getLogger(ConsumeMessageOrderlyService.class);

    private final TLQConsumerPushInner consumerInner;
    private final MessageListenerOrderly messageListener;
    // 消息请求缓存队列
    private final BlockingQueue<Runnable> consumeRequestQueue;
    /**
     * Threads beyond the core size start only when the work queue is full. The unbounded
     * LinkedBlockingQueue never fills, so the pool runs at ConsumeThreadMin threads and the 60 000
     * ms keep-alive has no effect.
     */
    private final ThreadPoolExecutor consumeExecutor;
    private final String consumerGroup;
    /**
     * Shared by every ConsumeRequest of this service; requests that get the same lock object for
     * their queue run one after another.
     */
    private final MessageQueueLock messageQueueLock = new MessageQueueLock();
    /**
     * Its only tasks resubmit requests to consumeExecutor, so one thread is enough.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    private volatile boolean stopped = false;

    public ConsumeMessageOrderlyService(TLQConsumerPushInner consumerInner,
                                        MessageListenerOrderly messageListener) {
        this.consumerInner = consumerInner;
        this.messageListener = messageListener;

        // Read once at construction and used only in log messages.
        this.consumerGroup = this.consumerInner.getConsumerGroupName();
        // 初始化缓存队列
        this.consumeRequestQueue = new LinkedBlockingQueue<Runnable>();

        /**
         * 创建消费线程池
         * 核心线程数量：ConsumeThreadMin
         * 最大线程数：ConsumeThreadMax
         */
        this.consumeExecutor = new ThreadPoolExecutor(
                this.consumerInner.getConsumeThreadMin(),
                this.consumerInner.getConsumeThreadMax(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                this.consumeRequestQueue,
                new ThreadFactoryImpl("ConsumeMessageThread_"));

        // 调度线程池，用于延迟重新提交消费请求
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl(
                "ConsumeMessageScheduledThread_"));
    }

    @Override
    public void shutdown() {
        this.stopped = true;
        // shutdown() on both executors refuses new tasks but neither waits for nor interrupts
        // running ones.
        this.scheduledExecutorService.shutdown();
        this.consumeExecutor.shutdown();
    }

    /**
     * 提交顺序消费请求
     */
    @Override
    public void submitConsumeRequest(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final TopicBrokerInfo messageQueue,
            final boolean dispathToConsume,
            final PullResult pullResult,
            final TLQClientInstance mQClientFactory) {

        // When dispathToConsume is false the call does nothing.
        if (dispathToConsume) {
            // The request reads msgs only for its size, which becomes the batch size of each
            // takeMessags call; the messages consumed come from processQueue.
            ConsumeRequest consumeRequest = new ConsumeRequest(msgs, processQueue, messageQueue, pullResult, mQClientFactory);
            this.consumeExecutor.submit(consumeRequest);
        }
    }

    private void submitConsumeRequestLater(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final TopicBrokerInfo messageQueue,
            final long suspendTimeMillis,
            final PullResult pullResult,
            final TLQClientInstance mQClientFactory
    ) {
        long timeMillis = suspendTimeMillis;
        // -1 means use the consumer's configured suspend time instead of a per-call value.
        if (timeMillis == -1) {
            timeMillis = this.consumerInner.getSuspendCurrentQueueTimeMillis();
        }

        // Clamps the delay to 10..30000 ms: 5 becomes 10, 45000 becomes 30000, and 1000 stays
        // 1000.
        if (timeMillis < 10) {
            timeMillis = 10;
        } else if (timeMillis > 30000) {
            timeMillis = 30000;
        }

        this.scheduledExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                // Passes true for dispathToConsume so the delayed request is always queued.
                ConsumeMessageOrderlyService.this.submitConsumeRequest(msgs, processQueue, messageQueue, true, pullResult, mQClientFactory);
            }
        }, timeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns whether the loop in ConsumeRequest.run should take another batch. Any status other
     * than the two handled cases leaves the result true.
     */
    public boolean processConsumeResult(
        final List<MessageExt> msgs,
        final ConsumeOrderlyStatus status,
        final ConsumeOrderlyContext context,
        final TopicBrokerInfo messageQueue,
        final ConsumeRequest consumeRequest,
        final PullResult pullResult,
        final TLQClientInstance mQClientFactory) {
        boolean continueConsume=true;
        switch (status) {
            case CONSUME_SUCCESS:
                // 消费成功，处理拉取结果
                this.consumerInner.processPullResult(pullResult, messageQueue);
                break;
            case RECONSUME_LATER:
                // If every message has already reached the retry limit, checkReconsumeTimes
                // returns false. Nothing is put back, and the loop goes on to the next batch.
                if (checkReconsumeTimes(msgs)) {
                    consumeRequest.getProcessQueue().makeMessageToCosumeAgain(msgs);
                    this.submitConsumeRequestLater(msgs, consumeRequest.processQueue, consumeRequest.messageQueue, context.getSuspendCurrentQueueTimeMillis(), pullResult, mQClientFactory);
                    // Ends the current run; the scheduled request takes up this queue again later.
                    continueConsume = false;
                }
                break;
            default:
                break;
        }
        return continueConsume;
    }

    /**
     * -1 maps to Integer.MAX_VALUE, so retry counts in practice never reach the limit.
     */
    private int getMaxReconsumeTimes() {
        // default reconsume times: Integer.MAX_VALUE
        if (this.consumerInner.getMaxReconsumeTimes() == -1) {
            return Integer.MAX_VALUE;
        } else {
            return this.consumerInner.getMaxReconsumeTimes();
        }
    }

    /**
     * 校验消息是否超过了重试次数
     */
    private boolean checkReconsumeTimes(List<MessageExt> msgs) {
        // A null or empty list returns false.
        boolean suspend = false;
        if (msgs != null && !msgs.isEmpty()) {
            for (MessageExt msg : msgs) {
                // Example with a limit of 3: counts [3, 1] skip the first message, raise the
                // second to 2 and return true. Counts [3, 3] change nothing and return false.
                if (msg.getReconsumeTimes() >= getMaxReconsumeTimes()) {
                    // 超过重试次数
                    continue;
                }

                suspend = true;
                // Raised before the messages are consumed again, so the stored count already
                // includes the pending retry.
                msg.setReconsumeTimes(msg.getReconsumeTimes() + 1);
            }
        }
        return suspend;
    }

    /**
     * 顺序消息消费请求对象
     */
    class ConsumeRequest implements Runnable {
        // 待消费消息
        private final List<MessageExt> msgs;
        // 消息队列快照
        private final ProcessQueue processQueue;
        // 具体消息队列
        private final TopicBrokerInfo messageQueue;
        private final PullResult pullResult;
        private final TLQClientInstance mQClientFactory;

        /**
         * One unit of work for a queue. pullResult is reused on every turn as the object handed to
         * the listener.
         */
        public ConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo messageQueue, PullResult pullResult, TLQClientInstance mQClientFactory) {
            this.msgs = msgs;
            this.processQueue = processQueue;
            this.messageQueue = messageQueue;
            this.pullResult = pullResult;
            this.mQClientFactory = mQClientFactory;
        }

        public ProcessQueue getProcessQueue() {
            return processQueue;
        }

        public TopicBrokerInfo getMessageQueue() {
            return messageQueue;
        }

        /**
         * The first drop check avoids waiting on the queue lock for a queue that is already
         * dropped.
         */
        @Override
        public void run() {
            // 有线程调用过丢弃操作
            if (this.processQueue.isDropped()) {
                // 无法消费
                log.warn("run, the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                return;
            }

            // 从消息队列的获取锁对象
            final Object objLock = messageQueueLock.fetchLockObject(this.messageQueue);
            // 只允许一个线程获取锁进行消息消费，保证顺序性
            synchronized (objLock) {
                // Loops while batches come back non-empty and processConsumeResult returns true.
                boolean continueConsume = true;
                while (continueConsume) {
                    // 队列被抛弃，不进行消费
                    if (this.processQueue.isDropped()) {
                        log.warn("the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                        break;
                    }

                    // 从队列中获取消息
                    List<MessageExt> msgs = this.processQueue.takeMessags(this.msgs.size());

                    // An empty take ends the loop and releases the queue lock.
                    if (!msgs.isEmpty()) {
                        // 消息消费上下文，主要标记消息消费的队列
                        final ConsumeOrderlyContext context = new ConsumeOrderlyContext(this.messageQueue);

                        // Stays null if the listener throws; a null status is turned into
                        // RECONSUME_LATER below.
                        ConsumeOrderlyStatus status = null;

                        try {
                            // 获取消费锁，只能有一个线程从队列中获取顺序消息消费
                            this.processQueue.getLockConsume().lock();
                            // The queue may have been dropped after the batch was taken, so it is
                            // checked again under the consume lock.
                            if (this.processQueue.isDropped()) {
                                log.warn("consumeMessage, the message queue not be able to consume, because it's dropped. {}",
                                        this.messageQueue);
                                // Returning inside try still runs finally, so the consume lock is
                                // released and the synchronized block exits. The taken batch is
                                // not passed to processConsumeResult.
                                return;
                            }

                            // 消息消费，调用用户监听
                            // The listener gets the messages taken on this turn, not those of the
                            // pull that started the request.
                            this.pullResult.setMsgFoundList(msgs);
                            status = messageListener.consumeMessage(this.pullResult,
                                    context);
                        } catch (Throwable e) {
                            // Catches Throwable, Errors included, so a failing listener leaves
                            // status null instead of ending the pool thread.
                            log.warn("consumeMessage exception: {} Group: {} Msgs: {} MQ: {}",
                                    RemotingHelper.exceptionSimpleDesc(e),
                                    ConsumeMessageOrderlyService.this.consumerGroup,
                                    msgs,
                                    messageQueue);
                        } finally {
                            // Runs on every path through try, including the early return and any
                            // exception.
                            this.processQueue.getLockConsume().unlock();
                        }

                        // 未返回消费结果时稍后重新消费
                        if (null == status) {
                            log.warn("consumeMessage Orderly return not OK, Group: {} Msgs: {} MQ: {}",
                                    ConsumeMessageOrderlyService.this.consumerGroup,
                                    msgs,
                                    messageQueue);
                            // A listener failure is therefore retried like an explicit
                            // RECONSUME_LATER, subject to the retry limit.
                            status = ConsumeOrderlyStatus.RECONSUME_LATER;
                        }

                        // 处理消费情况，消费成功，允许提交continueConsume为true
                        continueConsume = ConsumeMessageOrderlyService.this.processConsumeResult(msgs, status, context, this.messageQueue, this, this.pullResult, mQClientFactory);
                    } else {
                        continueConsume = false;
                    }
                }
            }
        }
    }
}
