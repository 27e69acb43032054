/*
 * Handles the outcome of an asynchronous file send: success result or exception.
 */
package com.daldario.client.producer;

public interface SendFileCallback {
    void onSuccess(final SendFileResult sendResult);


    void onException(final Throwable e);
}
