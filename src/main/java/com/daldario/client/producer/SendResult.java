/*
 * Status and message id are final, while brokerId is left null by the two-argument constructor and
 * can be filled in later with setBrokerId.
 */
package com.daldario.client.producer;

/**
 * Result of sending one message: the status, the message id and the broker that took it.
 */
public class SendResult {
    private final SendStatus sendStatus;
    private final String msgId;
    private String brokerId;

    public SendResult(SendStatus sendStatus, String msgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
    }

    public SendResult(SendStatus sendStatus, String msgId, String brokerId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.brokerId = brokerId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    /**
     * Prints brokerId=null when no broker id was set.
     */
    @Override
    public String toString() {
        return "SendResult [sendStatus=" + sendStatus + ", msgId=" + msgId + ", brokerId=" + brokerId + "]";
    }
}
