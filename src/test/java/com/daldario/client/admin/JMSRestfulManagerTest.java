/*
 * Exercises JMSRestfulManager over HTTP against a RestManagerStandIn that is started once with one
 * account and shared by every test. Each test builds its own manager through manager(password),
 * which only sets the address and credentials, so the first request of a test is where the login
 * happens. The last two tests rely on that: one logs in with a wrong password, and one has the
 * server expire tokens between two calls. Batch calls return one result per entry, in request
 * order, and the tests check success, names and messages entry by entry.
 */
package com.daldario.client.admin;

import com.daldario.client.common.LoadBalanceType;
import com.daldario.client.common.TopicType;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.restful.CreateOrDeleteDomainResult;
import com.daldario.client.message.restful.CreateOrDeleteTopicResult;
import com.daldario.client.message.restful.CreateTopicInfo;
import com.daldario.client.message.restful.DeleteTopicInfo;
import com.daldario.client.message.restful.DomainStrategy;
import com.daldario.client.message.restful.LinkInfo;
import com.daldario.client.message.restful.QueryDomainResult;
import com.daldario.client.message.restful.SetDomainResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.RestManagerStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMSRestfulManagerTest {
    /**
     * Shared by all tests, so each test works on its own domain names (dom1 to dom6) and does not
     * see the others' domains.
     */
    private static RestManagerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 here, and every address is then built from getPort, so no fixed port is assumed.
        server = new RestManagerStandIn(0, "admin", "secret").start();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    private static JMSRestfulManager manager(String password) {
        JMSRestfulManager manager = new JMSRestfulManager();
        manager.setNamesrvRestfulAddr("http://127.0.0.1:" + server.getPort());
        manager.setUsername("admin");
        manager.setPassword(password);
        return manager;
    }

    /**
     * Every topic is created as EVENT; only the domain and the name vary.
     */
    private static CreateTopicInfo topic(String domain, String name) {
        CreateTopicInfo info = new CreateTopicInfo();
        info.setDomainName(domain);
        info.setTopicName(name);
        info.setTopicType(TopicType.EVENT);
        return info;
    }

    @Test
    void domainAndTopicAreCreatedQueriedByPageAndDeleted() throws Exception {
        JMSRestfulManager manager = manager("secret");
        assertTrue(manager.createDomain(List.of("dom1")).get(0).isCreateSuccess());
        assertTrue(manager.startDomain(List.of("dom1")).get(0).isSuccess());
        // Three clients join and 12 leaves, so 11 and 13 remain in dom1.
        for (String clientId : Arrays.asList("11", "12", "13")) {
            manager.joinDomain("dom1", clientId);
        }
        manager.exitDomain("dom1", "12");
        List<CreateOrDeleteTopicResult> topics = manager.createTopic(List.of(topic("dom1", "t1")));
        assertTrue(topics.get(0).isSuccess());

        // Page 2 with a page size of 1: clientNum counts both remaining clients, while the page
        // holds only the second one, 13.
        QueryDomainResult page = manager.queryDomain("dom1", 2, 1);
        assertEquals("dom1", page.getDomainName());
        assertEquals(1, page.getState());
        assertEquals(2, page.getClientNum());
        assertEquals(1, page.getClients().size());
        assertEquals("13", page.getClients().get(0).getClientId());

        DeleteTopicInfo delete = new DeleteTopicInfo();
        delete.setDomainName("dom1");
        delete.setTopicName("t1");
        assertTrue(manager.deleteTopic(List.of(delete)).get(0).isSuccess());
        assertTrue(manager.deleteDomain(List.of("dom1")).get(0).isCreateSuccess());
        // Once the domain is deleted, queryDomain throws instead of returning an empty result.
        assertThrows(JMSClientException.class, () -> manager.queryDomain("dom1", 1, 10));
    }

    @Test
    void aFailedBatchReportsOnlyTheEntriesTheManagerNames() throws Exception {
        JMSRestfulManager manager = manager("secret");
        // dom2 is created first, so the batch below fails only for its first entry.
        manager.createDomain(List.of("dom2"));
        // The batch is not all-or-nothing: dom3 is still created, and the failed entry carries the
        // server's message.
        List<CreateOrDeleteDomainResult> domains = manager.createDomain(Arrays.asList("dom2", "dom3"));
        assertFalse(domains.get(0).isCreateSuccess());
        assertEquals("domain exists", domains.get(0).getMessage());
        assertTrue(domains.get(1).isCreateSuccess());

        // An unknown domain fails only its own entry, and that result names the domain it failed
        // for.
        List<SetDomainResult> set = manager.restartDomain(Arrays.asList("dom3", "nodom"));
        assertTrue(set.get(0).isSuccess());
        assertFalse(set.get(1).isSuccess());
        assertEquals("nodom", set.get(1).getDomainName());

        // With this strategy value set for dom2, the two-topic batch below creates a and refuses
        // b.
        manager.setDomainStrategy(DomainStrategy.getTopicStrategyInstance("dom2", 1));
        List<CreateOrDeleteTopicResult> topics = manager.createTopic(Arrays.asList(topic("dom2", "a"), topic("dom2", "b")));
        assertTrue(topics.get(0).isSuccess());
        assertFalse(topics.get(1).isSuccess());
        assertEquals("b", topics.get(1).getTopicName());
        // An empty batch is refused by throwing, not by returning an empty list.
        assertThrows(JMSClientException.class, () -> manager.createTopic(Collections.emptyList()));
        // Cleanup, so the shared server no longer holds these domains.
        manager.deleteDomain(Arrays.asList("dom2", "dom3"));
    }

    @Test
    void clusterSettingsAndLinks() throws Exception {
        JMSRestfulManager manager = manager("secret");
        // The middle value -1 is accepted, while 33 in the same place makes the call throw.
        manager.setResourceStrategy(10, -1, 100);
        assertThrows(JMSClientException.class, () -> manager.setResourceStrategy(10, 33, 100));
        manager.setAliveStrategy(0);
        manager.setClusterLoadBalancing(LoadBalanceType.BY_DOMAIN_NAME_AND_TOPIC);
        // With this limit set to 0, creating dom4 reports failure in its result instead of
        // throwing.
        manager.setClusterMaxDomainCount(0);
        assertFalse(manager.createDomain(List.of("dom4")).get(0).isCreateSuccess());
        manager.setClusterMaxDomain(100);

        LinkInfo link = new LinkInfo();
        link.setLinkNo(7);
        link.setProtoType(LinkInfo.ProtoType.Cluster);
        link.setConnectionType(LinkInfo.ConnectionType.FrequentLink);
        link.setStatus(LinkInfo.Status.Enable);
        // setLink answers with the links it set, identified by their link number.
        assertEquals(7, manager.setLink(List.of(link)).get(0).getLinkNo());
        // The lookup returns all three enum settings exactly as they were set.
        LinkInfo back = manager.lookUpLink(List.of(7)).get(0);
        assertEquals(LinkInfo.ProtoType.Cluster, back.getProtoType());
        assertEquals(LinkInfo.ConnectionType.FrequentLink, back.getConnectionType());
        assertEquals(LinkInfo.Status.Enable, back.getStatus());
        // Only link 7 was set, so looking up 8 throws.
        assertThrows(JMSClientException.class, () -> manager.lookUpLink(List.of(8)));
    }

    @Test
    void aWrongPasswordFailsTheLogin() {
        // The wrong password surfaces on the first call that needs a login, and the exception
        // carries the server's error text.
        JMSClientException e = assertThrows(JMSClientException.class, () -> manager("wrong").createDomain(List.of("dom5")));
        assertEquals("wrong account or password", e.getErrorMessage());
    }

    @Test
    void anExpiredTokenIsRenewed() throws Exception {
        JMSRestfulManager manager = manager("secret");
        manager.createDomain(List.of("dom6"));
        // All tokens are dropped between two calls. The delete must still succeed, so the manager
        // has to obtain a new token and complete the request.
        server.expireTokens();
        assertTrue(manager.deleteDomain(List.of("dom6")).get(0).isCreateSuccess());
    }
}
