/*
 * Gives each thread its own counter, which starts at a random value and rises by one per call.
 */
package com.daldario.client.latency;

import java.util.Random;

public class ThreadLocalIndex {
    private final ThreadLocal<Integer> threadLocalIndex = new ThreadLocal<Integer>();
    private final Random random = new Random();

    public int getAndIncrement() {
        Integer index = this.threadLocalIndex.get();
        if (null == index) {
            // The random seed makes threads begin at different points instead of all starting at
            // zero.
            index = Math.abs(random.nextInt());
            this.threadLocalIndex.set(index);
        }

        index = index + 1;
        this.threadLocalIndex.set(index);
        // Once the stored counter wraps past Integer.MAX_VALUE it turns negative, and taking the
        // absolute value makes later results count down.
        return Math.abs(index);
    }

    @Override
    public String toString() {
        return "ThreadLocalIndex{" +
                "threadLocalIndex=" + threadLocalIndex.get() +
                '}';
    }
}
