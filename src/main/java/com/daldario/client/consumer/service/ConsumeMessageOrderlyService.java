/*
 * Runs a push consumer's listener so that each message queue is consumed by one thread at a time
 * and in order. A submitted ConsumeRequest takes the per-queue lock object, then loops: it takes
 * up to a batch of messages from the process queue, calls the listener under the process queue's
 * consume lock, and handles the result, until the queue is empty, dropped, or a retry is
 * scheduled. Success commits the taken messages; reconsume-later puts them back, bumps their retry
 * counts and resubmits after a clamped delay while any message is under the retry limit. The
 * scheduled thread and the consume pool share the same lock path, so retries never overlap a
 * running loop.
 */
package com.daldario.client.consumer.service;

import com.daldario.client.consumer.ConsumeMessageService;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.MessageQueueLock;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.ProcessQueue;
import com.daldario.client.consumer.listener.ConsumeOrderlyContext;
import com.daldario.client.consumer.listener.ConsumeOrderlyStatus;
import com.daldario.client.consumer.listener.MessageListenerOrderly;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.ThreadFactoryImpl;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.common.RemotingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 有序消息消费服务
 */
public class ConsumeMessageOrderlyService implements ConsumeMessageService {

    private static Logger log = LoggerFactory.getLogger(ConsumeMessageOrderlyService.class);

    private final JMSConsumerPushInner consumerInner;
    private final MessageListenerOrderly messageListener;
    private final BlockingQueue<Runnable> consumeRequestQueue;
    private final ThreadPoolExecutor consumeExecutor;
    private final String consumerGroup;

    /**
     * Hands out one lock object per message queue; requests for the same queue wait on it, while
     * different queues run in parallel.
     */
    private final MessageQueueLock messageQueueLock = new MessageQueueLock();

    /**
     * A single thread fires all delayed resubmissions.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Set by shutdown; volatile so the change is visible to pool threads.
     */
    private volatile boolean stopped = false;

