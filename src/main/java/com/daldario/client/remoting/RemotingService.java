/*
 * Lifecycle pair, start and shutdown, that RemotingClient inherits for remoting components.
 */
package com.daldario.client.remoting;

public interface RemotingService {
    void start();
    void shutdown();
}
