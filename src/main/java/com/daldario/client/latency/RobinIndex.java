/*
 * Holds one shared atomic counter, starting at zero, for the whole JVM.
 */
package com.daldario.client.latency;

import java.util.concurrent.atomic.AtomicInteger;

public class RobinIndex {
	public static AtomicInteger index = new AtomicInteger(0);
}
