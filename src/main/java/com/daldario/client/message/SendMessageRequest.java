/*
 * Wraps one message for sending as a CommonMessage: a MessageHeader, a MessageAttr and the raw
 * body, each held by reference and null until set. BatchMessageRequest groups these objects into a
 * list.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.MessageAttr;
import com.daldario.client.remoting.common.MessageHeader;

/**
 * 普通的消息请求
 */
public class SendMessageRequest extends CommonMessage {

    /**
     * 消息头
     */
    private MessageHeader messageHeader;

    /**
     * 消息属性
     */
    private MessageAttr messageAttr;

    /**
     * 消息体
     */
    private byte[] body;


    public MessageHeader getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(MessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    public MessageAttr getMessageAttr() {
        return messageAttr;
    }

    public void setMessageAttr(MessageAttr messageAttr) {
        this.messageAttr = messageAttr;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this request.
     */
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

}
