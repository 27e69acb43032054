/*
 * Declares three file send states: SEND_FAIL, SEND_CONTINUE and SEND_END.
 */
package com.daldario.client.producer;

public enum FileStatus {
    SEND_FAIL,
    SEND_CONTINUE,
    SEND_END
}
