/*
 * Holds one download reply for a file: which message and consumer it belongs to, the begin and end
 * offsets of the requested range, the file id, and the bytes. All fields start empty (null or 0)
 * and are filled only through setters. Nothing checks that beginFileOffset is at most
 * endFileOffset or that the data length matches the range.
 */
package com.daldario.client.consumer.common;

public class DownloadResponse {
	 //文件所属消息的id
	  private String msgId;
	  //消费者自己的id
	  private String consumereId;
	  //本次请求的起始偏移量
	  private long beginFileOffset;
	  //本次请求的结束偏移量
	  private long endFileOffset;
	  
	  private long fileId;

	  //文件真实的数据
	  private byte[] data;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getConsumereId() {
		return consumereId;
	}

	public void setConsumereId(String consumereId) {
		this.consumereId = consumereId;
	}

	public long getBeginFileOffset() {
		return beginFileOffset;
	}

	public void setBeginFileOffset(long beginFileOffset) {
		this.beginFileOffset = beginFileOffset;
	}

	public long getEndFileOffset() {
		return endFileOffset;
	}

	public void setEndFileOffset(long endFileOffset) {
		this.endFileOffset = endFileOffset;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	  
	/**
	 * Omits data, so the file bytes never reach logs.
	 */
	@Override
	public String toString() {
		return "DownloadResponse{" +
				"msgId='" + msgId + '\'' +
				", consumereId='" + consumereId + '\'' +
				", beginFileOffset=" + beginFileOffset +
				", endFileOffset=" + endFileOffset +
				", fileId=" + fileId +
				'}';
	}
}
