/*
 * Receives the outcome of an asynchronous file download: a DownloadResult, or the Throwable that
 * ended it.
 */
package com.daldario.client.consumer;

/**
 * @Title: 文件拉取请求回调接口
 * @Package com.daldario.client.consumer
 */
public interface DownloadCallback {

    void onSuccess(final DownloadResult pullResult);

    void onException(final Throwable e);
}
