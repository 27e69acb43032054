/*
 * A mutable holder for a batch send: the messages plus the client, producer and batch ids that go
 * with them. Nothing here checks a value, so any field stays null or 0 until its setter runs.
 */
package com.daldario.client.message;

import java.util.Collection;

/**
 * Messages sent together to one topic or queue under one batch id.
 */
public class BatchMessage {
    private Collection<Message> messages;
    private String clientId;
    private String producerId;
    private long batchId;

    public Collection<Message> getMessages() {
        return messages;
    }

    /**
     * Stores the caller's collection itself, so later changes to that collection show through
     * getMessages.
     */
    public void setMessages(Collection<Message> messages) {
        this.messages = messages;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }
}
