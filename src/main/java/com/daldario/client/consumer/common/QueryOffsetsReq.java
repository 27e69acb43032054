/*
 * Request body for a priority-offset query over a time range, adding start and end times to the
 * fields inherited from CommonMessage.
 */
package com.daldario.client.consumer.common;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 按时间范围查询优先级偏移量请求对象
 */
public class QueryOffsetsReq extends CommonMessage {
    /**
     * Both bounds are stored as given and stay zero until set.
     */
    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
