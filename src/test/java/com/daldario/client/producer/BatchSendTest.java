/*
 * Sends batches through a pair producer to queue "orders" and through a topic producer to topic
 * "news", in one-way, synchronous and callback form, and pulls them back one message per pull in
 * send order. A fresh StandInServer is started before each test and shut down after it, so the
 * last test can stop the server midway without touching the others. The other tests check that a
 * batch naming two destinations is refused, and that a batch to a stopped server is reported both
 * as a thrown exception and through the callback.
 */
package com.daldario.client.producer;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.pair.JMSPairProducer;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchSendTest {
    private StandInServer server;
    private String addr;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(0).addQueue("dom1", "orders").addTopic("dom1", "news").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    @Test
    void batchesReachQueueAndTopicMessageByMessage() throws Exception {
        JMSPairProducer pair = new JMSPairProducer("pg1");
        pair.setNamesrvAddr(addr);
        pair.setDomain("dom1");
        pair.start();
        JMSTopicProducer topic = new JMSTopicProducer("pg2");
        topic.setNamesrvAddr(addr);
        topic.setDomain("dom1");
        topic.start();
        JMSPairPullConsumer queueConsumer = new JMSPairPullConsumer("cg1");
        queueConsumer.setNamesrvAddr(addr);
        queueConsumer.setDomain("dom1");
        queueConsumer.subscribe("orders");
        queueConsumer.start();
        JMSTopicPullConsumer topicConsumer = new JMSTopicPullConsumer("cg2");
        topicConsumer.setNamesrvAddr(addr);
        topicConsumer.setDomain("dom1");
        topicConsumer.subscribe("news");
        topicConsumer.start();
        try {
            // the one-way batch goes first: the answer to the next one on that connection follows its storing
            pair.sendBatchOneway(batch("orders", "a"));
            assertEquals(SendStatus.SEND_OK, pair.sendBatch(batch("orders", "b", "c")).getSendStatus());
            // The callback completes this future, so get waits at most five seconds for the answer
            // and rethrows a reported failure wrapped in ExecutionException.
            CompletableFuture<SendBatchResult> async = new CompletableFuture<>();
            pair.sendBatch(batch("orders", "d"), callback(async));
            assertEquals(SendStatus.SEND_OK, async.get(5, TimeUnit.SECONDS).getSendStatus());
            // Each batch comes back as single messages, so four pulls return a, b, c and d in
            // turn; the batch of two yields two pulls.
            for (String body : List.of("a", "b", "c", "d")) {
                assertEquals(body, body(queueConsumer.pullMessage()));
            }

            topic.sendBatchOneway(batch("news", "e"));
            assertEquals(SendStatus.SEND_OK, topic.sendBatch(batch("news", "f", "g")).getSendStatus());
            CompletableFuture<SendBatchResult> topicAsync = new CompletableFuture<>();
            topic.sendBatch(batch("news", "h"), callback(topicAsync));
            assertEquals(SendStatus.SEND_OK, topicAsync.get(5, TimeUnit.SECONDS).getSendStatus());
            for (String body : List.of("e", "f", "g", "h")) {
                // The same order check for the topic, pulling with explicit arguments.
                assertEquals(body, body(topicConsumer.pullMessage(PullType.PullContinue, -1, 1)));
            }
        } finally {
            topicConsumer.shutdown();
            queueConsumer.shutdown();
            topic.shutdown();
            pair.shutdown();
        }
    }

    @Test
    void batchOfDifferentQueuesIsRefused() throws Exception {
        JMSPairProducer pair = new JMSPairProducer("pg3");
        pair.setNamesrvAddr(addr);
        pair.setDomain("dom1");
        pair.start();
        try {
            List<Message> messages = batch("orders", "a");
            // The combined list names "orders" and then "other", so the producer refuses it; the
            // assertion matches a fragment of the refusal text.
            messages.addAll(batch("other", "b"));
            JMSClientException e = assertThrows(JMSClientException.class, () -> pair.sendBatch(messages));
            assertTrue(e.getMessage().contains("必须保持一样"), e.getMessage());
        } finally {
            pair.shutdown();
        }
    }

    /**
     * Once the broker is gone every try fails on the connection: the sync send throws and the
     * callback of an async one hears of it.
     */
    @Test
    void aBatchThatFailsOnEveryTryIsReported() throws Exception {
        JMSPairProducer pair = new JMSPairProducer("pg4");
        pair.setNamesrvAddr(addr);
        pair.setDomain("dom1");
        pair.start();
        try {
            // One good send comes first, so the later failures come from the stopped server and
            // not from setup.
            assertEquals(SendStatus.SEND_OK, pair.sendBatch(batch("orders", "a")).getSendStatus());
            server.shutdown();
            assertThrows(JMSClientException.class, () -> pair.sendBatch(batch("orders", "b")));
            CompletableFuture<SendBatchResult> async = new CompletableFuture<>();
            pair.sendBatch(batch("orders", "c"), callback(async));
            // onException completes the future exceptionally, so get throws ExecutionException
            // instead of waiting out the five seconds.
            assertThrows(ExecutionException.class, () -> async.get(5, TimeUnit.SECONDS));
        } finally {
            pair.shutdown();
        }
    }

    /**
     * Builds one Message per body, all for the same destination. The list is a mutable ArrayList,
     * which the refusal test relies on when it appends a second batch.
     */
    private static List<Message> batch(String topicOrQueue, String... bodies) {
        List<Message> messages = new ArrayList<>();
        for (String body : bodies) {
            messages.add(new Message(topicOrQueue, body.getBytes()));
        }
        return messages;
    }

    /**
     * Bridges the callback to a CompletableFuture: success completes it with the result, and
     * failure completes it exceptionally.
     */
    private static SendBatchCallback callback(CompletableFuture<SendBatchResult> result) {
        return new SendBatchCallback() {
            @Override
            public void onSuccess(SendBatchResult sendResult) {
                result.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                result.completeExceptionally(e);
            }
        };
    }

    /**
     * Requires FOUND with exactly one message and returns its body in the default charset, the
     * same one batch used to encode it.
     */
    private static String body(PullResult result) {
        assertEquals(PullStatus.FOUND, result.getPullStatus());
        assertEquals(1, result.getMsgFoundList().size());
        return new String(result.getMsgFoundList().get(0).getBody());
    }
}
