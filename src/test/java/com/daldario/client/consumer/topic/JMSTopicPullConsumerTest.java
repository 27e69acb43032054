package com.daldario.client.consumer.topic;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.message.Message;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JMSTopicPullConsumerTest {
    private StandInServer server;
    private JMSTopicProducer producer;
    private JMSTopicPullConsumer consumer;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(0).addTopic("dom1", "news").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        producer = new JMSTopicProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        consumer = new JMSTopicPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        // Left unstarted here, because setAutoCommit and the send in the third test must happen
        // before start.
        consumer.subscribe("news");
    }

    @AfterEach
    void stop() {
        consumer.shutdown();
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void pullLatestContinueAndOffset() throws Exception {
        consumer.start();
        producer.send(new Message("news", "old".getBytes()));
        // PullLatest skips "old", which was already stored, and finds nothing.
        assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullLatest, -1, 10).getPullStatus());
        producer.send(new Message("news", "new".getBytes()));
        // PullContinue then goes on from there, so it gets only "new".
        assertEquals("new", body(consumer.pullMessage(PullType.PullContinue, -1, 10)));
        assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullContinue, -1, 10).getPullStatus());
        // PullOffset ignores the continue position: offset 0 with count 1 reads back the first
        // message, "old".
        assertEquals("old", body(consumer.pullMessage(PullType.PullOffset, 0, 1)));
    }

    @Test
    void withoutAutoCommitAMessageComesAgainUntilItIsAcked() throws Exception {
        // Without auto-commit a pull does not move the group on, so the second PullContinue
        // returns "new" again.
        consumer.setAutoCommit(false);
        consumer.start();
        producer.send(new Message("news", "new".getBytes()));
        PullResult first = consumer.pullMessage(PullType.PullContinue, -1, 10);
        assertEquals("new", body(first));
        assertEquals("new", body(consumer.pullMessage(PullType.PullContinue, -1, 10)));
        // The ack copies the group, topic and offset range from the first pull and counts its one
        // message; once it is committed, the next PullContinue comes back empty.
        ConsumerAck ack = new ConsumerAck();
        ack.setClientId(consumer.getClientId());
        ack.setConsumerId(first.getConsumerId());
        ack.setGroupName(first.getGroupName());
        ack.setDomain(first.getDomain());
        ack.setTopicOrQueue(first.getTopic());
        ack.setMinConsumeQueueOffset(first.getMinConsumeQueueOffset());
        ack.setMaxConsumeQueueOffset(first.getMaxConsumeQueueOffset());
        ack.setAckNum(first.getMsgFoundList().size());
        consumer.consumerCommitAck(ack, first.getMessageQueue());
        assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessage(PullType.PullContinue, -1, 10).getPullStatus());
    }

    @Test
    void aNonDurableGroupGetsOnlyWhatIsPublishedAfterItSubscribed() throws Exception {
        // Sent before either consumer starts: durable group cg1 still receives it, while
        // non-durable cg2 sees nothing until "after" is sent.
        producer.send(new Message("news", "before".getBytes()));
        consumer.start();
        JMSTopicPullConsumer nonDurable = new JMSTopicPullConsumer("cg2");
        nonDurable.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        nonDurable.setDomain("dom1");
        nonDurable.setSubscribeType(SubscribeType.JMS_SUB_NON_DURABLE);
        nonDurable.subscribe("news");
        nonDurable.start();
        try {
            assertEquals("before", body(consumer.pullMessage(PullType.PullContinue, -1, 10)));
            assertEquals(PullStatus.NO_NEW_MSG, nonDurable.pullMessage(PullType.PullContinue, -1, 10).getPullStatus());
            producer.send(new Message("news", "after".getBytes()));
            assertEquals("after", body(nonDurable.pullMessage(PullType.PullContinue, -1, 10)));
        } finally {
            nonDurable.shutdown();
        }
    }

    /**
     * Fails the test unless the pull is FOUND with exactly one message, then returns that
     * message's body.
     */
    private static String body(PullResult result) {
        assertEquals(PullStatus.FOUND, result.getPullStatus());
        assertEquals(1, result.getMsgFoundList().size());
        return new String(result.getMsgFoundList().get(0).getBody());
    }
}
