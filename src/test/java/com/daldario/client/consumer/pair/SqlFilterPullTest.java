package com.daldario.client.consumer.pair;

import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.message.Message;
import com.daldario.client.producer.pair.JMSPairProducer;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * subscribeBySql: a sync and an async pull each hand over only the messages the expression
 * matches; a pull whose messages all fail it comes back with no message.
 */
class SqlFilterPullTest {

    @Test
    void pullsHandOverOnlyMatchingMessages() throws Exception {
        StandInServer server = new StandInServer(0).addQueue("dom1", "people").start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSPairProducer producer = new JMSPairProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        // Of the four sends, ann (30, Rome) and cid (40, Oslo) pass; bob fails on age 10 and dan
        // on city Kyiv.
        consumer.subscribeBySql("people", "age > 20 AND city IN ('Rome', 'Oslo')");
        consumer.start();
        try {
            send(producer, "ann", 30, "Rome");
            send(producer, "bob", 10, "Rome");
            send(producer, "cid", 40, "Oslo");
            send(producer, "dan", 50, "Kyiv");

            assertEquals("ann", new String(consumer.pullMessage().getMsgFoundList().get(0).getBody()));
            // This pull reaches bob, so it finds nothing.
            PullResult dropped = consumer.pullMessage();
            assertEquals(PullStatus.NO_NEW_MSG, dropped.getPullStatus());
            assertEquals(0, dropped.getMsgFoundList().size());
            assertEquals("cid", new String(pullAsync(consumer).getMsgFoundList().get(0).getBody()));
            // The async path drops dan the same way the sync path dropped bob.
            assertEquals(PullStatus.NO_NEW_MSG, pullAsync(consumer).getPullStatus());
        } finally {
            consumer.shutdown();
            producer.shutdown();
            server.shutdown();
        }
    }

    private static void send(JMSPairProducer producer, String name, int age, String city) throws Exception {
        Message message = new Message("people", name.getBytes());
        message.putIntAttr("age", age);
        message.putStringAttr("city", city);
        producer.send(message);
    }

    /**
     * Turns the callback into a blocking call: onException makes get throw an ExecutionException,
     * and a callback that never fires makes it throw TimeoutException after five seconds.
     */
    private static PullResult pullAsync(JMSPairPullConsumer consumer) throws Exception {
        CompletableFuture<PullResult> result = new CompletableFuture<>();
        consumer.pullMessage(new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                result.complete(pullResult);
            }

            @Override
            public void onException(Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }
}
