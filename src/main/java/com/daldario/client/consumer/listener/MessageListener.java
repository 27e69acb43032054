/*
 * Empty marker interface extended by both the concurrent and orderly listener types.
 */
package com.daldario.client.consumer.listener;

public interface MessageListener {
}
