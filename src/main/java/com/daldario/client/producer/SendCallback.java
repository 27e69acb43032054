/*
 * Handles the outcome of an asynchronous single send: success result or exception.
 */
package com.daldario.client.producer;

public interface SendCallback {
    void onSuccess(final SendResult sendResult);


    void onException(final Throwable e);
}
