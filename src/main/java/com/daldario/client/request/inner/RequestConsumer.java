package com.daldario.client.request.inner;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.producer.TopicBrokerInfo;

/**
 * What the client instance and the reply service read from a replier.
 */
public interface RequestConsumer {
    String getConsumerGroupName();

    String getConsumerId();

    ClientRegisterType getClientRegisterType();

    /**
     * Lower bound of the replier's consume threads; getConsumeThreadMax gives the upper bound.
     */
    int getConsumeThreadMin();

    int getConsumeThreadMax();

    TopicBrokerInfo getBrokerInfo();

    String getSrvName();

    String getDomain();
}
