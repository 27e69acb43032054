/*
 * Runs request/reply between JMSClient and JMSServer over a fresh StandInServer for each test. A
 * server either answers through a registered listener or is polled with receive and answers with
 * send. In both cases the reply copies the request's requestor id, request id and request data and
 * puts "re:" before the body, and the client's request returns it. Clients and servers register
 * their shutdowns when built and are stopped after each test, before the StandInServer.
 */
package com.daldario.client.request;

import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.request.common.SendRequestResult;
import com.daldario.client.request.listener.MessageListenerImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JMSClientServerTest {
    private StandInServer standIn;
    private String addr;
    /**
     * Shutdown actions in the order the servers and clients were started; the AfterEach method
     * runs them before the StandInServer stops.
     */
    private final List<Runnable> shutdowns = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = new StandInServer(0).start();
        addr = "tcp://127.0.0.1:" + standIn.getPort();
    }

    @AfterEach
    void shutdown() {
        shutdowns.forEach(Runnable::run);
        standIn.shutdown();
    }

    @Test
    void listenerAnswersSyncAndAsyncRequests() throws Exception {
        server("echo", false, true);
        JMSClient client = client(false);

        SendRequestResult sync = client.request(request("echo", "ping"), 3000);
        assertEquals(SendStatus.SEND_OK, sync.getSendStatus());
        // The reply carries the requestor id copied from the request, which for this client is its
        // own client id.
        assertEquals(client.getJmsClientId(), sync.getRequestorID());
        assertEquals("re:ping", new String(sync.getBody()));

        CompletableFuture<SendRequestResult> async = new CompletableFuture<>();
        client.request(request("echo", "pong"), new RequestCallback() {
            @Override
            public void onSuccess(SendRequestResult sendRequestResult) {
                async.complete(sendRequestResult);
            }

            @Override
            public void onException(Throwable e) {
                async.completeExceptionally(e);
            }
        }, 3000);
        // The callback runs on another thread, and the future hands its result or exception to the
        // test thread. The 5-second wait is longer than the 3000 ms request timeout.
        assertEquals("re:pong", new String(async.get(5, TimeUnit.SECONDS).getBody()));
    }

    @Test
    void serverWithoutListenerReceivesAndSends() throws Exception {
        receiveAndSend(false);
    }

    @Test
    void clusterModeRoutesThroughTheNameServer() throws Exception {
        // This echo server stays up while receiveAndSend adds a server for "pulled", so the final
        // request checks that a listener server still answers in cluster mode.
        server("echo", true, true);
        receiveAndSend(true);
        assertEquals("re:ping", new String(client(true).request(request("echo", "ping"), 3000).getBody()));
    }

    /**
     * A request nobody answers ends in the client's timeout on every try, and the last one is thrown.
     */
    @Test
    void requestToAnUnservedServiceTimesOut() throws Exception {
        server("echo", false, true);
        // Only an echo server runs, so a request for "nobody" gets no answer; the 200 ms timeout
        // keeps the test short.
        assertThrows(RemotingTimeoutException.class, () -> client(false).request(request("nobody", "ping"), 200));
    }

    private void receiveAndSend(boolean clusterMode) throws Exception {
        JMSServer server = server("pulled", clusterMode, false);
        JMSClient client = client(clusterMode);
        // request blocks until the reply arrives, so it runs on another thread while this one
        // takes the request and answers it. Checked exceptions are wrapped because a Supplier
        // cannot throw them.
        CompletableFuture<SendRequestResult> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return client.request(request("pulled", "ping"), 3000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        PullRequestResult taken = server.receive(10, 3000);
        assertEquals(PullStatus.FOUND, taken.getPullStatus());
        assertEquals(1, taken.getMsgFoundList().size());
        // The answer is built from the pulled request itself, so its ids match the client waiting
        // in answer.
        server.send(answer(taken.getMsgFoundList().get(0)));
        assertEquals("re:ping", new String(answer.get(5, TimeUnit.SECONDS).getBody()));
        // A second receive with a short wait finds nothing, which shows the request was delivered
        // only once.
        assertEquals(PullStatus.NO_NEW_MSG, server.receive(10, 100).getPullStatus());
    }

    /**
     * Builds and starts a server for svcname in group sg-svcname on domain dom1. With listener
     * set, it answers every pulled request itself; otherwise the test must call receive and send.
     */
    private JMSServer server(String svcname, boolean clusterMode, boolean listener) throws Exception {
        JMSServer server = new JMSServer("sg-" + svcname);
        server.setBrokerAddr(addr, clusterMode);
        server.setDomain("dom1");
        server.setSvcname(svcname);
        if (listener) {
            server.registerMessageListener((MessageListenerImpl) (result, context) -> {
                for (RequestMessage message : result.getMsgFoundList()) {
                    try {
                        server.send(answer(message));
                    } catch (Exception e) {
                        // A failed reply stops the rest of this batch and returns RECONSUME_LATER;
                        // replies already sent stay sent.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
        }
        server.start();
        shutdowns.add(server::shutdown);
        return server;
    }

    private JMSClient client(boolean clusterMode) throws Exception {
        JMSClient client = new JMSClient("cg1");
        client.setBrokerAddr(addr, clusterMode);
        client.setDomain("dom1");
        client.start();
        shutdowns.add(client::shutdown);
        return client;
    }

    private static RequestMessage request(String svcname, String body) {
        RequestMessage request = new RequestMessage();
        request.setSvcnames(List.of(svcname));
        request.setBody(body.getBytes());
        return request;
    }

    /**
     * Copies the three fields that tie a reply to its request and puts "re:" before the request
     * body, so "ping" becomes "re:ping".
     */
    private static RequestorResp answer(RequestMessage request) {
        RequestorResp resp = new RequestorResp();
        resp.setRequestorID(request.getRequestorID());
        resp.setRequestId(request.getRequestId());
        resp.setRequestData(request.getRequestData());
        resp.setBody(("re:" + new String(request.getBody())).getBytes());
        return resp;
    }
}
