/*
 * Runs listener callbacks for pulled request batches on a thread pool. Each PullRequestResult
 * handed to submitConsumeRequest is wrapped in a ConsumeRequest and executed on consumeExecutor,
 * which is sized from the consumer's minimum and maximum thread counts. A submission the pool
 * rejects is tried once more after 3 seconds on a single-thread scheduler. shutdown stops both
 * executors without waiting.
 */
package com.daldario.client.request;

import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.factory.ThreadFactoryImpl;
import com.daldario.client.remoting.common.RemotingHelper;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.inner.RequestConsumer;
import com.daldario.client.request.listener.MessageListenerImpl;
import com.daldario.client.request.listener.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * JMSServer回复消息服务
 */
public class PullRequestMessageService
{

    private static Logger log = LoggerFactory.getLogger(PullRequestMessageService.class);

    private final RequestConsumer requestConsumer;
    private final MessageListenerImpl messageListener;
    private final ThreadPoolExecutor consumeExecutor;
    private final BlockingQueue<Runnable> consumeRequestQueue;
    //调度线程池
    private final ScheduledExecutorService scheduledExecutorService;
    public PullRequestMessageService(final RequestConsumer requestConsumer,
        final MessageListenerImpl messageListener) {

        this.requestConsumer = requestConsumer;
        this.messageListener = messageListener;

        this.consumeRequestQueue = new LinkedBlockingQueue<Runnable>();

        // ThreadPoolExecutor throws IllegalArgumentException if the maximum is below the minimum
        // or is zero. Because the queue is unbounded, the pool never grows past the minimum count,
        // and the 60000 ms keep-alive affects only threads above it.
        this.consumeExecutor = new ThreadPoolExecutor(

            this.requestConsumer.getConsumeThreadMin(),
            this.requestConsumer.getConsumeThreadMax(), 1000 * 60, TimeUnit.MILLISECONDS,
            this.consumeRequestQueue, new ThreadFactoryImpl("RequestConsumeMessageThread_"));

        this.scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("RequestConsumeMessageScheduledThread_"));
    }
    //提交消息请求消费任务
    public void submitConsumeRequest(final PullRequestResult pullResult)
    {
        ConsumeRequest consumeRequest = new ConsumeRequest(pullResult);
        try
        {
            // With an unbounded queue, rejection happens once the executor has been shut down.
            this.consumeExecutor.submit(consumeRequest);
        }
        catch (RejectedExecutionException e)
        {
        	//延迟提交消费请求任务
            this.submitConsumeRequestLater(consumeRequest);
        }
    }
    //延迟提交消息请求消费任务
    private void submitConsumeRequestLater(final ConsumeRequest consumeRequest)
    {
    	//延迟3秒提交消费任务
        this.scheduledExecutorService.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // This retry is not caught, so a second rejection ends that scheduled task and the
                // batch is not submitted again.
                PullRequestMessageService.this.consumeExecutor.submit(consumeRequest);
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }
    
    //消费消息的请求任务
    class ConsumeRequest implements Runnable
    {
        private final PullRequestResult pullResult;

        public ConsumeRequest(final PullRequestResult pullResult) {
            this.pullResult = pullResult;
        }

        @Override
        public void run()
        {
            MessageListenerImpl listener = PullRequestMessageService.this.messageListener;
            ConsumeConcurrentlyStatus status = null;
            // The context carries the configured broker info from the consumer, not a cluster
            // lookup.
            RequestContext context = new RequestContext(PullRequestMessageService.this.requestConsumer.getBrokerInfo());
            try
            {
                // Any Throwable from the listener, errors included, is logged with the batch and
                // broker, and the batch is dropped while the worker thread goes on.
                status = listener.getMessage(this.pullResult, context);
            }
            catch (Throwable e)
            {
                log
                    .warn(
                        "request consumeMessage exception: {} JMSServerId: {} Msgs: {} BrokerInfo: {}",
                        RemotingHelper.exceptionSimpleDesc(e),
                        PullRequestMessageService.this.requestConsumer.getConsumerId(), this.pullResult,
                        PullRequestMessageService.this.requestConsumer.getBrokerInfo());
            }
        }
    }
    public void shutdown()
    {
        // Both calls return at once: queued consume tasks still run, but new submissions are
        // rejected.
        this.consumeExecutor.shutdown();
        this.scheduledExecutorService.shutdown();
    }
}
