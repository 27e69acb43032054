/*
 * Carries the outcome of a file download for a consumer: a status plus, when supplied, the message
 * header and attributes, file attributes, hash, name, sizes, consume-queue offsets, file
 * identifier and message id. Four constructors set fields ranging from all of them down to none.
 * Any field not passed keeps Java's default of null or 0, and every field except msgHeader's
 * contents can be replaced later through its setter.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

/**
 * The downloaded file object
 */
public class DownloadResult {
    /**
     * download status
     */
    private DownloadFileStatus status;
    /**
     * Message header information after downloading MSG
     */
    private MessageHeader msgHeader;
    /**
     * Attribute information included in downloaded MSG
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
     * The location where the file is recorded in the consumer queue
     */
    private long minConsumeQueueOffset;
    /**
     * No check ties this to minConsumeQueueOffset; it holds whatever the full constructor or
     * setMaxConsumeQueueOffset receives, and 0 otherwise.
     */
    private long maxConsumeQueueOffset;
    /**
     * Left at 0 by every constructor except the full one, until setConsumeHistoryOffset changes
     * it.
     */
    private long consumeHistoryOffset;
    /**
     * File identifier
     */
    private long fileId;
    /**
     * File message ID
     */
    private String msgId;


    /**
     * Six of the parameters are long values, so their order matters: passing 10, 20, 0, 5, 3, 7
     * for them sets realFileSize 10, originalSize 20, minConsumeQueueOffset 0,
     * maxConsumeQueueOffset 5, consumeHistoryOffset 3 and fileId 7.
     */
    public DownloadResult(DownloadFileStatus status, MessageHeader msgHeader, Map<String, Object> msgAttr, int fileAttr, String hash, String fileName, long realFileSize,
                          long originalSize,long minConsumeQueueOffset,long maxConsumeQueueOffset, long consumeHistoryOffset,final long fileId, final String msgId) {
        this.status = status;
        this.msgHeader = msgHeader;
        // The map is stored as given, not copied, so later changes the caller makes to it show
        // through getMsgAttr.
        this.msgAttr = msgAttr;
        this.fileAttr = fileAttr;
        this.hash = hash;
        this.fileName = fileName;
        this.realFileSize = realFileSize;
        this.originalSize = originalSize;

        this.minConsumeQueueOffset=minConsumeQueueOffset;
        this.maxConsumeQueueOffset=maxConsumeQueueOffset;
        this.consumeHistoryOffset=consumeHistoryOffset;

        this.fileId = fileId;
        this.msgId = msgId;
    }
    /**
     * Sets only status, fileId and msgId; header, attributes, hash and name stay null, and
     * fileAttr, sizes and offsets stay 0, so a result built here reports a null file name and
     * sizes of 0.
     */
    public DownloadResult(DownloadFileStatus status,final long fileId, final String msgId) {
        this.status = status;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Status only; every other field keeps its default, including fileId 0 and a null msgId.
     */
    public DownloadResult(DownloadFileStatus status) {
        this.status = status;
    }

    /**
     * Leaves status null as well; the object is filled in afterwards through the setters.
     */
    public DownloadResult() {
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

    public DownloadFileStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadFileStatus status) {
        this.status = status;
    }

    public MessageHeader getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    /**
     * Returns the stored map itself, so changes through it alter this result.
     */
    public Map<String, Object> getMsgAttr() {
        return msgAttr;
    }

    public void setMsgAttr(Map<String, Object> msgAttr) {
        this.msgAttr = msgAttr;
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
     * Prints every field, rendering the header and map through their own toString and null fields
     * as the text null; hash, fileName and msgId are wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "DownloadResult{" +
                "status=" + status +
                ", msgHeader=" + msgHeader +
                ", msgAttr=" + msgAttr +
                ", fileAttr=" + fileAttr +
                ", hash='" + hash + '\'' +
                ", fileName='" + fileName + '\'' +
                ", realFileSize=" + realFileSize +
                ", originalSize=" + originalSize +
                ", minConsumeQueueOffset=" + minConsumeQueueOffset +
                ", maxConsumeQueueOffset=" + maxConsumeQueueOffset +
                ", consumeHistoryOffset=" + consumeHistoryOffset +
                ", fileId=" + fileId +
                ", msgId='" + msgId + '\'' +
                '}';
    }
}
