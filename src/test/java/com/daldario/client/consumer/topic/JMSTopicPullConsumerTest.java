package com.daldario.client.consumer.topic;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.message.Message;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JMSTopicPullConsumerTest {

    @Test
    void pullLatestContinueAndOffset() throws Exception {
        StandInServer server = new StandInServer(0).addTopic("dom1", "news").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSTopicProducer producer = new JMSTopicProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        JMSTopicPullConsumer consumer = new JMSTopicPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("news");
        consumer.start();
        try {
            producer.send(new Message("news", "old".getBytes()));
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullLatest, -1, 10).getPullStatus());
            producer.send(new Message("news", "new".getBytes()));
            assertEquals("new", body(consumer.pullMessage(PullType.PullContinue, -1, 10)));
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullContinue, -1, 10).getPullStatus());
            assertEquals("old", body(consumer.pullMessage(PullType.PullOffset, 0, 1)));
        } finally {
            consumer.shutdown();
            producer.shutdown();
            server.shutdown();
        }
    }

    private static String body(PullResult result) {
        assertEquals(PullStatus.FOUND, result.getPullStatus());
        assertEquals(1, result.getMsgFoundList().size());
        return new String(result.getMsgFoundList().get(0).getBody());
    }
}
