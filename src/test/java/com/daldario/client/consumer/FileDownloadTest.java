/*
 * Sends files through a queue producer and a topic producer, then downloads them with pull
 * consumers and checks that each written file matches the sent bytes exactly. A fresh
 * StandInServer holding queue files and topic news in dom1 is started before each test and shut
 * down after it. Files are made under a JUnit temporary directory. Consumers are started only
 * after both files were sent. Each kind of download is done once synchronously and once through a
 * DownloadCallback that completes a CompletableFuture.
 */
package com.daldario.client.consumer;

import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.pair.JMSPairProducer;
import com.daldario.client.producer.topic.JMSTopicProducer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FileDownloadTest {
    /**
     * JUnit makes a new directory for each test, so sent and downloaded files never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private String addr;

    @BeforeEach
    void start() throws Exception {
        // A new server per test, so messages left in files or news by one test do not reach the
        // next.
        server = new StandInServer(0).addQueue("dom1", "files").addTopic("dom1", "news").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    @Test
    void queueAndTopicConsumersWriteTheFilesThatWereSent() throws Exception {
        File small = file("small.txt", 1000);
        // An odd length, so no even part size divides it and a last, shorter part is left over.
        File big = file("big.bin", 5 * 1024 * 1024 + 7);
        JMSPairProducer pair = new JMSPairProducer("pg1");
        JMSTopicProducer topic = new JMSTopicProducer("pg2");
        JMSPairPullConsumer queueConsumer = new JMSPairPullConsumer("cg1");
        JMSTopicPullConsumer topicConsumer = new JMSTopicPullConsumer("cg2");
        try {
            start(pair, topic);
            // Small is sent before big on both routes, so each consumer's first download is
            // expected to be small.
            for (File file : new File[]{small, big}) {
                assertEquals(SendStatus.SEND_OK, pair.sendFile(new FileMessage("files", file), 10000).getSendStatus());
                assertEquals(SendStatus.SEND_OK, topic.sendFile(new FileMessage("news", file), 10000).getSendStatus());
            }
            queueConsumer.setNamesrvAddr(addr);
            queueConsumer.setDomain("dom1");
            queueConsumer.subscribe("files");
            queueConsumer.start();
            topicConsumer.setNamesrvAddr(addr);
            topicConsumer.setDomain("dom1");
            topicConsumer.subscribe("news");
            topicConsumer.start();

            Path queueDir = Files.createDirectories(dir.resolve("queue"));
            // what an earlier, broken download left behind
            Files.write(queueDir.resolve(small.getName()), new byte[10]);
            assertWritten(small, queueDir, queueConsumer.pullFileMessage(queueDir.toString(), 10000));
            CompletableFuture<DownloadResult> queueAsync = new CompletableFuture<>();
            // The callback completes the future, and get waits at most 10 seconds, so a callback
            // that never fires fails the test instead of hanging it.
            queueConsumer.pullFileMessage(queueDir.toString(), 10000, callback(queueAsync));
            assertWritten(big, queueDir, queueAsync.get(10, TimeUnit.SECONDS));

            Path topicDir = Files.createDirectories(dir.resolve("topic"));
            // Two PullContinue calls in turn give small and then big, so the second continues
            // after the first.
            assertWritten(small, topicDir, topicConsumer.pullFileMessage(topicDir.toString(), PullType.PullContinue, -1, 10000));
            CompletableFuture<DownloadResult> topicAsync = new CompletableFuture<>();
            topicConsumer.pullFileMessage(topicDir.toString(), PullType.PullContinue, -1, 10000, callback(topicAsync));
            assertWritten(big, topicDir, topicAsync.get(10, TimeUnit.SECONDS));
        } finally {
            // Shut down in reverse order of creation, in finally, so all four stop even after a
            // failed assertion.
            topicConsumer.shutdown();
            queueConsumer.shutdown();
            topic.shutdown();
            pair.shutdown();
        }
    }

    @Test
    void anEmptyPathMeansTheDirectoryOfJmscliFilesDirAndAFileIsNoDirectory() throws Exception {
        String filesDir = System.getenv("JMSCLIFILESDIR");
        // The test is skipped, not failed, when JMSCLIFILESDIR is not set.
        assumeTrue(filesDir != null, "the build sets JMSCLIFILESDIR");
        Path defaultDir = Files.createDirectories(Path.of(filesDir));
        File sent = file("default.txt", 100);
        // Removes a copy from an earlier run, so the assertion below sees only this download's
        // file.
        Files.deleteIfExists(defaultDir.resolve(sent.getName()));
        JMSPairProducer pair = new JMSPairProducer("pg3");
        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg3");
        try {
            start(pair);
            pair.sendFile(new FileMessage("files", sent), 10000);
            consumer.setNamesrvAddr(addr);
            consumer.setDomain("dom1");
            consumer.subscribe("files");
            consumer.start();
            // The path of an existing file is refused as a target directory.
            assertThrows(JMSClientException.class, () -> consumer.pullFileMessage(sent.getPath(), 10000));
            // The only file sent arrives here, so the failed call above did not consume the
            // message.
            assertWritten(sent, defaultDir, consumer.pullFileMessage("", 10000));
        } finally {
            consumer.shutdown();
            pair.shutdown();
        }
    }

    /**
     * The pair producer is always started; topic producers are optional and started after it, all
     * in dom1.
     */
    private void start(JMSPairProducer pair, JMSTopicProducer... topics) throws Exception {
        pair.setNamesrvAddr(addr);
        pair.setDomain("dom1");
        pair.start();
        for (JMSTopicProducer topic : topics) {
            topic.setNamesrvAddr(addr);
            topic.setDomain("dom1");
            topic.start();
        }
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a file of a given size has the same content on every run. Sent
        // files live under sent/, apart from the download directories.
        new Random(size).nextBytes(data);
        return Files.write(Files.createDirectories(dir.resolve("sent")).resolve(name), data).toFile();
    }

    /**
     * Checks the status, the reported name, and every byte of the file written in the target
     * directory under the sent name.
     */
    private static void assertWritten(File sent, Path to, DownloadResult result) throws Exception {
        assertEquals(DownloadFileStatus.DOWNLOAD_OK, result.getStatus());
        assertEquals(sent.getName(), result.getFileName());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(to.resolve(sent.getName())));
    }

    /**
     * Turns the callback into the future: success completes it, an exception completes it
     * exceptionally, so get rethrows the failure.
     */
    private static DownloadCallback callback(CompletableFuture<DownloadResult> result) {
        return new DownloadCallback() {
            @Override
            public void onSuccess(DownloadResult pullResult) {
                result.complete(pullResult);
            }

            @Override
            public void onException(Throwable e) {
                result.completeExceptionally(e);
            }
        };
    }
}
