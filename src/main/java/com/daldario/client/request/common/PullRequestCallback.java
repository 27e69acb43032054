package com.daldario.client.request.common;

/**
 * The outcome of an asynchronous receive of a replier: the requests taken, or the exception.
 */
public interface PullRequestCallback {
    void onSuccess(final PullRequestResult pullResult);

    /**
     * Gets the Throwable that ended the receive; no result comes with it.
     */
    void onException(final Throwable e);
}
