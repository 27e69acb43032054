/*
 * Integer codes choosing where a replay starts: continued or from the beginning.
 */
package com.daldario.client.replay.common;

public interface ReplayType {
	public static final int FROM_CONTINUED = 0;
	public static final int FROM_BEGIN = 1;
}
