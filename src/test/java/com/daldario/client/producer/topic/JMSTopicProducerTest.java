/*
 * Publishes one message to topic "news" and checks that two consumers in different groups each
 * pull it. The test owns its server, producer and consumers and shuts them all down in finally. It
 * also expects a send to "1news" to throw, even though the server registers that topic.
 */
package com.daldario.client.producer.topic;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.SendStatus;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JMSTopicProducerTest {

    @Test
    void publishedMessageReachesEveryGroup() throws Exception {
        StandInServer server = new StandInServer(0).addTopic("dom1", "news").addTopic("dom1", "1news").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSTopicProducer producer = new JMSTopicProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        // Both group consumers are subscribed and started before the send.
        JMSTopicPullConsumer groupA = consumer(addr, "groupA");
        JMSTopicPullConsumer groupB = consumer(addr, "groupB");
        try {
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("news", "hello".getBytes())).getSendStatus());
            for (JMSTopicPullConsumer consumer : new JMSTopicPullConsumer[]{groupA, groupB}) {
                PullResult result = consumer.pullMessage(PullType.PullContinue, -1, 10);
                assertEquals(PullStatus.FOUND, result.getPullStatus());
                assertEquals("hello", new String(result.getMsgFoundList().get(0).getBody()));
            }
            assertThrows(JMSClientException.class, () -> producer.send(new Message("1news", "x".getBytes())));
        } finally {
            groupA.shutdown();
            groupB.shutdown();
            producer.shutdown();
            server.shutdown();
        }
    }

    /**
     * Builds a started topic consumer for the given group on domain "dom1", subscribed to "news";
     * the caller must shut it down.
     */
    static JMSTopicPullConsumer consumer(String addr, String group) throws Exception {
        JMSTopicPullConsumer consumer = new JMSTopicPullConsumer(group);
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        consumer.start();
        return consumer;
    }
}
