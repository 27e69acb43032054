/*
 * Pairs a SendBatchResult with an optional exception and a times count; every field starts as null
 * or 0 and is filled in through setters.
 */
package com.daldario.client.message;

import com.daldario.client.producer.SendBatchResult;

/**
 * 消息返回结果
 */
public class MessageBatchResult {

    /**
     * 发生异常时的对象
     */
    private Exception exception;

    /**
     * 发送结果
     */
    private SendBatchResult sendBatchResult;

    private int times;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * The accessor names say SendResult, but they read and write the sendBatchResult field, which
     * toString prints under that field name.
     */
    public SendBatchResult getSendResult() {
        return sendBatchResult;
    }

    public void setSendResult(SendBatchResult sendResult) {
        this.sendBatchResult = sendResult;
    }


    @Override
    public String toString() {
        // Unlike FileMessageResult, this text includes the exception, under the label
        // MessageResult.
        return "MessageResult{" +
                "exception=" + exception +
                ", sendBatchResult=" + sendBatchResult +
                ", times=" + times +
                '}';
    }
}
