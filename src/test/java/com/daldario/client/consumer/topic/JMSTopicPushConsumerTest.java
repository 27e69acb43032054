package com.daldario.client.consumer.topic;

import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.consumer.listener.MessageListenerConcurrently;
import com.daldario.client.message.Message;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two push consumers in different groups subscribe to one topic and copy each pushed body into
 * their own queue, which the test reads with a timeout. A later consumer in the first group is
 * checked to get only what was sent after its predecessor shut down. consumer builds and starts a
 * listener-backed consumer, and take waits for a given number of bodies in arrival order.
 */
class JMSTopicPushConsumerTest {

    /**
     * Every group gets every message; what a group was pushed is acknowledged, so a later consumer
     * of the group goes on after it.
     */
    @Test
    void everyGroupReceivesEveryMessageAndContinuesAfterWhatItGot() throws Exception {
        StandInServer server = new StandInServer(0).addTopic("dom1", "news").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSTopicProducer producer = new JMSTopicProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        List<JMSTopicPushConsumer> consumers = new ArrayList<>();
        try {
            // Both messages are stored before any consumer exists, yet each group is expected to
            // receive a and b in that order.
            producer.send(new Message("news", "a".getBytes()));
            producer.send(new Message("news", "b".getBytes()));
            BlockingQueue<String> first = new LinkedBlockingQueue<>();
            BlockingQueue<String> second = new LinkedBlockingQueue<>();
            consumers.add(consumer(addr, "cg1", first));
            consumers.add(consumer(addr, "cg2", second));
            assertEquals(List.of("a", "b"), take(first, 2));
            assertEquals(List.of("a", "b"), take(second, 2));

            consumers.get(0).shutdown();
            // Sent while group cg1 has no running consumer.
            producer.send(new Message("news", "c".getBytes()));
            consumers.add(consumer(addr, "cg1", first));
            // The replacement cg1 consumer gets c and not a or b, because the first consumer
            // acknowledged those.
            assertEquals(List.of("c"), take(first, 1));
        } finally {
            consumers.forEach(JMSTopicPushConsumer::shutdown);
            producer.shutdown();
            server.shutdown();
        }
    }

    private static JMSTopicPushConsumer consumer(String addr, String group, BlockingQueue<String> received) throws Exception {
        JMSTopicPushConsumer consumer = new JMSTopicPushConsumer(group);
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        // The cast picks the concurrent listener type for the lambda; every batch returns
        // CONSUME_SUCCESS, which marks it as consumed.
        consumer.registerMessageListener((MessageListenerConcurrently) (result, context) -> {
            result.getMsgFoundList().forEach(m -> received.add(new String(m.getBody())));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        return consumer;
    }

    private static List<String> take(BlockingQueue<String> received, int count) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Waits up to five seconds per body, so a missing message fails the test and lists the
            // bodies that did arrive, instead of hanging.
            String body = received.poll(5, TimeUnit.SECONDS);
            assertTrue(body != null, "only " + bodies + " arrived");
            bodies.add(body);
        }
        return bodies;
    }
}
