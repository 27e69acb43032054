/*
 * Two-state flag for whether a resumable transfer is in progress.
 */
package com.daldario.client.common;

public enum BreakPointState {
    /** 断点未续传 */
    NO_SEQUEL,
    /** 在断点续传中 */
    CONTINUATION;
}
