/*
 * Carries the outcome of a file send: a SendStatus, a message id, a numeric file id and a broker
 * id. Each constructor fills only some fields, and only setBrokerId sets brokerId, so unset fields
 * stay null or 0.
 */
package com.daldario.client.producer;

public class SendFileResult {
    private SendStatus sendStatus;
    private String msgId;
    /**
     * Stays 0 unless the three-argument constructor or setFileId assigns it.
     */
    private long fileId;
    private String brokerId;

    public SendFileResult(){}
    public SendFileResult(SendStatus sendStatus, String msgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
    }

    public SendFileResult(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public SendFileResult(SendStatus sendStatus, String msgId, long fileId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.fileId = fileId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * The two string fields are wrapped in quotes, so a null msgId prints as msgId='null'.
     */
    @Override
    public String toString() {
        return "SendFileResult{" +
                "sendStatus=" + sendStatus +
                ", msgId='" + msgId + '\'' +
                ", fileId=" + fileId +
                ", brokerId='" + brokerId + '\'' +
                '}';
    }
}
