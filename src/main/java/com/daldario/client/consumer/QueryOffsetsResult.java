/*
 * Plain holder for an offset query reply: a list of maximum priority offsets and a message type
 * code, both unset (null and 0) until their setters run.
 */
package com.daldario.client.consumer;

import java.util.List;

public class QueryOffsetsResult {
    private List<Long> maxPriorityOffsets;
    private int messageType;


    public List<Long> getMaxPriorityOffsets() {
        return maxPriorityOffsets;
    }

    public void setMaxPriorityOffsets(List<Long> maxPriorityOffsets) {
        this.maxPriorityOffsets = maxPriorityOffsets;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
