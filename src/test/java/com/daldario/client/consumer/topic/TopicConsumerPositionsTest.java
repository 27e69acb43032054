package com.daldario.client.consumer.topic;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TopicConsumerPositionsTest {
    private static StandInServer server;
    private static JMSTopicProducer producer;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0).addTopic("dom1", "prices").addTopic("dom1", "owners").addTopic("dom1", "alerts").start();
        producer = new JMSTopicProducer("pg1");
        producer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        producer.setDomain("dom1");
        producer.start();
    }

    @AfterAll
    static void stop() {
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void rollBackAndPriorityOffsetsFollowStoreTimes() throws Exception {
        // Offsets in prices are early (priority 9) at 0, then a (3) at 1, b (5) at 2 and c (5) at
        // 3. The sleep puts from later than early's store time, so early falls before the window.
        send("prices", "early", 9, null);
        Thread.sleep(2);
        long from = System.currentTimeMillis();
        send("prices", "a", 3, null);
        send("prices", "b", 5, null);
        send("prices", "c", 5, null);
        JMSTopicPullConsumer consumer = consumer("prices");
        try {
            // Rolling back to from lands on offset 1, the first message stored at or after it, so
            // pulling ten from there returns a, b and c.
            PullResult rollBack = consumer.pullMessageRollBackTime(from);
            assertEquals(PullStatus.FOUND, rollBack.getPullStatus());
            assertEquals(Arrays.asList("a", "b", "c"), bodies(consumer.pullMessage(PullType.PullOffset, rollBack.getOffset(), 10)));
            // Within the window b and c share the top priority 5, hence offsets 2 and 3; in the
            // next call early's priority 9 beats a's 3, so early alone comes back.
            assertEquals(Arrays.asList(2L, 3L), consumer.queryPriorityOffsets(from, System.currentTimeMillis(), 3000).getMaxPriorityOffsets());
            // the range is taken as offsets (offsetsForTime hands it on unchanged): 0..2 holds "early", "a"
            assertEquals(Arrays.asList("early"), bodies(consumer.pullOnePriorMessage(0, 2, 3000)));

            // A time a minute ahead has no stored message at or after it.
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullMessageRollBackTime(System.currentTimeMillis() + 60000).getPullStatus());
            // A start time after the end time is rejected with JMSClientException.
            assertThrows(JMSClientException.class, () -> consumer.queryPriorityOffsets(from + 1, from, 3000));
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void ownershipPullKeepsTheHighestOwnershipOfTheLogicTime() throws Exception {
        // Pairs are {LOGIC_TIME, OWNERSHIP}. Logic time 2 has three messages with ownership 3, 7
        // and 4, so only t2-high (7) is returned, and logic time 5 has none.
        send("owners", "t1", 0, new int[]{1, 9});
        send("owners", "t2-low", 0, new int[]{2, 3});
        send("owners", "t2-high", 0, new int[]{2, 7});
        send("owners", "t2-mid", 0, new int[]{2, 4});
        send("owners", "t3", 0, new int[]{3, 8});
        JMSTopicPullConsumer consumer = consumer("owners");
        try {
            assertEquals(Arrays.asList("t2-high"), bodies(consumer.pullOwnershipMessage(2, 20, 3000)));
            assertEquals(PullStatus.NO_NEW_MSG, consumer.pullOwnershipMessage(5, 20, 3000).getPullStatus());
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void expiryPullDropsExpiredMessages() throws Exception {
        Message expired = new Message("alerts", "expired".getBytes());
        // The test expects expiry -2 to count as already expired, 3600 to still be valid, and a
        // message with no expiry never to expire.
        expired.setExpiry(-2);
        producer.send(expired);
        Message lasting = new Message("alerts", "lasting".getBytes());
        lasting.setExpiry(3600);
        producer.send(lasting);
        producer.send(new Message("alerts", "forever".getBytes()));
        JMSTopicPullConsumer consumer = consumer("alerts");
        try {
            assertEquals(Arrays.asList("lasting", "forever"), bodies(consumer.pullMessageExclusiveExpiry(PullType.PullOffset, 0, 10, 3000)));
            // Count 1 from offset 0 covers only the expired message, which yields NO_EFFECT_MSG
            // rather than NO_NEW_MSG.
            PullResult onlyExpired = consumer.pullMessageExclusiveExpiry(PullType.PullOffset, 0, 1, 3000);
            assertEquals(PullStatus.NO_EFFECT_MSG, onlyExpired.getPullStatus());
            assertEquals(0, onlyExpired.getMsgFoundList().size());
        } finally {
            consumer.shutdown();
        }
    }

    /**
     * Sends a message with a priority and, when given, the LOGIC_TIME and OWNERSHIP attributes.
     */
    private static void send(String topic, String body, int priority, int[] logicTimeAndOwnership) throws Exception {
        Message message = new Message(topic, body.getBytes());
        message.setPriority(priority);
        if (logicTimeAndOwnership != null) {
            // Index 0 is the logic time and index 1 the ownership.
            message.putIntAttr("LOGIC_TIME", logicTimeAndOwnership[0]);
            message.putIntAttr("OWNERSHIP", logicTimeAndOwnership[1]);
        }
        producer.send(message);
    }

    private static JMSTopicPullConsumer consumer(String topic) throws Exception {
        JMSTopicPullConsumer consumer = new JMSTopicPullConsumer("cg1");
        consumer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        consumer.setDomain("dom1");
        consumer.subscribe(topic);
        consumer.start();
        return consumer;
    }

    private static List<String> bodies(PullResult result) {
        assertEquals(PullStatus.FOUND, result.getPullStatus());
        return result.getMsgFoundList().stream().map(MessageExt::getBody).map(String::new).collect(Collectors.toList());
    }
}
