/*
 * Holds the outcome of a file send: a FileStatus supplied at construction, plus an optional
 * exception, message id, file id and times count, all changeable later through setters.
 */
package com.daldario.client.message;

import com.daldario.client.producer.FileStatus;

/**
 * 消息返回结果
 */

public class FileMessageResult {

    /**
     * 发生异常时 的对象
     */
    private Exception exception;
    /**
     * 发送结果
     */
    private FileStatus fileStatus;

    /**
     * Null until set; a result built only from a status has no message id.
     */
    private String msgId;

    private long fileId;

    /**
     * Plain counter value that the caller sets; nothing in this class increments it.
     */
    private int times;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * The only constructor, so every result starts with a status; exception and msgId stay null,
     * and fileId and times stay 0, until set.
     */
    public FileMessageResult(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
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

    @Override
    public String toString() {
        // The exception is left out of this text, so logged results show status and ids but not
        // the failure cause.
        return "FileMessageResult{, fileStatus=" + fileStatus +
                ", msgId='" + msgId + '\'' +
                ", fileId=" + fileId +
                ", times=" + times +
                '}';
    }
}
