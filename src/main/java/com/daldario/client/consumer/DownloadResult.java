/*
 * Holds the outcome of a file download: a status plus, when supplied, the message header and
 * attributes, the file's metadata and consume-queue offsets. It is a mutable holder with no logic
 * beyond toString. The four constructors fill fewer fields in turn, and any field not passed keeps
 * its Java default, null for references and 0 for numbers. The status/fileId/msgId and status-only
 * constructors leave the header, attributes, hash, name, sizes and offsets unset.
 */
package com.daldario.client.consumer;

import com.daldario.client.remoting.common.MessageHeader;

import java.util.Map;

/**
 * @Title: 文件消息拉取结果
 * @Package com.daldario.client.consumer
 */
public class DownloadResult {

    /**
     * This is null only when the no-argument constructor was used and setStatus was never called.
     */
    private DownloadFileStatus status;

    private MessageHeader msgHeader;

    /**
     * The map is stored by reference, so later changes the caller makes to it also show here.
     */
    private Map<String, Object> msgAttr;

    // 文件属性
    private int fileAttr;

    //文件的HASH值
    private String hash;

    // 文件名
    private String fileName;

    // 文件真实大小
    private long realFileSize;

    // 文件的原始大小
    private long originalSize;

    // 消费队列最小偏移量(逻辑偏移量)
    private long minConsumeQueueOffset;

    // 消费队列最大偏移量(逻辑偏移量)
    private long maxConsumeQueueOffset;

    // 消费历史偏移量
    private long consumeHistoryOffset;

    private long fileId;

    private String msgId;

    /**
     * Assigns every field exactly as given, with no checks; the offsets are not compared to each
     * other, and the sizes are not checked against each other.
     */
    public DownloadResult(DownloadFileStatus status, MessageHeader msgHeader, Map<String, Object> msgAttr, int fileAttr, String hash, String fileName, long realFileSize, long originalSize, long minConsumeQueueOffset, long maxConsumeQueueOffset, long consumeHistoryOffset, long fileId, String msgId) {
        this.status = status;
        this.msgHeader = msgHeader;
        this.msgAttr = msgAttr;
        this.fileAttr = fileAttr;
        this.hash = hash;
        this.fileName = fileName;
        this.realFileSize = realFileSize;
        this.originalSize = originalSize;
        this.minConsumeQueueOffset = minConsumeQueueOffset;
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
        this.consumeHistoryOffset = consumeHistoryOffset;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Offsets and sizes stay at 0 here, so a reader cannot tell them apart from real zero values.
     */
    public DownloadResult(DownloadFileStatus status, long fileId, String msgId) {
        this.status = status;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Only the status is set; fileId stays 0 and msgId stays null.
     */
    public DownloadResult(DownloadFileStatus status) {
        this.status = status;
    }

    /**
     * Everything stays at its default, including a null status, until setters are called.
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

    public Map<String, Object> getMsgAttr() {
        return msgAttr;
    }

    /**
     * Like the constructor, this keeps the caller's map itself rather than a copy.
     */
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

    @Override
    public String toString() {
        // Header and map are printed through their own toString, and only hash, fileName and msgId
        // are quoted, so an unset hash prints as hash='null' and an unset map prints as
        // msgAttr=null.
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
