/*
 * Outcome codes for a send: SEND_OK, SEND_FAILED or FILE_EXIST.
 */
package com.daldario.client.producer;

public enum SendStatus {
    SEND_OK,
    SEND_FAILED,
    FILE_EXIST
}
