/*
 * A CommonMessage holder for one file send request that only stores what a caller sets and checks
 * nothing. The first request and a continuation fill different subsets of its fields, so the
 * unused ones keep their defaults of 0 or null and a reader must not take those defaults as real
 * values.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.MessageAttr;
import com.daldario.client.remoting.common.MessageHeader;

/**
 * 文件发送请求对象：1012 首次请求带文件信息、消息头和属性，1014 续传只带文件id、消息id和数据区间
 */
public class FileRequest extends CommonMessage {
    private int fileAttr;
    private String fileName;
    private String fileHash;
    private String filePath;
    private long realFileSize;
    private long originalSize;
    //分片序号
    private int index;
    private String splitFileHash;
    /**
     * Holds the caller's array itself, not a copy, so changing that array after setData changes
     * what this request carries.
     */
    private byte[] data;
    private int breakPointTrans;
    /**
     * Nothing here ties this range to data.length, so the caller must keep endPosition minus
     * startPosition in step with the bytes set in data.
     */
    private long startPosition;
    private long endPosition;
    /**
     * On a request where the caller never set them, getMsgHeader and getMsgAttr return null, so a
     * reader has to check for null.
     */
    private MessageHeader msgHeader;
    private MessageAttr msgAttr;
    private String msgId;
    /**
     * Defaults to 0 until set, so here an unset id cannot be told apart from a real id of 0.
     */
    private long fileId;

    public int getFileAttr() {
        return fileAttr;
    }

    public void setFileAttr(int fileAttr) {
        this.fileAttr = fileAttr;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSplitFileHash() {
        return splitFileHash;
    }

    public void setSplitFileHash(String splitFileHash) {
        this.splitFileHash = splitFileHash;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getBreakPointTrans() {
        return breakPointTrans;
    }

    public void setBreakPointTrans(int breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public MessageHeader getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    public MessageAttr getMsgAttr() {
        return msgAttr;
    }

    public void setMsgAttr(MessageAttr msgAttr) {
        this.msgAttr = msgAttr;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
