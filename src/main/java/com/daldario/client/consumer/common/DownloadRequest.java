/*
 * Mutable request for one byte range of a file message, naming the message by id, file name and
 * file id on behalf of one consumer. The setters store the range bounds exactly as given.
 */
package com.daldario.client.consumer.common;

/**
 * A consumer's request for a byte range [beginOffset, endOffset) of a file message.
 */
public class DownloadRequest {
    private String msgId;
    private String fileName;
    private String consumerId;
    /**
     * With the start inclusive and the end exclusive, a request with beginOffset 0 and endOffset
     * 1024 covers 1024 bytes, and the next request would start at 1024.
     */
    private long beginOffset;
    private long endOffset;
    /**
     * Zero until set, like every numeric field here.
     */
    private long fileId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public long getBeginOffset() {
        return beginOffset;
    }

    public void setBeginOffset(long beginOffset) {
        this.beginOffset = beginOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
