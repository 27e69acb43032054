/*
 * The three pull outcomes a PullFileResult can report.
 */
package com.daldario.client.consumer;

public enum PullStatus {
    FOUND,
    NO_NEW_MSG,
    NO_EFFECT_MSG,
}
