/*
 * Kinds of registration a client can declare; no codes are attached.
 */
package com.daldario.client.common;

public enum  ClientRegisterType {
    MANAGER,
    PUBLISH_SUBSCRIBE,
    REQUEST,
    REQUEST_CLUSTER,
    REPLY_CLUSTER,
    REPLAY,
}
