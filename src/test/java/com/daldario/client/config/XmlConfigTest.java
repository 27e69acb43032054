/*
 * Checks how the XML client configuration is applied. A producer given a file path takes its
 * client id, heartbeat interval and retry count from the file, and later picks up an edited retry
 * count. A file whose configMode is not 1 leaves a ClientConfig unchanged, and a value is trimmed
 * only at its ends.
 */
package com.daldario.client.config;

import com.daldario.client.message.Message;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.pair.JMSPairProducer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A client given setConfigPath reads jmscli.conf.xml when it starts, and its FileMonitor (polling
 * every 5 s) applies a later change of the file.
 */
class XmlConfigTest {

    private static String config(String mode, String address, int retries) {
        // The updateTime of 5 is read back as a 5000 ms heartbeat interval, and retries fills
        // messageRepeatSendCount.
        return "<jmscli><client><configMode>" + mode + "</configMode><managerAddress>" + address
                + "</managerAddress><updateTime>5</updateTime><clientID>7</clientID><messageRepeatSendCount>"
                + retries + "</messageRepeatSendCount></client></jmscli>";
    }

    @Test
    void clientTakesTheFileAndAppliesALaterChange(@TempDir Path dir) throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back.
        StandInServer server = new StandInServer(0).addQueue("dom1", "q1").start();
        String address = "tcp://127.0.0.1:" + server.getPort();
        Path file = dir.resolve(XmlUtils.XML_NAME);
        // The producer gets no broker address except this file's, so the send below succeeds only
        // if the file was applied.
        Files.writeString(file, config("1", address, 2));
        JMSPairProducer producer = new JMSPairProducer("pg1");
        producer.setDomain("dom1");
        producer.setConfigPath(file.toString());
        try {
            producer.start();
            assertEquals("7", producer.getClientId());
            assertEquals(5000, producer.getHeartbeatInterval());
            assertEquals(2, producer.getRetryTimesWhenSendFailed());
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("q1", "x".getBytes())).getSendStatus());

            Files.writeString(file, config("1", address, 10));
            // Allows 15 s, room for about three 5 s polls, before asserting that the new count has
            // been applied.
            long deadline = System.currentTimeMillis() + 15000;
            while (producer.getRetryTimesWhenSendFailed() != 10 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(10, producer.getRetryTimesWhenSendFailed());
        } finally {
            producer.shutdown();
            server.shutdown();
        }
    }

    @Test
    void fileNotInModeOneLeavesTheSettings() throws Exception {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setNamesrvAddr("tcp://127.0.0.1:1");
        ClientConfigContent content = new ClientConfigContent();
        XmlUtils.load(content, new ByteArrayInputStream(config("2", "tcp://127.0.0.1:2", 9).getBytes(StandardCharsets.UTF_8)));
        assertEquals(9, content.getMessageRepeatSendCount());
        clientConfig.resetClientConfig(content);
        assertEquals("127.0.0.1:1", clientConfig.getNamesrvAddr());
        assertEquals(3, clientConfig.getRetryTimesWhenSendFailed());
    }

    @Test
    void aValueKeepsItsInnerSpaces() {
        ClientConfigContent content = new ClientConfigContent();
        XmlUtils.load(content, new ByteArrayInputStream("<jmscli><client><password> a b </password></client></jmscli>".getBytes(StandardCharsets.UTF_8)));
        // Outer spaces are dropped while the inner one stays.
        assertEquals("a b", content.getPassword());
    }
}
