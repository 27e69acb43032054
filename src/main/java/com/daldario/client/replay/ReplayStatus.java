/*
 * Two-valued outcome flag, success or failure, used by the replay result holders.
 */
package com.daldario.client.replay;

public enum ReplayStatus {
    REPLAY_STATUS_SUCCESS,
    REPLAY_STATUS_FAILED;
}
