package com.daldario.client.producer;

/**
 * Result of sending a batch: the status, the batch id and the broker that took it.
 */
public class SendBatchResult {
    private final SendStatus sendStatus;
    /**
     * A String here, while BatchMessage holds its batch id as a long.
     */
    private final String batchId;
    /**
     * Null until setBrokerId is called, and then toString prints null.
     */
    private String brokerId;

    public SendBatchResult(SendStatus sendStatus, String batchId) {
        this.sendStatus = sendStatus;
        this.batchId = batchId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    @Override
    public String toString() {
        return "SendBatchResult [sendStatus=" + sendStatus + ", batchId=" + batchId + ", brokerId=" + brokerId + "]";
    }
}
