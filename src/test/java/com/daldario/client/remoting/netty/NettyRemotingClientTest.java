/*
 * Calls NettyRemotingClient.invokeSync directly against a StandInServer, with no producer or
 * consumer in between. Requests are built by encoding a message through MessageEncoderUtils. The
 * first test checks that each reply carries the opaque id of the request it answers, even after
 * the id was replaced on an encoded command. The second checks that a request the server leaves
 * unanswered ends in RemotingTimeoutException.
 */
package com.daldario.client.remoting.netty;

import com.daldario.client.message.Request;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NettyRemotingClientTest {
    private static StandInServer server;
    private static NettyRemotingClient client;
    private static String addr;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0).start();
        client = new NettyRemotingClient(new NettyClientConfig());
        client.start();
        addr = "127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() {
        client.shutdown();
        server.shutdown();
    }

    @Test
    void replyIsMatchedToItsRequest() throws Exception {
        CommonMessage heartbeat = new CommonMessage();
        heartbeat.setCommandType(3);
        heartbeat.setClientId("client-1");
        RemotingCommand first = MessageEncoderUtils.MessageEncoderToRemotingCommand(heartbeat);
        // A resend gets a fresh id after its body was encoded, as the async retries do.
        RemotingCommand resend = MessageEncoderUtils.MessageEncoderToRemotingCommand(heartbeat);
        resend.setOpaque(RemotingCommand.createNewRequestId());
        for (RemotingCommand request : List.of(first, resend)) {
            // Each request is sent synchronously with the limit 3000 and must get command type 503
            // and a heartbeat response body back.
            RemotingCommand response = client.invokeSync(addr, request, 3000);
            assertEquals(503, response.getCommandType());
            // Matching opaque ids tie each reply to its request, including the resend, whose id
            // differs from the one it was encoded with.
            assertEquals(request.getOpaque(), response.getOpaque());
            assertTrue(response.getMessage() instanceof ClientMessageData.SLClientHeartbeatResponse);
        }
    }

    @Test
    void requestWithoutAnswerTimesOut() {
        Request request = new Request();
        request.setCommandType(1019);
        request.setClientId("client-1");
        request.setProducerID("requestor-1");
        request.setSvcnames(Collections.singletonList("service-1"));
        request.setBody("ping".getBytes());
        RemotingCommand command = MessageEncoderUtils.MessageEncoderToRemotingCommand(request);
        // With the limit 300, the unanswered request fails with RemotingTimeoutException instead
        // of returning.
        assertThrows(RemotingTimeoutException.class, () -> client.invokeSync(addr, command, 300));
    }
}
