/*
 * Read-only accessors for a consumer's group, id, mode, domain, subscription, buffer size,
 * subscribe type, protocol and register type. Only getters are declared, so code holding this type
 * can read these settings but cannot change them through it.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.remoting.netty.ProtocolType;

/**
 * Consumer settings shared by the consumer implementations
 */
public interface TLQConsumerInner {
	String getConsumerGroupName();


	int getPutGet();

	String getConsumerId();

	ModeType getModeType();

    String getDomain();

    SubscriptionData getSubscriptionInner();

    int getRecvBufSize();

	SubscribeType getSubscribeType();

	ProtocolType getProtocolType();

	ClientRegisterType getClientRegisterType();

}
