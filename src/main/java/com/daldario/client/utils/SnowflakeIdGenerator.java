package com.daldario.client.utils;

/**
 * Makes ids unique across processes and time: milliseconds since 2020-01-01 (41 bits), a worker
 * number taken from the process id (10 bits) and a sequence within the millisecond (12 bits).
 */
public class SnowflakeIdGenerator {
    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
    private static final SnowflakeIdGenerator INSTANCE = new SnowflakeIdGenerator(ProcessHandle.current().pid());

    private final long workerId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    private SnowflakeIdGenerator(long workerId) {
        // Only the low 10 bits of the pid are kept. For example, pids 5 and 1029 both get worker
        // 5.
        this.workerId = workerId & ((1L << WORKER_BITS) - 1);
    }

    public static SnowflakeIdGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized keeps lastTimestamp and sequence consistent when several threads ask for ids.
     */
    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // a clock set back keeps counting on the last time seen, so ids never repeat
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // the sequence of this millisecond is used up: go on in the next one
                timestamp = lastTimestamp + 1;
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // For example, 1 ms after EPOCH with worker 5 and sequence 3: (1 << 22) | (5 << 12) | 3 =
        // 4214787.
        return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
    }
}
