/*
 * Immutable result handed to a requester: send status, requestor id and answer bytes. The body
 * array is stored and returned as passed, so callers share it.
 */
package com.daldario.client.request.common;

import com.daldario.client.producer.SendStatus;

/**
 * A requester's result: the send status, the requester id the answer came for, and the answer.
 */
public class SendRequestResult {
    private final SendStatus sendStatus;
    private final String requestorID;
    private final byte[] body;

    public SendRequestResult(SendStatus sendStatus, String requestorID, byte[] body) {
        this.sendStatus = sendStatus;
        this.requestorID = requestorID;
        this.body = body;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        // The answer is logged only by its length, 0 when the body is null.
        return "SendRequestResult [sendStatus=" + sendStatus + ", requestorID=" + requestorID
                + ", bodyLength=" + (body == null ? 0 : body.length) + "]";
    }
}
