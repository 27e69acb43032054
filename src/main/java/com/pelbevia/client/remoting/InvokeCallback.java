/*
 * Callback type taken by RemotingClient.invokeAsync; it receives a ResponseFuture.
 */
package com.pelbevia.client.remoting;

public interface InvokeCallback {
    void operationComplete(final ResponseFuture responseFuture);
}
