/*
 * Read-only view of a producer's settings, plus the broker-facing hooks the shared send code
 * needs. Both producer implementations here implement it and pass themselves into the base send
 * routines.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.netty.ProtocolType;

/**
 * @description: 生产者配置
 **/

public interface TLQProducerInner {
    int getPutGet();

    String getProducerId();

    /**
     * The implementations here remove the given broker entry through the client factory under the
     * producer id.
     */
    void removeProducerTable(TopicBrokerInfo messageQueue);

    String getProducerGroupName();

    ModeType getModeType();

    String getDomain();

    int getRetryTimesWhenSendFailed();

    /**
     * The producer classes do not write this themselves; they inherit it, like queue selection and
     * registration, from TLQProducerAbstract.
     */
    void updateFaultItem(final String brokerName, final long currentLatency,
                         boolean isolation);

    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo topicPublishInfo, int lastBrokerId, String brokerName);

    ProtocolType getProtocolType();

    int getMaxMessageSize();

    int getUdpMaxMessageSize();

    String getNamesrvAddr();

    int getRetryTimesWhenSendFileFailed();

    long getSendFileTimeout();

    BreakPointState getBreakPointTrans();

    ClientRegisterType getClientRegisterType();


    boolean producerRegisterToBroker(TopicBrokerInfo topicBrokerInfo,
                                     TLQProducerInner producerInner,final String producerGroup) throws TLQClientException;
}
