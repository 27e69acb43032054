/*
 * Sends files through the pair producer to queue "files" and through the topic producer to topic
 * "news", then downloads from the queue and compares each file byte for byte with its original.
 * Each test gets a fresh temp directory, a fresh server and a started pair producer, all torn down
 * afterwards. One test covers whole, chunked, callback and multi-part sends. Another breaks an
 * upload on the server, resends it, and checks a repeat send with and without continuation; the
 * last checks that a missing path and a directory are refused.
 */
package com.daldario.client.producer;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.consumer.DownloadFileStatus;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSendTest {
    /** Above the 4 MiB a file may carry in its first request, so it goes in chunks. */
    private static final int BIG = 5 * 1024 * 1024 + 123;

    /**
     * JUnit creates this directory before each test, and all source files and download targets
     * live in it.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private String addr;
    private JMSPairProducer producer;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(0).addQueue("dom1", "files").addTopic("dom1", "news").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
        producer = new JMSPairProducer("pg1");
        producer.setNamesrvAddr(addr);
        producer.setDomain("dom1");
        producer.start();
    }

    @AfterEach
    void stop() {
        // Shuts down the producer first, then the server it is connected to.
        producer.shutdown();
        server.shutdown();
    }

    @Test
    void filesAreSentWholeInChunksAndInParts() throws Exception {
        File big = file("big.bin", BIG);
        File small = file("small.txt", 1000);
        // Same size as big but a different name, so its seed and therefore its bytes differ.
        File multi = file("multi.bin", BIG);
        assertEquals(SendStatus.SEND_OK, producer.sendFile(new FileMessage("files", big), 10000).getSendStatus());
        CompletableFuture<SendFileResult> async = new CompletableFuture<>();
        // Each callback send is awaited before the next send starts, which keeps the queue in the
        // order assertDownloaded expects.
        producer.sendFile(new FileMessage("files", small), callback(async), 10000);
        assertEquals(SendStatus.SEND_OK, async.get(10, TimeUnit.SECONDS).getSendStatus());
        CompletableFuture<SendFileResult> parts = new CompletableFuture<>();
        producer.sendMultiFile(new FileMessage("files", multi), callback(parts), 10000);
        assertEquals(SendStatus.SEND_OK, parts.get(10, TimeUnit.SECONDS).getSendStatus());

        JMSTopicProducer topic = new JMSTopicProducer("pg2");
        topic.setNamesrvAddr(addr);
        topic.setDomain("dom1");
        topic.start();
        try {
            // The topic sends are only checked for SEND_OK; assertDownloaded reads queue "files"
            // alone.
            assertEquals(SendStatus.SEND_OK, topic.sendFile(new FileMessage("news", big), 10000).getSendStatus());
            CompletableFuture<SendFileResult> topicAsync = new CompletableFuture<>();
            topic.sendFile(new FileMessage("news", small), callback(topicAsync), 10000);
            assertEquals(SendStatus.SEND_OK, topicAsync.get(10, TimeUnit.SECONDS).getSendStatus());
        } finally {
            topic.shutdown();
        }
        // The queue order matches the three sends above: big, then small, then multi.
        assertDownloaded(big, small, multi);
    }

    @Test
    void anInterruptedUploadResumesFromTheBrokersOffset() throws Exception {
        File big = file("resumed.bin", BIG);
        // The server is told to interrupt the upload, so the first sendFile of this file must fail
        // with JMSClientException.
        server.files().interruptUploadAfter(1);
        assertThrows(JMSClientException.class, () -> producer.sendFile(new FileMessage("files", big), 10000));
        // Sending the same file again now completes with SEND_OK.
        SendFileResult resumed = producer.sendFile(new FileMessage("files", big), 10000);
        assertEquals(SendStatus.SEND_OK, resumed.getSendStatus());
        // continuation of a file the broker holds whole; without continuation it is sent again
        assertEquals(SendStatus.FILE_EXIST, producer.sendFile(new FileMessage("files", big), 10000).getSendStatus());
        // NO_SEQUEL switches continuation off, so the same file is stored a second time and the
        // send returns SEND_OK instead of FILE_EXIST.
        producer.setBreakPointTrans(BreakPointState.NO_SEQUEL);
        assertEquals(SendStatus.SEND_OK, producer.sendFile(new FileMessage("files", big), 10000).getSendStatus());
        // Two copies of big are in the queue, the resumed one and the NO_SEQUEL one; the
        // FILE_EXIST attempt adds nothing.
        assertDownloaded(big, big);
    }

    @Test
    void aMissingFileOrADirectoryIsRefused() {
        JMSClientException missing = assertThrows(JMSClientException.class,
                () -> producer.sendFile(new FileMessage("files", dir.resolve("none.bin").toFile()), 10000));
        // The missing path is refused with a message containing "does not exist", and the
        // directory with one containing "directory".
        assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());
        JMSClientException directory = assertThrows(JMSClientException.class,
                () -> producer.sendFile(new FileMessage("files", dir.toFile()), 10000));
        assertTrue(directory.getMessage().contains("directory"), directory.getMessage());
    }

    /**
     * Writes size random bytes seeded with size plus the name's hash and returns the written file;
     * for example, size 1000 and "small.txt" always give the same 1000 bytes.
     */
    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size + name.hashCode()).nextBytes(data);
        return Files.write(dir.resolve(name), data).toFile();
    }

    /**
     * The queue holds exactly these files, in order, and byte for byte.
     */
    private void assertDownloaded(File... sent) throws Exception {
        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg1");
        consumer.setNamesrvAddr(addr);
        consumer.setDomain("dom1");
        consumer.subscribe("files");
        consumer.start();
        try {
            for (int i = 0; i < sent.length; i++) {
                // Each download gets its own directory because the downloaded file keeps the sent
                // file's name, and one file can be queued twice, as big is in the resume test.
                Path to = Files.createDirectories(dir.resolve("down" + i));
                DownloadResult result = consumer.pullFileMessage(to.toString(), 10000);
                assertEquals(DownloadFileStatus.DOWNLOAD_OK, result.getStatus());
                assertArrayEquals(Files.readAllBytes(sent[i].toPath()), Files.readAllBytes(to.resolve(sent[i].getName())));
            }
            Path to = Files.createDirectories(dir.resolve("after"));
            // Once every sent file has been pulled, one more pull reports DOWNLOAD_FILE_NOT_EXIST,
            // so no extra file was queued.
            assertEquals(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST, consumer.pullFileMessage(to.toString(), 10000).getStatus());
        } finally {
            consumer.shutdown();
        }
    }

    /**
     * Routes the file callback into the future: success completes it, and failure completes it
     * exceptionally so get throws.
     */
    private static SendFileCallback callback(CompletableFuture<SendFileResult> result) {
        return new SendFileCallback() {
            @Override
            public void onSuccess(SendFileResult sendResult) {
                result.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                result.completeExceptionally(e);
            }
        };
    }
}
