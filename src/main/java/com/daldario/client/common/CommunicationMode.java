/*
 * Three send styles, synchronous, asynchronous and one-way, with no attached codes.
 */
package com.daldario.client.common;

public enum  CommunicationMode {
    SYNC,
    ASYNC,
    ONEWAY,
}
