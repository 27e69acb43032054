/*
 * Integer codes for three replay index kinds, shared as interface constants.
 */
package com.daldario.client.replay.common;

public interface ReplayIndexType {
	public static final int TIME_INDEX = 0;
	public static final int SETP_INDEX = 1;
	public static final int BATCH_INDEX = 2;
}
