package com.daldario.client.remoting.protocol;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One command on the wire: the frame header (verNo, commandType, length, requestData), the raw
 * protobuf body and, once decoded, the protobuf message with the status and remark read from it.
 * The opaque value is the request id carried in the body's common header; a reply holds the id of
 * the request it answers.
 */
public class RemotingCommand {
    /**
     * Shared by every command in the JVM, so ids stay unique across all connections until the int
     * wraps past Integer.MAX_VALUE into negative values.
     */
    private static final AtomicInteger requestId = new AtomicInteger(0);

    /**
     * Every new command draws a fresh id, replies included. Code that builds a reply has to
     * overwrite this with setOpaque, or the reply will not match its request.
     */
    private int opaque = createNewRequestId();
    private int commandType;
    private int statusCode;
    private String remark;
    private Object message;
    private int length;
    private byte[] body;
    private int verNo;
    private int requestData;

    public static int createNewRequestId() {
        // Pre-increment, so the first id handed out is 1, never 0.
        return requestId.incrementAndGet();
    }

    public int getOpaque() {
        return opaque;
    }

    public void setOpaque(int opaque) {
        this.opaque = opaque;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getVerNo() {
        return verNo;
    }

    public void setVerNo(int verNo) {
        this.verNo = verNo;
    }

    public int getRequestData() {
        return requestData;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }

    @Override
    public String toString() {
        // Leaves out body and message, so logging a command never prints the payload.
        return "RemotingCommand{opaque=" + opaque + ", commandType=" + commandType + ", statusCode=" + statusCode
                + ", remark='" + remark + "', length=" + length + ", verNo=" + verNo + ", requestData=" + requestData + '}';
    }
}
