/*
 * Exercises the light pair and topic clients against one local StandInServer that every test in
 * the class shares. Each client gets the server's address and domain "dom1", consumers also
 * subscribe, and only then is the client started; every test shuts its clients down in a finally
 * block. The first two tests send messages and pull them back one per pull, and the third checks
 * that a consumer refuses to work before subscribe and start.
 */
package com.daldario.client.light;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.light.consumer.pair.JMSLightPairPullConsumer;
import com.daldario.client.light.consumer.topic.JMSLightTopicPullConsumer;
import com.daldario.client.light.producer.pair.JMSLightPairProducer;
import com.daldario.client.light.producer.topic.JMSLightTopicProducer;
import com.daldario.client.message.Message;
import com.daldario.client.producer.SendStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LightClientsTest {
    private static StandInServer server;
    private static String addr;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed and the real port is read back through getPort once start has returned.
        // Queue "jobs" and topic "news" live for the whole class, so anything left in them carries
        // over between tests.
        server = new StandInServer(0).addQueue("dom1", "jobs").addTopic("dom1", "news").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    @Test
    void lightQueueProducerAndConsumer() throws Exception {
        JMSLightPairProducer producer = new JMSLightPairProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        JMSLightPairPullConsumer consumer = new JMSLightPairPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("jobs");
        consumer.start();
        try {
            // The one-way send goes first: the answer to the next send on that connection comes after it is stored.
            producer.sendOneway(new Message("jobs", "first".getBytes()));
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("jobs", "second".getBytes())).getSendStatus());
            // Pulls return the messages in send order, one message each, which the body helper
            // checks.
            assertEquals("first", body(consumer.pullMessage()));
            assertEquals("second", body(consumer.pullMessage()));
            // A third pull finds the queue drained; this holds only while no other test writes to
            // "jobs".
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage().getPullStatus());
        } finally {
            consumer.shutdown();
            producer.shutdown();
        }
    }

    @Test
    void lightTopicProducerAndConsumer() throws Exception {
        JMSLightTopicProducer producer = new JMSLightTopicProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        JMSLightTopicPullConsumer consumer = new JMSLightTopicPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        consumer.start();
        try {
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("news", "hello".getBytes())).getSendStatus());
            // The topic consumer takes explicit pull arguments, and the follow-up pull that
            // expects nothing uses the same ones.
            assertEquals("hello", body(consumer.pullMessage(PullType.PullContinue, -1, 10)));
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullContinue, -1, 10).getPullStatus());
        } finally {
            consumer.shutdown();
            producer.shutdown();
        }
    }

    @Test
    void lightConsumerNeedsSubscribeAndStartBeforePulling() throws Exception {
        JMSLightTopicPullConsumer consumer = new JMSLightTopicPullConsumer("cg2");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        // Pulling on a consumer that was neither subscribed nor started throws, and start itself
        // throws while there is no subscription.
        assertThrows(JMSClientException.class, () -> consumer.pullMessage(PullType.PullContinue, -1, 10));
        assertThrows(JMSClientException.class, consumer::start);
    }

    /**
     * Fails unless the pull is FOUND with exactly one message, then returns that body decoded with
     * the default charset, the same one getBytes used when sending.
     */
    private static String body(PullResult result) {
        assertEquals(PullStatus.FOUND, result.getPullStatus());
        assertEquals(1, result.getMsgFoundList().size());
        return new String(result.getMsgFoundList().get(0).getBody());
    }
}
