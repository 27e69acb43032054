package com.daldario.client.producer.topic;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.pair.JMSPairProducer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpTopicProducerTest {
    private static StandInServer server;
    private static JMSTopicProducer producer;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0).addTopic("dom1", "news").start();
        producer = new JMSTopicProducer("pg1");
        // This is the same port the TCP consumers use; only the scheme differs.
        producer.setNamesrvAddr("udp://127.0.0.1:" + server.getPort());
        producer.setDomain("dom1");
        producer.start();
    }

    @AfterAll
    static void stop() {
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void messagesSentOverUdpArePulledOverTcp() throws Exception {
        JMSTopicPullConsumer consumer = new JMSTopicPullConsumer("cg1");
        consumer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        consumer.start();
        try {
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("news", "sync".getBytes())).getSendStatus());
            CompletableFuture<SendResult> async = new CompletableFuture<>();
            producer.send(new Message("news", "async".getBytes()), new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    async.complete(sendResult);
                }

                @Override
                public void onException(Throwable e) {
                    async.completeExceptionally(e);
                }
            });
            assertEquals(SendStatus.SEND_OK, async.get(5, TimeUnit.SECONDS).getSendStatus());
            // The one-way send returns no result, so only the loop below can confirm it arrived.
            producer.sendOneway(new Message("news", "oneway".getBytes()));

            Set<String> bodies = new HashSet<>();
            // Pulls until all three bodies are seen or five seconds pass, sleeping 10 ms after any
            // pull that finds nothing. Every body of a result is added, and the set absorbs
            // duplicates.
            long deadline = System.currentTimeMillis() + 5000;
            while (bodies.size() < 3 && System.currentTimeMillis() < deadline) {
                PullResult result = consumer.pullMessage(PullType.PullContinue, -1, 10);
                if (result.getPullStatus() == PullStatus.FOUND) {
                    result.getMsgFoundList().stream().map(MessageExt::getBody).map(String::new).forEach(bodies::add);
                } else {
                    Thread.sleep(10);
                }
            }
            // Fails if any of the three bodies did not arrive before the deadline.
            assertEquals(new HashSet<>(Arrays.asList("sync", "async", "oneway")), bodies);
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void udpRefusesBatchFileQueueAndPull(@TempDir Path dir) throws Exception {
        List<Message> batch = Collections.singletonList(new Message("news", "b".getBytes()));
        assertUdpRefused(() -> producer.sendBatch(batch));
        File file = Files.write(dir.resolve("a.txt"), "a".getBytes()).toFile();
        // Even a one-byte file is refused over UDP.
        assertUdpRefused(() -> producer.sendFile(new FileMessage("news", file), 3000));

        JMSPairProducer queueProducer = new JMSPairProducer("pg2");
        queueProducer.setNamesrvAddr("udp://127.0.0.1:" + server.getPort());
        queueProducer.setDomain("dom1");
        // The pair producer is refused at start, before any send.
        assertUdpRefused(queueProducer::start);

        JMSTopicPullConsumer consumer = new JMSTopicPullConsumer("cg2");
        consumer.setNamesrvAddr("udp://127.0.0.1:" + server.getPort());
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        // The consumer is refused at start even after a valid subscribe.
        assertUdpRefused(consumer::start);
    }

    /**
     * Requires a JMSClientException with response code 10008 and a message mentioning "UDP".
     */
    private static void assertUdpRefused(Executable call) {
        JMSClientException e = assertThrows(JMSClientException.class, call);
        assertEquals(10008, e.getResponseCode());
        assertTrue(e.getMessage().contains("UDP"), e.getMessage());
    }
}
