/*
 * A mutable holder for one rollback request: client, topic, group and domain names, the time to go
 * back to and an identifier. Every field starts at null or 0, and no setter checks what it is
 * given.
 */
package com.daldario.client.message;

/**
 * A request to move a consumer group's position on a topic back to a time.
 */
public class ConsumerRollBack {
    private String clientId;
    private String topicName;
    private String groupName;
    private String domain;
    /**
     * A bare long with no unit fixed by this class; a value of 0 is the same as never set.
     */
    private long rollbackTimeStamp;
    private long identifier;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getRollbackTimeStamp() {
        return rollbackTimeStamp;
    }

    public void setRollbackTimeStamp(long rollbackTimeStamp) {
        this.rollbackTimeStamp = rollbackTimeStamp;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }
}
