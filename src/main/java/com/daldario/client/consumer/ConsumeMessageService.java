/*
 * Declares how pulled messages are handed on for consumption and how that service is stopped.
 * submitConsumeRequest carries the message batch together with its process queue, broker info,
 * pull result, client instance and a dispatchToConsume flag.
 */
package com.daldario.client.consumer;

import com.daldario.client.consumer.common.ProcessQueue;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.TopicBrokerInfo;

import java.util.List;

/**
 * @Title: 消息消费服务接口
 * @Package com.daldario.client.consumer
 */
public interface ConsumeMessageService {

    void shutdown();

    void submitConsumeRequest(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final TopicBrokerInfo topicBrokerInfo,
            final boolean dispatchToConsume,
            final PullResult pullResult,
            final JMSClientInstance jmsClientInstance
    );
}
