/*
 * Request that adds one rollback timestamp to the CommonMessage fields; the timestamp is zero
 * until setRollbackTimeStamp is called.
 */
package com.daldario.client.consumer.common;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 按照时间回滚
 */
public class RollbackByTimeRequest extends CommonMessage {
    //回滚的时间戳
    private long rollbackTimeStamp;

    public long getRollbackTimeStamp() {
        return rollbackTimeStamp;
    }

    public void setRollbackTimeStamp(long rollbackTimeStamp) {
        this.rollbackTimeStamp = rollbackTimeStamp;
    }

}
