/*
 * Drives JMSManager against a StandInServer reached over tcp at the port the server reports,
 * checking that domain and topic administration calls return what the server's state implies and
 * that each failing call throws JMSClientException with the expected response code. The manager
 * helper sets the address and starts the manager before any call is made. The first test also
 * starts a topic producer and a pull consumer in the domain, so the manager has a consumer to
 * report for a topic. Both tests shut down the manager and the server in finally blocks, so they
 * stop even when an assertion fails.
 */
package com.daldario.client.admin;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.TopicType;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.StandInServer;

import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMSManagerTest {

    @Test
    void manageDomainsAndTopics() throws Exception {
        StandInServer server = new StandInServer(0).start();
        String addr = "tcp://127.0.0.1:" + server.getPort();
        JMSManager manager = manager(addr);
        try {
            // Taken in whole seconds before the domain exists, so the update time checked later
            // must be no earlier than this mark.
            int before = (int) (System.currentTimeMillis() / 1000);
            assertTrue(manager.createDomain("dom9"));
            assertTrue(manager.createTopic("orders", TopicType.EVENT, "dom9"));
            // A null topic type is accepted: the topic is still created and is counted below.
            assertTrue(manager.createTopic("orders2", null, "dom9"));
            assertTrue(manager.queryDomainExist("dom9"));
            // This server is built without addQueue, so dom9 is the only domain and orders and
            // orders2 are its only topics.
            assertEquals(1, manager.queryDomainCount());
            assertEquals(2, manager.queryTopicCount("dom9"));
            assertTrue(manager.queryTopicExist("orders", "dom9"));
            // The pattern is a regular expression. The results go into TreeSets so the assertion
            // does not depend on the order the topics come back in.
            assertEquals(new TreeSet<>(List.of("orders", "orders2")), new TreeSet<>(manager.queryMutiTopics("ord.*", "dom9")));
            assertTrue(manager.modifyTopicType("dom9", "orders2", TopicType.EVENT));
            assertTrue(manager.queryDomainUpdateTime("dom9") >= before);

            JMSTopicProducer producer = new JMSTopicProducer("pg1");
            producer.setNamesrvAddr(addr);
            producer.setDomain("dom9");
            producer.start();
            JMSTopicPullConsumer consumer = new JMSTopicPullConsumer("cg1");
            consumer.setNamesrvAddr(addr);
            consumer.setDomain("dom9");
            consumer.subscribe("orders");
            consumer.start();
            try {
                producer.send(new Message("orders", "hello".getBytes()));
                // Pulls from offset 0, up to 10 messages, so the message just sent is the first in
                // the batch.
                PullResult result = consumer.pullMessage(PullType.PullOffset, 0, 10);
                assertEquals("hello", new String(result.getMsgFoundList().get(0).getBody()));
                // Asked while the consumer is still started, before the finally block shuts it
                // down; the test expects exactly this one consumer, with state 1.
                List<ClientMsgInfo> consumers = manager.getConsumerInfoForTopic("orders", "dom9");
                assertEquals(1, consumers.size());
                assertEquals(consumer.getConsumerId(), consumers.get(0).getConsumerID());
                assertEquals(1, consumers.get(0).getState());
                // A topic with no subscriber gives an empty list, not an exception.
                assertTrue(manager.getConsumerInfoForTopic("orders2", "dom9").isEmpty());
            } finally {
                consumer.shutdown();
                producer.shutdown();
            }

            assertTrue(manager.deleteTopic("orders", "dom9"));
            // Only orders2 is left, so a plain list can be compared without any ordering question.
            assertEquals(List.of("orders2"), manager.queryMutiTopics("ord.*", "dom9"));
            // The domain is deleted even though orders2 is still in it, and the count drops back
            // to 0.
            assertTrue(manager.deleteDomain("dom9"));
            assertEquals(0, manager.queryDomainCount());
        } finally {
            manager.shutdown();
            server.shutdown();
        }
    }

    @Test
    void namesThatDoNotExistOrAlreadyExist() throws Exception {
        // This server already holds dom1 with queue q1, so creating dom1 again must fail.
        StandInServer server = new StandInServer(0).addQueue("dom1", "q1").start();
        JMSManager manager = manager("tcp://127.0.0.1:" + server.getPort());
        try {
            assertTrue(manager.queryDomainExist("dom1"));
            // Expected codes by case: duplicate domain 19, duplicate topic 15, unknown domain 16,
            // unknown topic in a known domain 7, and empty or null names -1.
            assertCode(19, () -> manager.createDomain("dom1"));
            assertTrue(manager.createTopic("t1", TopicType.STATE, "dom1"));
            assertCode(15, () -> manager.createTopic("t1", TopicType.EVENT, "dom1"));
            assertCode(16, () -> manager.createTopic("t1", TopicType.STATE, "nodom"));
            assertCode(16, () -> manager.queryDomainExist("nodom"));
            assertCode(16, () -> manager.queryTopicCount("nodom"));
            assertCode(7, () -> manager.queryTopicExist("t2", "dom1"));
            assertCode(7, () -> manager.queryMutiTopics("x.*", "dom1"));
            assertCode(7, () -> manager.modifyTopicType("dom1", "t2", TopicType.EVENT));
            assertCode(7, () -> manager.deleteTopic("t2", "dom1"));
            assertCode(7, () -> manager.getConsumerInfoForTopic("t2", "dom1"));
            assertCode(16, () -> manager.deleteDomain("nodom"));
            assertCode(-1, () -> manager.createDomain(""));
            assertCode(-1, () -> manager.createTopic("", TopicType.STATE, "dom1"));
            assertCode(-1, () -> manager.queryTopicExist("t1", null));
        } finally {
            manager.shutdown();
            server.shutdown();
        }
        // Never given an address or started. Both a query and start itself are expected to fail
        // with -1.
        JMSManager unstarted = new JMSManager();
        assertCode(-1, () -> unstarted.queryDomainCount());
        assertCode(-1, () -> unstarted.start());
    }

    private static JMSManager manager(String addr) throws JMSClientException {
        JMSManager manager = new JMSManager();
        manager.setNamesrvAddr(addr);
        manager.start();
        return manager;
    }

    /**
     * Fails the test unless the call throws JMSClientException whose getResponseCode equals code.
     * Any other exception, or no exception at all, also fails it.
     */
    private static void assertCode(int code, Executable call) {
        assertEquals(code, assertThrows(JMSClientException.class, call).getResponseCode());
    }
}
