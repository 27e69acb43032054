/*
 * Hands out one monitor object per TopicBrokerInfo for callers to synchronize on; putIfAbsent
 * makes racing threads for the same key end up with the same object. Entries are never removed.
 */
package com.daldario.client.consumer;

import com.daldario.client.producer.TopicBrokerInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MessageQueueLock {
    private ConcurrentMap<TopicBrokerInfo, Object> mqLockTable =
        new ConcurrentHashMap<TopicBrokerInfo, Object>();

    public Object fetchLockObject(final TopicBrokerInfo mq) {
        Object objLock = this.mqLockTable.get(mq);
        if (null == objLock) {
            objLock = new Object();
            Object prevLock = this.mqLockTable.putIfAbsent(mq, objLock);
            if (prevLock != null) {
                objLock = prevLock;
            }
        }

        return objLock;
    }
}
