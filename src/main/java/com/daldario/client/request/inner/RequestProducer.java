package com.daldario.client.request.inner;

import com.daldario.client.producer.TopicBrokerInfo;

/**
 * What the client instance and the broker API read from a requester.
 */
public interface RequestProducer {
    String getProducerId();

    int getRetryTimesWhenSendFailed();

    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo();

    /**
     * True when the given requester is registered with that broker.
     */
    boolean clientRegisterToBroker(TopicBrokerInfo brokerInfo, RequestProducer producer);
}
