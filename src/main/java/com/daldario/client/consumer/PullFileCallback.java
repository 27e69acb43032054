/*
 * Callback pair for an asynchronous file pull: onSuccess receives the result, and onException
 * receives the failure.
 */
package com.daldario.client.consumer;

//异步拉取文件回调
public interface PullFileCallback {
    void onSuccess(final PullFileResult pullResult);

    void onException(final Throwable e);
}
