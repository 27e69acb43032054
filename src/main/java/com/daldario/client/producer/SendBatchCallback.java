/*
 * Handles the outcome of an asynchronous batch send: success result or exception.
 */
package com.daldario.client.producer;

public interface SendBatchCallback {
    void onSuccess(final SendBatchResult sendResult);


    void onException(final Throwable e);
}
