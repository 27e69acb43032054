package com.daldario.client.request.common;

/**
 * The outcome of an asynchronous request: the answer, or the exception that ended it.
 */
public interface RequestCallback {
    void onSuccess(final SendRequestResult sendRequestResult);

    /**
     * Gets the Throwable that ended the request; no answer comes with it.
     */
    void onException(final Throwable e);
}
