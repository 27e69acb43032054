package com.daldario.client.request.common;

import java.util.List;

/**
 * A request of the request/reply model: what a requester sends (body, the service names it asks
 * for, reply model, and in request/response mode the type key and value) and what a replier takes
 * from its broker. A taken request also carries the requester's id and the request id and request
 * data that its answer must echo.
 */
public class RequestMessage {
    private byte[] body;
    /**
     * clientID and requestorID are separate fields. Only requestorID, requestId and requestData
     * have counterparts in RequestorResp.
     */
    private String clientID;
    private String requestorID;
    /**
     * One request may name several services.
     */
    private List<String> svcnames;
    /** 0 waits for the answer, 1 is one-way. */
    private int replyModel;
    /**
     * typeKey and typeValue are read only in request/response mode.
     */
    private String typeKey;
    private String typeValue;
    private int delayTime;
    private String encryptKey;
    private int encryptType;
    /**
     * Set on a taken request. Copy both values unchanged into the RequestorResp, or the requester
     * cannot match the answer to its request.
     */
    private int requestId;
    private int requestData;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public void setRequestorID(String requestorID) {
        this.requestorID = requestorID;
    }

    public List<String> getSvcnames() {
        return svcnames;
    }

    public void setSvcnames(List<String> svcnames) {
        this.svcnames = svcnames;
    }

    public int getReplyModel() {
        return replyModel;
    }

    public void setReplyModel(int replyModel) {
        this.replyModel = replyModel;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestData() {
        return requestData;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }
}
