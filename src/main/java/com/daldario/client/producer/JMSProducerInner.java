/*
 * Exposes a producer's identity, limits and routing hooks to internal client code. It covers the
 * producer id, group, mode, protocol, size limits, retry counts and persistence default. It also
 * has calls to choose a broker entry for a topic, record a broker's latency or isolation, and
 * register with or drop a topic's broker entry.
 */
package com.daldario.client.producer;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.remoting.netty.ProtocolType;

public interface JMSProducerInner {

    int getPutGet();

    String getProducerId();

    void removeProducerTable(final TopicBrokerInfo topic);


    String getProducerGroupName();

    ModeType getModeType();


    String getDomain();

    int getRetryTimesWhenSendFailed();

    void updateFaultItem(String brokerName, long currentLatency, boolean isolation);

    /**
     * The caller passes index and lastBrokerName through, and the implementation decides how they
     * steer the choice.
     */
    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo topicPublishInfo, int index, String lastBrokerName);

    ProtocolType getProtocolType();

    int getMaxMessageSize();

    int getUdpMaxMessageSize();

    String getNamesrvAddr();

    int getRetryTimesWhenSendFileFailed();

    BreakPointState getBreakPointTrans();

    Integer getDefaultPersistence();

    ClientRegisterType getClientRegisterType();

    /**
     * The producer is passed in as a second argument, and the call reports the outcome as a
     * boolean.
     */
    boolean producerRegisterToBroker(TopicBrokerInfo topic, JMSProducerInner producerGroup);

}
