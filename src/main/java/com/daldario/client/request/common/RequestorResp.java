package com.daldario.client.request.common;

/**
 * A replier's answer to a request: the requestor it goes to, the request's id and request data
 * (as received with the RequestMessage) and the answer body.
 */
public class RequestorResp {
    /**
     * Taken from the answered RequestMessage's requestorID; it decides which requester receives
     * this answer.
     */
    private String requestorID;
    private int requestId;
    private int requestData;
    private byte[] body;

    public String getRequestorID() {
        return requestorID;
    }

    public void setRequestorID(String requestorID) {
        this.requestorID = requestorID;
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

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
