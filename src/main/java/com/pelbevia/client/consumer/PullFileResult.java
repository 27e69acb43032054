/*
 * Holds what a file pull returns: a pull status and, when the full constructor is used, the file's
 * message header and attributes, file attributes, hash, name, sizes, identifier, message id, raw
 * bytes and consume-queue offsets. Unlike DownloadResult it carries the byte content itself. It
 * also has no no-argument constructor, so every instance starts with a status, which may be null.
 * Every field is plain mutable state with its own getter and setter.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

/**
 * Download the file object. For consumers
 */
public class PullFileResult {
    /**
     * Download status
     */
    private PullStatus pullStatus;
    /**
     * Message header information of downloaded file
     */
    private MessageHeader msgHeader;
    /**
     * The message attribute information of the downloaded file
     */
    private Map<String, Object> msgAttr;
    /**
     * File attribute
     */
    private int fileAttr;
    /**
     * File hash code
     */
    private String hash;

    /**
     * File name
     */
    private String fileName;

    /**
     * Actual file size
     */
    private long realFileSize;
    /**
     * Original file size
     */
    private long originalSize;
    /**
     * File identifier
     */
    private long fileId;
    /**
     * File message ID
     */
    private String msgId;

    /**
     * The binary stream data of the file
     */
    private byte[] data;


    /**
     * The location where the file is recorded in the consumer queue
     */
    private long minConsumeQueueOffset;
    /**
     * No check ties this to minConsumeQueueOffset; it holds whatever the full constructor or
     * setMaxConsumeQueueOffset receives, and 0 otherwise.
     */
    private long maxConsumeQueueOffset;
    /**
     * Stays 0 when only the status constructor is used.
     */
    private long consumeHistoryOffset;


    /**
     * Status only: data, header, attributes, hash, name and msgId stay null, and fileAttr, sizes,
     * fileId and offsets stay 0.
     */
    public PullFileResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    /**
     * Parameter order differs from DownloadResult's full constructor: fileId, msgId and data come
     * before the three offsets here. A call ending (7L, "m1", bytes, 0L, 5L, 3L) sets fileId 7,
     * msgId "m1", minConsumeQueueOffset 0, maxConsumeQueueOffset 5 and consumeHistoryOffset 3.
     */
    public PullFileResult(PullStatus pullStatus, MessageHeader msgHeader, Map<String, Object> msgAttr, int fileAttr, String hash, String fileName, long realFileSize,
                          long originalSize, long fileId, String msgId, byte[] data,long minConsumeQueueOffset,long maxConsumeQueueOffset, long consumeHistoryOffset) {
        this.pullStatus = pullStatus;
        this.msgHeader = msgHeader;
        // The attribute map is kept by reference, so later changes by the caller show through
        // getMsgAttr.
        this.msgAttr = msgAttr;
        this.fileAttr = fileAttr;
        this.hash = hash;
        this.fileName = fileName;
        this.realFileSize = realFileSize;
        this.originalSize = originalSize;
        this.fileId = fileId;
        this.msgId = msgId;
        // Keeps the caller's array itself, not a copy, so writes to it afterwards change what
        // getData returns.
        this.data = data;


        this.minConsumeQueueOffset=minConsumeQueueOffset;
        this.maxConsumeQueueOffset=maxConsumeQueueOffset;
        this.consumeHistoryOffset=consumeHistoryOffset;

    }

    /**
     * Returns the stored array directly; a caller modifying it alters this result's content.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public int getFileAttr() {
        return fileAttr;
    }

    public void setFileAttr(int fileAttr) {
        this.fileAttr = fileAttr;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getRealFileSize() {
        return realFileSize;
    }

    public void setRealFileSize(long realFileSize) {
        this.realFileSize = realFileSize;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(long originalSize) {
        this.originalSize = originalSize;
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

    public MessageHeader getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    public Map<String, Object> getMsgAttr() {
        return msgAttr;
    }

    public void setMsgAttr(Map<String, Object> msgAttr) {
        this.msgAttr = msgAttr;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public long getMaxConsumeQueueOffset() {
        return maxConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    /**
     * Lists every field except data, so logging a result does not print the file bytes. Null
     * fields print as null, and hash, fileName and msgId appear in single quotes.
     */
    @Override
    public String toString() {
        return "PullFileResult{" +
                "pullStatus=" + pullStatus +
                ", msgHeader=" + msgHeader +
                ", msgAttr=" + msgAttr +
                ", fileAttr=" + fileAttr +
                ", hash='" + hash + '\'' +
                ", fileName='" + fileName + '\'' +
                ", realFileSize=" + realFileSize +
                ", originalSize=" + originalSize +
                ", fileId=" + fileId +
                ", msgId='" + msgId + '\'' +
                ", minConsumeQueueOffset=" + minConsumeQueueOffset +
                ", maxConsumeQueueOffset=" + maxConsumeQueueOffset +
                ", consumeHistoryOffset=" + consumeHistoryOffset +
                '}';
    }
}
