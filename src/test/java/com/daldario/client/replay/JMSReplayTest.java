/*
 * Runs JMSReplay against a local StandInServer. Before each test, three messages go to queue q1 of
 * domain dom1 and one goes to q2 of dom2, and then a replay client for dom1 is started with a
 * 64-byte download limit. downloadPlaybackFile must write exactly the bytes the server serves for
 * dom1 into a file named from the domain and the history info. It must leave no .tmp file behind
 * when done, and it must finish a file whose first bytes and offset are already on disk.
 */
package com.daldario.client.replay;

import com.daldario.client.consumer.DownloadFileStatus;
import com.daldario.client.message.Message;
import com.daldario.client.producer.pair.JMSPairProducer;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.PlaybackFileResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class JMSReplayTest {

    /**
     * The 3 given here appears in the expected file name dom1_3.sys.pb.
     */
    private static final DomainHistoryInfo HISTORY = new DomainHistoryInfo(1700000000000L, 3);

    @TempDir
    Path dir;

    private StandInServer server;
    private JMSReplay replay;

    @BeforeEach
    void sendToTwoDomains() throws Exception {
        server = new StandInServer(0).addQueue("dom1", "q1").addQueue("dom2", "q2").start();
        send("dom1", "q1", "first", "second", "third");
        send("dom2", "q2", "elsewhere");
        replay = new JMSReplay("rg1");
        replay.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        replay.setDomain("dom1");
        // The 64-byte limit is what makes the first test a download in chunks rather than in one
        // piece.
        replay.setDownloadMaxSize(64);
        replay.start();
    }

    @AfterEach
    void stop() {
        replay.shutdown();
        server.shutdown();
    }

    @Test
    void downloadsWhatWasSentToTheDomainInChunks() throws Exception {
        byte[] served = server.playbackFile("dom1");

        PlaybackFileResult result = replay.downloadPlaybackFile(dir.toString(), HISTORY, served.length);

        assertEquals(DownloadFileStatus.DOWNLOAD_OK, result.getStatus());
        byte[] file = Files.readAllBytes(dir.resolve("dom1_3.sys.pb"));
        assertArrayEquals(served, file);
        List<String> bodies = new ArrayList<>();
        InputStream in = new ByteArrayInputStream(file);
        // The file is a run of length-delimited MessageBuffer records; parseDelimitedFrom gives
        // null at the end of the stream, which ends the loop.
        for (ClientMessageData.MessageBuffer m; (m = ClientMessageData.MessageBuffer.parseDelimitedFrom(in)) != null; ) {
            bodies.add(m.getData().toStringUtf8());
        }
        // Only dom1's bodies, in send order; the message sent to dom2 must not appear.
        assertEquals(List.of("first", "second", "third"), bodies);
        // The .tmp file holds the offset a download resumes from, and a finished download removes
        // it.
        assertFalse(Files.exists(dir.resolve("dom1_3.sys.pb.tmp")));
    }

    @Test
    void resumesFromTheOffsetInItsTemporaryFile() throws Exception {
        byte[] served = server.playbackFile("dom1");
        // Sets up a half-done download: the first 100 bytes are on disk and 100 is the offset in
        // the .tmp file. The download continues from there, and the finished file must still equal
        // the served bytes.
        Files.write(dir.resolve("dom1_3.sys.pb"), Arrays.copyOf(served, 100));
        Files.write(dir.resolve("dom1_3.sys.pb.tmp"), "100".getBytes());

        replay.downloadPlaybackFile(dir.toString(), HISTORY, served.length);

        assertArrayEquals(served, Files.readAllBytes(dir.resolve("dom1_3.sys.pb")));
    }

    /**
     * Each call starts its own producer for the domain and shuts it down in finally, so a failed
     * send does not leave it connected.
     */
    private void send(String domain, String queue, String... bodies) throws Exception {
        JMSPairProducer producer = new JMSPairProducer("pg-" + domain);
        producer.setNamesrvAddr("tcp://127.0.0.1:" + server.getPort());
        producer.setDomain(domain);
        producer.start();
        try {
            for (String body : bodies) {
                producer.send(new Message(queue, body.getBytes()));
            }
        } finally {
            producer.shutdown();
        }
    }
}
