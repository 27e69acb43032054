/*
 * Contract for recording latency faults per item, checking whether an item is available, removing
 * items, and picking a fallback.
 */
package com.daldario.client.latency;

public interface LatencyFaultTolerance<T> {
    void updateFaultItem(final T name, final long currentLatency, final long notAvailableDuration);

    boolean isAvailable(final T name);

    void remove(final T name);

    T pickOneAtLeast();
}
