/*
 * Defines how callers record latency faults per key T, ask whether a key may be used, clear its
 * mark, and pick a fallback key.
 */
package com.pelbevia.client.latency;

public interface LatencyFaultTolerance<T> {
    /**
     * 更新故障延迟隔离规避的程度
     */
    void updateFaultItem(final T name, final long currentLatency, final long notAvailableDuration);

    /**
     * 故障隔离规避，是否允许使用该broker
     */
    boolean isAvailable(final T name);

    /**
     * 将该broker的故障标记去除
     */
    void remove(final T name);

    T pickOneAtLeast();

}
