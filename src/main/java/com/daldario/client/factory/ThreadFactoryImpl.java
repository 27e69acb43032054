package com.daldario.client.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names the threads of a pool with a prefix and a running number.
 */
public class ThreadFactoryImpl implements ThreadFactory {
    private final AtomicLong threadIndex = new AtomicLong(0);
    private final String threadNamePrefix;

    public ThreadFactoryImpl(final String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet makes numbering start at 1 and stay unique under concurrent calls:
        // prefix "pool-" gives "pool-1", "pool-2".
        return new Thread(r, threadNamePrefix + this.threadIndex.incrementAndGet());
    }
}
