/*
 * Runs pull consumers against a local server started on a free port. Two consumers in different
 * groups pull from one queue, through the synchronous and the callback pull. Each of the two
 * messages reaches exactly one of them, once. A start that fails registration leaves the consumer
 * refusing pulls.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.pair.JMSPairProducer;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JMSPairPullConsumerTest {

    @Test
    void eachQueueMessageGoesToOneConsumerOnce() throws Exception {
        StandInServer server = new StandInServer(0).addQueue("dom1", "jobs").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSPairProducer producer = new JMSPairProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        JMSPairPullConsumer first = consumer(addr, "cg1");
        JMSPairPullConsumer second = consumer(addr, "cg2");
        try {
            producer.send(new Message("jobs", "one".getBytes()));
            producer.send(new Message("jobs", "two".getBytes()));
            // The first pull gets the earliest message, "one", so only "two" is left for the
            // second consumer.
            PullResult sync = first.pullMessage();
            assertEquals("one", new String(sync.getMsgFoundList().get(0).getBody()));
            CompletableFuture<PullResult> async = new CompletableFuture<>();
            // The callback pull completes on another thread; the future carries its result back to
            // the test thread with a 5 s bound.
            second.pullMessage(new PullCallback() {
                @Override
                public void onSuccess(PullResult pullResult) {
                    async.complete(pullResult);
                }

                @Override
                public void onException(Throwable e) {
                    async.completeExceptionally(e);
                }
            });
            assertEquals("two", new String(async.get(5, TimeUnit.SECONDS).getMsgFoundList().get(0).getBody()));
            // Both messages are taken, so this third pull finds nothing, which shows neither
            // message was handed out twice.
            assertEquals(PullStatus.NO_NEW_MSG, first.pullMessage().getPullStatus());
        } finally {
            first.shutdown();
            second.shutdown();
            producer.shutdown();
            server.shutdown();
        }
    }

    /**
     * A start whose broker registration fails (no route yet) leaves no running consumer behind:
     * a pull after the queue appears is still refused.
     */
    @Test
    void aFailedRegistrationLeavesTheConsumerStopped() throws Exception {
        // The server starts with no queues, so no route for "jobs" exists when the consumer
        // starts.
        StandInServer server = new StandInServer(0).start();
        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg1");
        consumer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        consumer.setDomain("dom1");
        consumer.subscribe("jobs");
        try {
            assertThrows(JMSClientException.class, consumer::start);
            // Even once the queue exists, the pull still throws, which shows the failed start left
            // no running consumer.
            server.addQueue("dom1", "jobs");
            assertThrows(JMSClientException.class, consumer::pullMessage);
        } finally {
            consumer.shutdown();
            server.shutdown();
        }
    }

    /**
     * Returns a started consumer of the given group, subscribed to "jobs" in domain dom1.
     */
    private static JMSPairPullConsumer consumer(String addr, String group) throws Exception {
        JMSPairPullConsumer consumer = new JMSPairPullConsumer(group);
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("jobs");
        consumer.start();
        return consumer;
    }
}
