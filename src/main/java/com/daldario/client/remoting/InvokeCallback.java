/*
 * Callback that receives the ResponseFuture of an asynchronous invocation once it completes.
 */
package com.daldario.client.remoting;

public interface InvokeCallback {
    void operationComplete(final ResponseFuture responseFuture);
}
