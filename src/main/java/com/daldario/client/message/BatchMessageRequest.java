/*
 * A CommonMessage subclass holding a list of SendMessageRequest objects; the list is stored and
 * returned as given, and stays null until set.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * 批量消息
 */
public class BatchMessageRequest extends CommonMessage {
    /**
     * 批量消息列表
     */
    private List<SendMessageRequest> batchMessae;

    public List<SendMessageRequest> getBatchMessae() {
        return batchMessae;
    }

    public void setBatchMessae(List<SendMessageRequest> batchMessae) {
        this.batchMessae = batchMessae;
    }
}
