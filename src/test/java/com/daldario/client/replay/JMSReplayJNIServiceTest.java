/*
 * Checks the replay service's lifecycle against a small config file. initContext reads the file,
 * and buildQueryIndex passes each non-empty line to a callback and indexes what the callback
 * returns. A replay then sends that indexed data, and destroyContext closes the context. The
 * config is rewritten before each test, and a replay asked for before any index is built must
 * report failure.
 */
package com.daldario.client.replay;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMSReplayJNIServiceTest {

    @TempDir
    Path dir;

    private final JMSReplayJNIService service = new JMSReplayJNIService();
    private Path config;

    @BeforeEach
    void writeConfig() throws Exception {
        // Four lines, the third one empty; the index test expects only the three non-empty lines
        // to reach the callback.
        config = Files.write(dir.resolve("replay.conf"), "first\nsecond\n\nthird\n".getBytes());
    }

    @Test
    void replaysWhatTheIndexCallbackReturned() {
        assertTrue(service.initContext(config.toString()) > 0);
        List<String> items = new ArrayList<>();
        int indexed = service.buildQueryIndex(1 | 2, item -> {
            items.add(new String(item));
            return (new String(item) + "!").getBytes();
        });
        assertEquals(3, indexed);
        assertEquals(List.of("first", "second", "third"), items);

        ReplayResult result = service.replayByDomain("dom1", 2);

        assertEquals(ReplayStatus.REPLAY_STATUS_SUCCESS, result.getReplayStatus());
        // Three indexed items replayed with the 2 given to replayByDomain give 3 × 2 = 6. The size
        // is twice the 19 bytes of "first!", "second!" and "third!" (6 + 7 + 6), so 38.
        assertEquals(6, result.getReplayCount());
        assertEquals(2 * "first!second!third!".length(), result.getReplaySize());
        assertEquals(0, service.destroyContext());
    }

    @Test
    void aReplayBeforeAnyIndexFails() {
        service.initContext(config.toString());
        try {
            assertEquals(ReplayStatus.REPLAY_STATUS_FAILED, service.replayByTime(System.currentTimeMillis(), 1).getReplayStatus());
        } finally {
            service.destroyContext();
        }
    }
}
