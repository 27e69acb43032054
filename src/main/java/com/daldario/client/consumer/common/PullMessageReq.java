/*
 * Pull request fields added to the CommonMessage base: how many messages to pull, a receive buffer
 * size, the queue id, the current consume queue offset and a consume flag. Values are stored
 * without checks, so zero or negative counts pass through as given.
 */
package com.daldario.client.consumer.common;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 拉取消息请求对象
 */
public class PullMessageReq extends CommonMessage {
    //拉取消息数量
    private int pullNum;
    //每次拉取消息的最大值
    private int recvBufSize;
    //消息队列Id
    private int queueID;
    //当前消息消费的位置
    private long consumeQueOffset;
    //消息消费的标志
    private int consumeFlag;

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public int getQueueID() {
        return queueID;
    }

    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    public long getConsumeQueOffset() {
        return consumeQueOffset;
    }

    public void setConsumeQueOffset(long consumeQueOffset) {
        this.consumeQueOffset = consumeQueOffset;
    }

    /**
     * Overrides the CommonMessage accessor, so reads through a CommonMessage reference also return
     * the flag held in this class.
     */
    @Override
    public int getConsumeFlag() {
        return consumeFlag;
    }

    @Override
    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }
}
