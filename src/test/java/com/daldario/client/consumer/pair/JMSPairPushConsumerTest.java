/*
 * Tests JMSPairPushConsumer against a StandInServer holding queue jobs in dom1, with a started
 * JMSPairProducer that each test uses to fill the queue. Listeners add every delivered body to
 * received through record, and take polls received with a five-second limit per message, so a
 * delivery that never arrives fails the test with the bodies seen so far. Every consumer made here
 * is kept in consumers, so tearDown shuts them all down before the producer and the server, even
 * after a failed assertion.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.consumer.listener.ConsumeOrderlyStatus;
import com.daldario.client.consumer.listener.MessageListenerConcurrently;
import com.daldario.client.consumer.listener.MessageListenerOrderly;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.pair.JMSPairProducer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The queue push consumer against the stand-in: both listener kinds, redelivery, suspend and
 * resume, shutdown, the SQL92 filter and the checks start makes.
 */
class JMSPairPushConsumerTest {
    /**
     * Accepts every batch without recording it; used where only start's checks matter.
     */
    private static final MessageListenerConcurrently NOTHING = (result, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    private StandInServer server;
    private String addr;
    private JMSPairProducer producer;
    private final List<JMSPairPushConsumer> consumers = new ArrayList<>();
    /**
     * A blocking queue, because listeners add to it on consumer threads while the test thread
     * polls it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() throws Exception {
        server = new StandInServer(0).addQueue("dom1", "jobs").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
        producer = new JMSPairProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
    }

    @AfterEach
    void tearDown() {
        consumers.forEach(JMSPairPushConsumer::shutdown);
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void concurrentListenerReceivesEveryMessageUntilShutdown() throws Exception {
        // Sent before the consumer exists, so the consumer must pick up messages already in the
        // queue.
        send("m0", "m1", "m2", "m3", "m4");
        JMSPairPushConsumer consumer = consumer("jobs");
        consumer.registerMessageListener((MessageListenerConcurrently) (result, context) -> {
            record(result);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        List<String> bodies = take(5);
        // Sorted, because the concurrent listener may see the batches in any order.
        Collections.sort(bodies);
        assertEquals(List.of("m0", "m1", "m2", "m3", "m4"), bodies);

        consumer.shutdown();
        // Sent after shutdown: a second pull consumer, cg2, must still find it, so the stopped
        // push consumer took nothing more from the queue.
        send("after");
        JMSPairPullConsumer other = new JMSPairPullConsumer("cg2");
        other.setNamesrvAddr(addr);
        other.setDomain("dom1");
        other.subscribe("jobs");
        other.start();
        try {
            PullResult left = other.pullMessage();
            assertEquals(PullStatus.FOUND, left.getPullStatus());
            assertEquals("after", new String(left.getMsgFoundList().get(0).getBody()));
        } finally {
            other.shutdown();
        }
    }

    /**
     * A batch the concurrent listener refuses comes back to it about five seconds later.
     */
    @Test
    void concurrentListenerGetsARefusedBatchAgain() throws Exception {
        send("m0");
        AtomicBoolean first = new AtomicBoolean(true);
        JMSPairPushConsumer consumer = consumer("jobs");
        consumer.registerMessageListener((MessageListenerConcurrently) (result, context) -> {
            record(result);
            // getAndSet makes only the very first call refuse, even when calls overlap on several
            // consume threads.
            return first.getAndSet(false) ? ConsumeConcurrentlyStatus.RECONSUME_LATER : ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        assertEquals(List.of("m0"), take(1));
        // take saw the refused delivery; this poll allows 8 seconds for the same message to come
        // back.
        assertEquals("m0", received.poll(8, TimeUnit.SECONDS));
    }

    /**
     * The listener is slow enough that a new pull would arrive while a batch is consumed: each
     * batch must still reach the listener with its own messages.
     */
    @Test
    void orderlyListenerGetsMessagesInOrderAndReconsumeLaterBringsThemBack() throws Exception {
        send("m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7");
        List<String> refused = new ArrayList<>();
        JMSPairPushConsumer consumer = consumer("jobs");
        // Batches of 3 make the first batch m0 to m2, and a 10 ms suspend makes the refused batch
        // come back quickly.
        consumer.setPullBatchSize(3);
        consumer.setSuspendCurrentQueueTimeMillis(10);
        consumer.registerMessageListener((MessageListenerOrderly) (result, context) -> {
            // Sleeps 20 ms, longer than the 10 ms suspend, so a pull can arrive while a batch is
            // still being consumed.
            sleep(20);
            // refused is filled only once, by the first batch; every later batch is recorded as
            // consumed.
            if (refused.isEmpty()) {
                result.getMsgFoundList().forEach(m -> refused.add(new String(m.getBody())));
                return ConsumeOrderlyStatus.RECONSUME_LATER;
            }
            record(result);
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        // The exact order shows that the refused m0 to m2 come back before m3 and later, and that
        // no batch mixed in another's messages.
        assertEquals(List.of("m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7"), take(8));
        assertEquals(List.of("m0", "m1", "m2"), refused);
    }

    /**
     * The listener suspends the consumer at the first message; an orderly consumer pulls again only
     * after that message was consumed, so nothing more may come until resume.
     */
    @Test
    void suspendStopsDeliveryAndResumeRestartsIt() throws Exception {
        send("m0", "m1", "m2");
        AtomicBoolean first = new AtomicBoolean(true);
        JMSPairPushConsumer consumer = consumer("jobs");
        // One message per pull, so suspending at m0 leaves m1 and m2 still waiting in the queue.
        consumer.setPullBatchSize(1);
        consumer.registerMessageListener((MessageListenerOrderly) (result, context) -> {
            if (first.getAndSet(false)) {
                // The consumer suspends itself from inside its own listener.
                consumer.suspend();
            }
            record(result);
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        assertEquals(List.of("m0"), take(1));
        // 300 ms with no delivery after m0 while suspended.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        consumer.resume();
        // After resume, the rest arrive in queue order.
        assertEquals(List.of("m1", "m2"), take(2));
    }

    /**
     * One message a pull: the first is filtered out entirely and must reach no listener.
     */
    @Test
    void sqlFilterDropsMessagesAndEmptiedBatches() throws Exception {
        Message skipped = new Message("jobs", "skipped".getBytes());
        // With the filter age > 20, age 10 is dropped and age 30 passes.
        skipped.putIntAttr("age", 10);
        Message kept = new Message("jobs", "kept".getBytes());
        kept.putIntAttr("age", 30);
        producer.send(skipped);
        producer.send(kept);
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        JMSPairPushConsumer consumer = new JMSPairPushConsumer("cg1");
        consumers.add(consumer);
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribeBySql("jobs", "age > 20");
        // Batches of one and a single consume thread, so each listener call corresponds to one
        // pull and sizes logs every call.
        consumer.setPullBatchSize(1);
        consumer.setConsumeThreadMin(1);
        consumer.setConsumeThreadMax(1);
        consumer.registerMessageListener((MessageListenerConcurrently) (result, context) -> {
            sizes.add(result.getMsgFoundList().size());
            record(result);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        assertEquals(List.of("kept"), take(1));
        // Exactly one call with one message: the pull emptied by the filter reached no listener.
        assertEquals(List.of(1), sizes);
    }

    @Test
    void startChecksListenerSubscriptionSettingsRouteAndState() throws Exception {
        JMSPairPushConsumer noListener = consumer("jobs");
        // The exact message is checked, not only the exception type.
        assertEquals("messageListener is null", assertThrows(JMSClientException.class, noListener::start).getMessage());

        // Neither a subscription nor a domain is set, and start must throw.
        JMSPairPushConsumer noSubscription = new JMSPairPushConsumer("cg1");
        noSubscription.setNamesrvAddr(addr);
        noSubscription.registerMessageListener(NOTHING);
        assertThrows(JMSClientException.class, noSubscription::start);

        JMSPairPushConsumer threads = consumer("jobs");
        threads.registerMessageListener(NOTHING);
        threads.setConsumeThreadMin(10);
        // A minimum above the maximum makes start throw.
        threads.setConsumeThreadMax(5);
        assertThrows(JMSClientException.class, threads::start);
        // A failed start leaves the consumer unable to start again.
        threads.setConsumeThreadMin(5);
        assertThrows(JMSClientException.class, threads::start);

        JMSPairPushConsumer unknown = consumer("nosuchqueue");
        unknown.registerMessageListener(NOTHING);
        // An unknown queue fails start with a message containing No route info.
        assertTrue(assertThrows(JMSClientException.class, unknown::start).getMessage().contains("No route info"));

        JMSPairPushConsumer started = consumer("jobs");
        started.registerMessageListener(NOTHING);
        started.start();
        // Starting an already started consumer throws.
        assertThrows(JMSClientException.class, started::start);
    }

    /**
     * Every consumer made here uses group cg1 and is registered for tearDown before any test can
     * start it.
     */
    private JMSPairPushConsumer consumer(String queue) throws JMSClientException {
        JMSPairPushConsumer consumer = new JMSPairPushConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe(queue);
        consumers.add(consumer);
        return consumer;
    }

    private void send(String... bodies) throws Exception {
        for (String body : bodies) {
            producer.send(new Message("jobs", body.getBytes()));
        }
    }

    private void record(PullResult result) {
        result.getMsgFoundList().forEach(m -> received.add(new String(m.getBody())));
    }

    /**
     * Returns bodies in arrival order; fails as soon as one poll waits five seconds without a
     * message.
     */
    private List<String> take(int count) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String body = received.poll(5, TimeUnit.SECONDS);
            assertTrue(body != null, "only " + bodies + " arrived");
            bodies.add(body);
        }
        return bodies;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so the
            // consuming thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
