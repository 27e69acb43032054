package com.daldario.client.consumer.common;

import java.util.concurrent.CountDownLatch;

/**
 * A latch that opens once it has been counted down the given number of times.
 */
public class CountDownLatch2 {
    private final CountDownLatch latch;

    /**
     * A negative count throws IllegalArgumentException; with 0, await returns at once.
     */
    public CountDownLatch2(int count) {
        this.latch = new CountDownLatch(count);
    }

    public void await() throws InterruptedException {
        latch.await();
    }

    /**
     * Counting down past zero has no effect.
     */
    public void countDown() {
        latch.countDown();
    }
}
