/*
 * A CommonMessage subclass that carries a raw byte body with timeout and delay values, an
 * encryption type and key, a request-data number, a reply model and a list of service names. All
 * fields are set and read through plain accessors with no validation, and the time units named in
 * the field comments are not converted or enforced here.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;

import java.util.Arrays;
import java.util.List;

public class Request extends CommonMessage {

    /**
     * 消息体
     */
    private byte[] body;

    /**
     * 超时时间 ms s
     */
    private int time;

    /**
     * 延时时间 ms s
     */
    private int delayTime;

    /**
     * 消息加密类型
     */
    private int encryptType;

    /**
     * 消息加密Key
     */
    private String encryptKey;

    /**
     * 消息序号 0 订阅关系 1 消息
     */
    private int requestData;

    /**
     * 消息同步异步
     */
    private int replyModel;

    /**
     * 关联的服务名称
     * 用于响应路由
     */
    private List<String> svcnames;

    /**
     * Returns the stored list itself, not a copy, and null until setSvcnames is called.
     */
    public List<String> getSvcnames() {
        return svcnames;
    }

    public void setSvcnames(List<String> svcnames) {
        this.svcnames = svcnames;
    }

    public int getRequestData() {
        return requestData;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Returns the same array that was set, so changes a caller makes to its bytes show up in this
     * request.
     */
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getReplyModel() {
        return replyModel;
    }

    public void setReplyModel(int replyModel) {
        this.replyModel = replyModel;
    }

    @Override
    public String toString() {
        // The body is printed by Arrays.toString as decimal byte values, for example [72, 105] for
        // two bytes, and as null when it was never set.
        return "Request{" +
                "body=" + Arrays.toString(body) +
                ", time=" + time +
                ", delayTime=" + delayTime +
                ", encryptType=" + encryptType +
                ", encryptKey='" + encryptKey + '\'' +
                ", requestData=" + requestData +
                ", replyModel=" + replyModel +
                ", svcnames=" + svcnames +
                '}';
    }
}
