package com.daldario.client.consumer.common;

/**
 * Who a consumer is: the topic or queue it subscribed, its domain, client id and group. Pull
 * results are stamped with these.
 */
public class ConsumerRelationInfo {
    private final String topicOrQueue;
    private final String domain;
    private final String clientId;
    /**
     * The group name, which PullResult and ConsumerAck call groupName.
     */
    private final String consumerGroup;

    /**
     * All four fields are final and have no setters, so an instance never changes after
     * construction; nulls are stored as given.
     */
    public ConsumerRelationInfo(String topicOrQueue, String domain, String clientId, String consumerGroup) {
        this.topicOrQueue = topicOrQueue;
        this.domain = domain;
        this.clientId = clientId;
        this.consumerGroup = consumerGroup;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public String getDomain() {
        return domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }
}
