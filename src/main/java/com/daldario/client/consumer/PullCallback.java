package com.daldario.client.consumer;

/**
 * 异步拉取消息成功失败处理
 * 
 */
public interface PullCallback {

	//成功处理
    void onSuccess(final PullResult pullResult);
    //失败处理
    void onException(final Throwable e);
}
