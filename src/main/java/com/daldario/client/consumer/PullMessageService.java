/*
 * Runs one worker thread that blocks on a queue of pull requests and passes each request to the
 * push consumer that the client factory returns for the request's consumer id. A request whose id
 * maps to anything else, or to nothing, is dropped with a warning. Delayed pulls go through a
 * separate single scheduler thread, which after the delay only puts the request back on the queue,
 * so the pull itself still runs on the worker thread. start must be called for the worker to run,
 * and shutdown sets the stop flag that both paths check.
 */
package com.daldario.client.consumer;

import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.ThreadFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 拉取消息服务: one thread that takes the pull requests of a push consumer in turn and hands each
 * to the consumer registered under the request's consumer id; requests and tasks for later go
 * through a scheduler thread.
 */
public class PullMessageService implements Runnable {
    private static Logger log = LoggerFactory.getLogger(PullMessageService.class);

    private final JMSClientInstance mQClientFactory;
    private final LinkedBlockingQueue<PullRequest> pullRequestQueue = new LinkedBlockingQueue<PullRequest>();
    /**
     * Scheduler for delayed work; shutdown calls shutdownNow, so tasks still waiting out their
     * delay are discarded.
     */
    private final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("PullMessageServiceScheduledThread_"));
    private final Thread thread = new ThreadFactoryImpl("PullMessageService_").newThread(this);
    /**
     * Volatile so the worker thread sees a shutdown made from another thread at its next loop
     * check.
     */
    private volatile boolean stopped = false;

    public PullMessageService(JMSClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }

    public void start() {
        this.thread.start();
    }

    /**
     * 停止拉取; with interrupt the thread is woken from its wait at once.
     */
    public void shutdown(boolean interrupt) {
        this.stopped = true;
        this.scheduledExecutorService.shutdownNow();
        // Without the interrupt the worker stays blocked in take until another request arrives,
        // handles that one request and only then sees the stop flag.
        if (interrupt) {
            this.thread.interrupt();
        }
    }

    public void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
        this.executeTaskLater(new Runnable() {
            @Override
            public void run() {
                PullMessageService.this.executePullRequestImmediately(pullRequest);
            }
        }, timeDelay);
    }

    public void executePullRequestImmediately(final PullRequest pullRequest) {
        this.pullRequestQueue.add(pullRequest);
    }

    public void executeTaskLater(final Runnable r, final long timeDelay) {
        // Once stopped, delayed tasks and delayed pulls are not scheduled at all.
        if (!this.stopped) {
            this.scheduledExecutorService.schedule(r, timeDelay, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        log.info("{} service started", this.thread.getName());
        while (!this.stopped) {
            try {
                // Blocks until a request arrives; an interrupt ends in the InterruptedException
                // branch, after which the loop checks the stop flag again.
                PullRequest pullRequest = this.pullRequestQueue.take();
                JMSConsumerInner consumer = this.mQClientFactory.selectConsumer(pullRequest.getConsumerId());
                // instanceof is false for null, so an unknown consumer id also ends in the drop
                // branch.
                if (consumer instanceof JMSConsumerPushInner) {
                    ((JMSConsumerPushInner) consumer).pullMessage(pullRequest);
                } else {
                    log.warn("No matched consumer for the PullRequest {}, drop it", pullRequest);
                }
            } catch (InterruptedException e) {
                log.debug("{} interrupted", this.thread.getName());
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on, so one bad request does not
                // end the thread.
                log.error("Pull Message Service Run Method exception", e);
            }
        }
        log.info("{} service end", this.thread.getName());
    }
}
