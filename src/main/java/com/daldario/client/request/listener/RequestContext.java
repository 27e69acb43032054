package com.daldario.client.request.listener;

import com.daldario.client.producer.TopicBrokerInfo;

/**
 * The broker that the requests handed to a MessageListenerImpl came from.
 */
public class RequestContext {
    /**
     * Final and set only by the constructor, so a context never changes broker.
     */
    private final TopicBrokerInfo brokerInfo;

    public RequestContext(TopicBrokerInfo brokerInfo) {
        this.brokerInfo = brokerInfo;
    }

    public TopicBrokerInfo getBrokerInfo() {
        return brokerInfo;
    }
}
