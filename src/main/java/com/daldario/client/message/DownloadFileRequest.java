/*
 * A CommonMessage holder for one download request. The fields only pass values from setters to
 * getters, and nothing here checks them.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 文件下载请求对象：消息id、文件名、文件id和要下载的区间 [beginOffset, endOffset)
 */
public class DownloadFileRequest extends CommonMessage {
    private String msgId;
    private String fileName;
    /**
     * Start of the range, inclusive; with endOffset exclusive, offsets 0 and 1024 ask for 1024
     * bytes, and equal offsets ask for none.
     */
    private long beginOffset;
    private long endOffset;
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
