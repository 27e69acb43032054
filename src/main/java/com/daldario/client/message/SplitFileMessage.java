/*
 * A Message subclass describing one upload step of a file: the file handle, its names and hashes,
 * its sizes, the current part and the next chunk to send. It is a mutable holder: callers move
 * position forward and set uploadSize as chunks go out, and nothing here checks that position
 * stays inside the part's range. toString shows the per-chunk state plus the id that Message
 * returns.
 */
package com.daldario.client.message;

import java.io.File;

/**
 * One upload of a file message, the whole file or one part [startPosition, endPosition) of it.
 * position is where the next chunk starts and uploadSize how much it carries. A file up to 4 MiB
 * goes whole in the first request (bigFile false); a bigger one goes in chunks after it.
 */
public class SplitFileMessage extends Message {
    private static final long serialVersionUID = 3163637524447451375L;

    /**
     * Null until setFile runs; unlike the file in FileMessage, it can be replaced later.
     */
    private File file;
    private int fileAttr;
    private String fileName;
    private String filePath;
    private String fileHash;
    private String splitFileHash;
    private long realFileSize;
    private long originalSize;
    /**
     * Part number, 0 by default, so the first part and an unset index look the same.
     */
    private int index;
    private long startPosition;
    private long endPosition;
    /**
     * For example, with chunks of 1,000 bytes that stay inside a part from 0 to 2,500, position
     * takes 0, 1,000 and 2,000, and uploadSize takes 1,000, 1,000 and 500.
     */
    private long position;
    private long uploadSize;
    /**
     * Starts true, so an instance counts as chunked until a caller clears it; a file of 4,194,304
     * bytes (4 MiB) may go whole, while one of 4,194,305 bytes stays chunked.
     */
    private boolean bigFile = true;
    private int breakPointTrans;
    private String producerID;
    private String domain;
    /**
     * Stays 0 until set, and toString prints it as is, so an unset id reads fileId=0.
     */
    private long fileId;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getSplitFileHash() {
        return splitFileHash;
    }

    public void setSplitFileHash(String splitFileHash) {
        this.splitFileHash = splitFileHash;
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

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public boolean isBigFile() {
        return bigFile;
    }

    public void setBigFile(boolean bigFile) {
        this.bigFile = bigFile;
    }

    public int getBreakPointTrans() {
        return breakPointTrans;
    }

    public void setBreakPointTrans(int breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public String getProducerID() {
        return producerID;
    }

    public void setProducerID(String producerID) {
        this.producerID = producerID;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
     * Leaves out the file, hashes, sizes, producer and domain, and prints the part and chunk
     * fields with fileId and the message id.
     */
    @Override
    public String toString() {
        return "SplitFileMessage [fileName=" + fileName + ", index=" + index + ", startPosition=" + startPosition
                + ", endPosition=" + endPosition + ", position=" + position + ", uploadSize=" + uploadSize
                + ", fileId=" + fileId + ", msgId=" + getMsgId() + "]";
    }
}
