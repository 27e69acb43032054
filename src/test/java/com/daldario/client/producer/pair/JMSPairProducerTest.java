/*
 * Drives one pair producer, shared by the class, against a StandInServer that holds queue
 * "orders". It sends one-way, synchronously and with a callback, then pulls the three messages
 * back with a pair consumer. The callback executor is a single named thread, which lets the test
 * check where the async answer runs. Two more tests check that a destination without a route and a
 * producer without a name-server address are refused.
 */
package com.daldario.client.producer.pair;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.SendStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMSPairProducerTest {
    private static StandInServer server;
    private static JMSPairProducer producer;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0).addQueue("dom1", "orders").start();
        producer = new JMSPairProducer("pg1");
        producer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        producer.setDomain("dom1");
        // set before start, as the producer's documentation advises
        producer.setCallbackExecutor(Executors.newSingleThreadExecutor(task -> new Thread(task, "answers")));
        producer.start();
    }

    @AfterAll
    static void stop() {
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void sendSyncAsyncAndOnewayReachTheQueue() throws Exception {
        Message message = new Message("orders", "sync".getBytes());
        // The int attribute and the priority are checked on the pulled copy of this message, which
        // is found by its msgId.
        message.putIntAttr("amount", 7);
        message.setPriority(5);
        // The one-way send goes first: the answers to the later sends on that connection come after it is stored.
        producer.sendOneway(new Message("orders", "oneway".getBytes()));
        SendResult sync = producer.send(message);
        assertEquals(SendStatus.SEND_OK, sync.getSendStatus());
        CompletableFuture<SendResult> async = new CompletableFuture<>();
        CompletableFuture<String> answeredOn = new CompletableFuture<>();
        producer.send(new Message("orders", "async".getBytes()), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                // The thread name is recorded before async completes, so once async.get returns,
                // answeredOn is already set and its get does not block.
                answeredOn.complete(Thread.currentThread().getName());
                async.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                async.completeExceptionally(e);
            }
        });
        assertEquals(SendStatus.SEND_OK, async.get(5, TimeUnit.SECONDS).getSendStatus());
        assertEquals("answers", answeredOn.get());

        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg1");
        consumer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        consumer.setDomain("dom1");
        consumer.subscribe("orders");
        consumer.start();
        try {
            // A set is used because the test does not fix the order in which the three messages
            // come back.
            Set<String> bodies = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                PullResult result = consumer.pullMessage();
                assertEquals(PullStatus.FOUND, result.getPullStatus());
                MessageExt pulled = result.getMsgFoundList().get(0);
                bodies.add(new String(pulled.getBody()));
                if (pulled.getMsgId().equals(sync.getMsgId())) {
                    assertEquals(7, pulled.getIntAttr("amount"));
                    // The priority comes back as the string property "PRIORITY".
                    assertEquals("5", pulled.getProperty("PRIORITY"));
                }
            }
            assertEquals(Set.of("sync", "async", "oneway"), bodies);
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void sendToANameWithoutRouteFails() {
        // The server knows only "orders", so "nowhere" has no route.
        JMSClientException e = assertThrows(JMSClientException.class, () -> producer.send(new Message("nowhere", "x".getBytes())));
        assertTrue(e.getMessage().contains("No route info"), e.getMessage());
    }

    @Test
    void startWithoutNameServerAddressFails() {
        // setNamesrvAddr is never called, so start must fail.
        JMSPairProducer noAddress = new JMSPairProducer("pg2");
        assertThrows(JMSClientException.class, noAddress::start);
    }
}
