/*
 * Checks that message ids and SnowflakeIdGenerator ids stay unique when four threads make them at
 * once, and that message ids fit SystemConfig's maximum length. It also checks that a default
 * client id is a number of 1 to 8 digits with no leading zero.
 */
package com.daldario.client.utils;

import com.daldario.client.common.SystemConfig;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageIdUtilsTest {

    @Test
    void messageAndBatchIdsStayUniqueAcrossThreads() throws Exception {
        Set<String> msgIds = ConcurrentHashMap.newKeySet();
        Set<Long> batchIds = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> tasks = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            tasks.add(pool.submit(() -> {
                for (int i = 0; i < 5000; i++) {
                    msgIds.add(MessageIdUtils.createMessageId());
                    batchIds.add(SnowflakeIdGenerator.getInstance().nextId());
                }
            }));
        }
        for (Future<?> task : tasks) {
            // get waits for each task and rethrows anything it threw, so a failing worker fails
            // the test.
            task.get();
        }
        pool.shutdown();
        // 4 threads × 5000 ids = 20000; the sets drop duplicates, so any repeat makes a size
        // smaller.
        assertEquals(20000, msgIds.size());
        assertEquals(20000, batchIds.size());
        assertTrue(msgIds.stream().allMatch(id -> id.length() <= SystemConfig.JMS_MAX_MSG_ID_LEN));
    }

    @Test
    void defaultClientIdIsUpToEightDigitsNotStartingWithZero() {
        for (int i = 0; i < 100; i++) {
            assertTrue(MessageIdUtils.generateNumber().matches("[1-9]\\d{0,7}"));
        }
    }
}
