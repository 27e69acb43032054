/*
 * Carries what a single file pull returns to a consumer: the pull status, the message header and
 * attribute map, file metadata such as hash, name, id and sizes, the raw bytes, and the consume
 * queue offsets sent with it. It is a plain mutable holder. One constructor sets only the status,
 * for replies without a file; the other fills every field, and each field also has a getter and
 * setter. Nothing is checked, so nulls and negative sizes or offsets pass through unchanged.
 */
package com.daldario.client.consumer;

import com.daldario.client.remoting.common.MessageHeader;

import java.util.Map;

public class PullFileResult {
	  //真实的结果
      private PullStatus pullStatus;
      // 消息头
	  private MessageHeader msgHeader;
	  //消息属性
	  private Map<String,Object> msgAttr;
	  //文件属性
	  private int fileAttr;
	  //文件hash
	  private String hash;
	  //文件名
	  private String fileName;
	  //文件长度
	  private long realFileSize;
	  //原始大小，可以知道压缩比
	  private long originalSize;
	  //文件id
	  private long fileId;
	  //消息id
	  private String msgId;
	  // 数据
	  private byte[] data;
	  
	  //起始消费位置
	  private long minConsumeQueueOffset;
	  //，最大消费的位置
	  private long maxConsumeQueueOffset;
	  //下一次最大消费的位置
	  private long consumeHistoryOffset;

	  
	  /**
	   * Status-only form, for example for NO_NEW_MSG: every other reference stays null and every
	   * number stays 0, so file fields read as null or 0 after this constructor.
	   */
	  public PullFileResult(PullStatus pullStatus) {
		  this.pullStatus = pullStatus;
	  }
	  
	/**
	 * Takes the values in field declaration order; the map and byte array are kept as passed, so
	 * later changes by the caller show through this object.
	 */
	public PullFileResult(PullStatus pullStatus, MessageHeader msgHeader, Map<String, Object> msgAttr,
			int fileAttr, String hash, String fileName, long realFileSize, long originalSize,
			long fileId, String msgId, byte[] data, long minConsumeQueueOffset, long maxConsumeQueueOffset,
			long consumeHistoryOffset) {
		super();
		this.pullStatus = pullStatus;
		this.msgHeader = msgHeader;
		this.msgAttr = msgAttr;
		this.fileAttr = fileAttr;
		this.hash = hash;
		this.fileName = fileName;
		this.realFileSize = realFileSize;
		this.originalSize = originalSize;
		this.fileId = fileId;
		this.msgId = msgId;
		this.data = data;
		this.minConsumeQueueOffset = minConsumeQueueOffset;
		this.maxConsumeQueueOffset = maxConsumeQueueOffset;
		this.consumeHistoryOffset = consumeHistoryOffset;
	}
	/**
	 * Returns the stored array itself, so writes to it change this result.
	 */
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	/**
	 * FOUND, NO_NEW_MSG or NO_EFFECT_MSG, or null if the status was never set.
	 */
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
	 * Lists every field but data, so logging a result never prints the file bytes.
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
