/*
 * Runs a push consumer's listener on pulled batches in a thread pool, with no ordering between
 * batches. Each submitted batch becomes a ConsumeRequest that skips dropped process queues, calls
 * the listener with the whole pull result, and treats an exception or a null return as
 * reconsume-later. The result handler then removes the batch from its process queue on success or,
 * via a single scheduler thread, resubmits the same request after 5 seconds. There is no retry
 * count here, so a batch keeps coming back until the listener reports success or its process queue
 * is dropped.
 */
package com.daldario.client.consumer.service;

import com.daldario.client.consumer.ConsumeMessageService;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.ProcessQueue;
import com.daldario.client.consumer.listener.ConsumeConcurrentlyContext;
import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.consumer.listener.MessageListenerConcurrently;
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
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConsumeMessageConcurrentlyService implements ConsumeMessageService {

    private static Logger log = LoggerFactory.getLogger(ConsumeMessageConcurrentlyService.class);

    private final JMSConsumerPushInner consumerInner;
    private final MessageListenerConcurrently messageListener;
    /**
     * Unbounded, so with the standard ThreadPoolExecutor rules tasks wait in this queue rather
     * than starting threads beyond the core size.
     */
    private final BlockingQueue<Runnable> consumeRequestQueue;
    private final ThreadPoolExecutor consumeExecutor;
    private final String consumerGroup;

    private final ScheduledExecutorService scheduledExecutorService;

    public ConsumeMessageConcurrentlyService(JMSConsumerPushInner consumerInner,
                                             MessageListenerConcurrently messageListener) {
        this.consumerInner = consumerInner;
        this.messageListener = messageListener;

        this.consumerGroup = consumerInner.getConsumerGroupName();
        this.consumeRequestQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes come from the consumer settings and idle threads above the core
        // size end after 60000 ms; CallerRunsPolicy runs a rejected task on the submitting thread
        // instead of throwing.
        this.consumeExecutor =
                new ThreadPoolExecutor(
                        this.consumerInner.getConsumeThreadMin(),
                        this.consumerInner.getConsumeThreadMax(),
                        1000 * 60,
                        TimeUnit.MILLISECONDS,
                        this.consumeRequestQueue,
                        new ThreadFactoryImpl("ConsumeMessageThread_"),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        // A single thread serves every delayed resubmission, so delayed retries fire one at a
        // time.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("ConsumeMessageScheduledThread_"));
    }

    /**
     * 关闭消息线程池与任务线程池
     */
    public void shutdown() {
        // Both are shut down without waiting, so queued tasks still run but new or delayed
        // submissions after this point are not accepted.
        this.scheduledExecutorService.shutdown();
        this.consumeExecutor.shutdown();
    }

    /**
     * 提交消费请求
     *
     * @param msgs             需要消费的消息列表
     * @param processQueue     消息处理队列
     * @param messageQueue     消息所属队列
     * @param dispatchToConsume 分发消费
     * @param pullResult        PullResult
     */
    @Override
    public void submitConsumeRequest(final List<MessageExt> msgs,
                                     final ProcessQueue processQueue,
                                     final TopicBrokerInfo messageQueue,
                                     final boolean dispatchToConsume,
                                     final PullResult pullResult,
                                     final JMSClientInstance mQClientFactory) {
        // dispatchToConsume is ignored here: every call creates and submits a request, unlike the
        // orderly service.
        ConsumeRequest consumeRequest = new ConsumeRequest(msgs, processQueue, messageQueue, pullResult,mQClientFactory);
        try {
            this.consumeExecutor.submit(consumeRequest);
        } catch (RejectedExecutionException e) {
            this.submitConsumeRequestLater(consumeRequest);
        }
    }


    /**
     * 根据消息的消费结果处理消息
     *
     * @param status           执行消费消息返回的结果
     * @param context          消息上下文
     * @param consumeRequest   消费请求
     */
    public void processConsumeResult(
            final ConsumeConcurrentlyStatus status,
            final ConsumeConcurrentlyContext context,
            final ConsumeRequest consumeRequest, final PullResult pullResult, final JMSClientInstance mQClientFactory) {
        // Success removes the batch from the process queue; reconsume-later keeps it there and
        // resubmits the same request after 5 seconds.
        switch (status) {
            case CONSUME_SUCCESS:
                consumeRequest.getProcessQueue().removeMessage(consumeRequest.getMsgs());
                break;
            case RECONSUME_LATER:
                this.submitConsumeRequestLater(consumeRequest);
                break;
            default:
                break;
        }
    }


    private void submitConsumeRequestLater(final List<MessageExt> msgs, final ProcessQueue processQueue, final TopicBrokerInfo messageQueue,
                                           final boolean dispatchToConsume, final PullResult pullResult, final JMSClientInstance mQClientFactory) {
        // The delayed task goes back through submitConsumeRequest, so the batch is wrapped in a
        // new request when it fires.
        this.scheduledExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                ConsumeMessageConcurrentlyService.this.submitConsumeRequest(msgs, processQueue, messageQueue, dispatchToConsume,pullResult,mQClientFactory);
            }
        }, 5000, TimeUnit.MILLISECONDS);
    }

    private void submitConsumeRequestLater(final ConsumeRequest consumeRequest) {

        // The same request object is resubmitted, so its messages, pull result and process queue
        // are reused and its dropped check runs again on the next attempt.
        this.scheduledExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                ConsumeMessageConcurrentlyService.this.consumeExecutor.submit(consumeRequest);
            }
        }, 5000, TimeUnit.MILLISECONDS);
    }


    /**
     * 消费请求封装
     */
    class ConsumeRequest implements Runnable {
        /**
         * Fields are fixed at construction; a request is rerun as is on each retry.
         */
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

        public List<MessageExt> getMsgs() {
            return msgs;
        }

        public ProcessQueue getProcessQueue() {
            return processQueue;
        }

        @Override
        public void run() {
            // A dropped queue returns without calling the listener or the result handler, so the
            // batch is neither removed nor retried.
            if (this.processQueue.isDropped()) {//获取处理队列是否已经失效
                log.info("the message queue not be able to consume, because it's dropped. group={} {}", ConsumeMessageConcurrentlyService.this.consumerGroup, this.messageQueue);
                return;
            }
            MessageListenerConcurrently listener = ConsumeMessageConcurrentlyService.this.messageListener;
            ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(messageQueue);
            ConsumeConcurrentlyStatus status = null;

            try {
                //尝试执行客户端定义好的执行方法
               status = listener.consumeMessage(this.pullResult, context);
            } catch (Throwable e) {
                // The exception is only logged; status stays null and the block below turns it
                // into a retry.
                log.warn("consumeMessage exception: {} Group: {} Msgs: {} MQ: {}",
                        RemotingHelper.exceptionSimpleDesc(e),
                        ConsumeMessageConcurrentlyService.this.consumerGroup,
                        msgs,
                        messageQueue);
            }
            if (null == status) {
                log.warn("consumeMessage return null, Group: {} Msgs: {} MQ: {}",
                        ConsumeMessageConcurrentlyService.this.consumerGroup,
                        msgs,
                        messageQueue);
                // Null, from an exception or from the listener, becomes RECONSUME_LATER, so the
                // batch is rescheduled after 5 seconds.
                status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
            ConsumeMessageConcurrentlyService.this.processConsumeResult(status, context, this, this.pullResult, mQClientFactory);
        }

        public TopicBrokerInfo getMessageQueue() {
            return messageQueue;
        }
    }

}