    public ConsumeMessageOrderlyService(JMSConsumerPushInner consumerInner,
                                        MessageListenerOrderly messageListener) {
        this.consumerInner = consumerInner;
        this.messageListener = messageListener;

        this.consumerGroup = consumerInner.getConsumerGroupName();
        this.consumeRequestQueue = new LinkedBlockingQueue<Runnable>();

        // No rejection handler is given, so the executor's default applies; tasks queue in the
        // unbounded queue instead of starting threads beyond the core size.
        this.consumeExecutor =
                new ThreadPoolExecutor(
                        this.consumerInner.getConsumeThreadMin(),
                        this.consumerInner.getConsumeThreadMax(),
                        1000 * 60,
                        TimeUnit.MILLISECONDS,
                        this.consumeRequestQueue,
                        new ThreadFactoryImpl("ConsumeMessageThread_")
                );

        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("ConsumeMessageScheduledThread_"));
    }

    public void shutdown() {
        this.stopped = true;
        this.scheduledExecutorService.shutdown();
        this.consumeExecutor.shutdown();
    }


    @Override
    public void submitConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo messageQueue, boolean dispatchToConsume, PullResult pullResult, JMSClientInstance mQClientFactory) {
        // When false, no request is created; the messages remain in the process queue for a later
        // request to take, since each run drains the queue rather than only its own batch.
        if (dispatchToConsume) {
            ConsumeRequest consumeRequest = new ConsumeRequest(msgs, processQueue, messageQueue, pullResult, mQClientFactory);
            this.consumeExecutor.submit(consumeRequest);
        }
    }


    private void submitConsumeRequestLater(final List<MessageExt> msgs, final ProcessQueue processQueue, final TopicBrokerInfo messageQueue,
                                           final long suspendTimeMillis, final PullResult pullResult, final JMSClientInstance mQClientFactory) {
        long timeMillis = suspendTimeMillis;
        // -1 means the context did not set a delay and the consumer's setting is used. The result
        // is clamped to 10..30000 ms: 5 becomes 10, 60000 becomes 30000, 2000 stays 2000.
        if (timeMillis == -1) {
            timeMillis = this.consumerInner.getSuspendCurrentQueueTimeMillis();
        }

        if (timeMillis < 10) {
            timeMillis = 10;
        } else if (timeMillis > 30000) {
            timeMillis = 30000;
        }

        // The resubmission passes true for dispatchToConsume so it is always queued.
        this.scheduledExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                ConsumeMessageOrderlyService.this.submitConsumeRequest(msgs, processQueue, messageQueue, true, pullResult, mQClientFactory);
            }
        }, timeMillis, TimeUnit.MILLISECONDS);
    }


    /**
     * 处理消费结果
     */
    public boolean processConsumeResult(
            final List<MessageExt> msgs,
            final ConsumeOrderlyStatus status,
            final ConsumeOrderlyContext context,
            final ConsumeRequest consumeRequest,
            final PullResult pullResult,
            final JMSClientInstance mQClientFactory
    ) {
        boolean continueConsume = true;

        // Any other status leaves continueConsume true and changes nothing, so the loop simply
        // takes the next batch.
        switch (status) {
            case CONSUME_SUCCESS:
                consumeRequest.getProcessQueue().commit();
                break;

            case RECONSUME_LATER:
                // Only when some message is still under its retry limit are the messages put back
                // and a retry scheduled; if all have reached the limit, they are neither committed
                // nor put back and the loop moves on.
                if (checkReconsumeTimes(msgs)) {
                    consumeRequest.getProcessQueue().makeMessageToCosumeAgain(msgs);
                    this.submitConsumeRequestLater(
                            msgs,
                            consumeRequest.processQueue,
                            consumeRequest.messageQueue,
                            context.getSuspendCurrentQueueTimeMillis(),
                            pullResult,
                            mQClientFactory
                    );

                    // Stops the current loop so the retry, not this thread, consumes the returned
                    // messages after the delay.
                    continueConsume = false;
                }
                break;
            default:
                break;
        }

        return continueConsume;

    }

    /**
     * Example: a setting of 3 allows 3 retries per message; -1 means effectively no limit.
     */
    private int getMaxReconsumeTimes() {
        // default reconsume times: Integer.MAX_VALUE
        if (this.consumerInner.getMaxReconsumeTimes() == -1) {
            return Integer.MAX_VALUE;
        } else {
            return this.consumerInner.getMaxReconsumeTimes();
        }
    }

    private boolean checkReconsumeTimes(List<MessageExt> msgs) {
        // Each message still under the limit gets its count raised by one, and the result is true
        // if at least one was. Example with a limit of 3: counts [3, 1] become [3, 2] and it
        // returns true; [3, 3] stay and it returns false. Null or empty input returns false.
        boolean suspend = false;
        if (msgs != null && !msgs.isEmpty()) {
            for (MessageExt msg : msgs) {
                if (msg.getReconsumeTimes() < getMaxReconsumeTimes()) {
                    suspend = true;
                    msg.setReconsumeTimes(msg.getReconsumeTimes() + 1);
                }
            }
        }
        return suspend;
    }

    class ConsumeRequest implements Runnable {
        private final List<MessageExt> msgs;
        private final ProcessQueue processQueue;
        private final TopicBrokerInfo messageQueue;
        private final PullResult pullResult;
        private final JMSClientInstance mQClientFactory;

        public ConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo messageQueue, PullResult pullResult, JMSClientInstance mQClientFactory) {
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

        public void run() {
            if (this.processQueue.isDropped()) {
                log.warn("run, the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                return;
            }

            // Holding this monitor for the whole loop keeps two requests for the same queue,
            // including delayed retries, from consuming it at once.
            final Object objLock = messageQueueLock.fetchLockObject(this.messageQueue);//对同一消息队列进行顺序消费，取处理消息的锁对象
            synchronized (objLock) {
                long beginTime = System.currentTimeMillis();
                boolean continueConsume = true;
                // Each pass rechecks dropped so a rebalance or destroy stops the loop between
                // batches.
                while (continueConsume) {
                    if (this.processQueue.isDropped()) {
                        log.warn("the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                        break;
                    }

                    //从processQueue中获取待处理消息
                    List<MessageExt> msgs = processQueue.takeMessags(this.msgs.size());
                    // The batch size is the size of the list this request was created with; an
                    // empty take ends the loop and the request.
                    if (msgs.isEmpty()) {
                        continueConsume = false;
                    } else {
                        ConsumeOrderlyContext context = new ConsumeOrderlyContext(this.messageQueue);
                        ConsumeOrderlyStatus status = null;

                        long interval = System.currentTimeMillis() - beginTime;
                        try {
                            // The consume lock is held only around the listener call; the dropped
                            // check inside it catches a drop that happened while waiting, and the
                            // return still releases it in finally.
                            this.processQueue.getLockConsume().lock();
                            if (this.processQueue.isDropped()) {
                                log.warn("consumeMessage, the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                                return;
                            }

                            // The listener gets the messages taken on this turn, not those of the
                            // pull that started the request.
                            this.pullResult.setMsgFoundList(msgs);
                            status = messageListener.consumeMessage(this.pullResult, context);
                        } catch (Throwable e) {
                            log.warn("consumeMessage exception: {} Group: {} Msgs: {} MQ: {}",
                                    RemotingHelper.exceptionSimpleDesc(e),
                                    consumerGroup,
                                    msgs,
                                    messageQueue);
                        } finally {
                            this.processQueue.getLockConsume().unlock();
                        }


                        // An exception or a null return is treated as RECONSUME_LATER, so those
                        // messages go through the retry count check.
                        if (null == status) {
                            log.warn("consumeMessage Orderly return not OK, Group: {} Msgs: {} MQ: {}",
                                    consumerGroup,
                                    msgs,
                                    messageQueue);
                            status = ConsumeOrderlyStatus.RECONSUME_LATER;
                        }

                        // Loops again only if the result did not schedule a retry.
                        continueConsume = ConsumeMessageOrderlyService.this.processConsumeResult(msgs, status, context, this, this.pullResult, this.mQClientFactory);
                    }
                }
            }
        }
    }
}
