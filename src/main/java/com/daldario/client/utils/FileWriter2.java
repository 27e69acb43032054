/*
 * Writes byte data to a file channel on one background thread, and also appends hex text lines to
 * a temporary FileWriter. startWrite queues each non-empty array, in call order, onto a
 * single-thread executor. endWrite queues the channel close behind those writes, shuts the
 * executor down and blocks until the close task has run. Because of that order, every earlier
 * write has finished when endWrite returns. Later startWrite calls are rejected by the shut-down
 * executor.
 */
package com.daldario.client.utils;

import com.daldario.client.common.UtilAll;
import com.daldario.client.consumer.common.CountDownLatch2;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileWriter2 {

    private final FileChannel fileChannel;
    private final ExecutorService thread;
    /**
     * Counted down only by the close task that endWrite queues, which lets endWrite wait for it.
     */
    private final CountDownLatch2 countDownLatch = new CountDownLatch2(1);

    public FileWriter2(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
        this.thread = Executors.newSingleThreadExecutor();
    }


    public void startWriteTempFile( FileWriter tempFileWriter, byte[] data) {
        try {
            // Each array becomes one hex line; any failure is printed rather than thrown.
            tempFileWriter.write( UtilAll.byte2Hex(data) + System.getProperty("line.separator"));
            //及时把数据写出，不留在缓存区
            tempFileWriter.flush();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void endWriteTempFile(FileWriter tempFileWriter) {
        try {
            tempFileWriter.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startWrite(final byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        thread.execute(() -> runOnce(data));
    }

    public void endWrite() {
        thread.execute(() -> {
            try {
                fileChannel.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // In finally so that the waiting endWrite is released even when close throws.
                countDownLatch.countDown();
            }
        });
        thread.shutdown();

        try {
            // An interrupt ends the wait silently, possibly before the channel is closed.
            countDownLatch.await();
        } catch (InterruptedException ignored) {
        }
    }

    private void runOnce(byte[] bytes) {
            FileUtils.writeFile(fileChannel, bytes);
    }
}
