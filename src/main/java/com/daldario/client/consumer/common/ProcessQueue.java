package com.daldario.client.consumer.common;

import com.daldario.client.message.MessageExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The messages pulled from one broker queue and not yet consumed, ordered by their queue offset.
 * Orderly consumption takes messages out in offset order and keeps them aside until commit (or
 * puts them back to consume again); concurrent consumption removes them once consumed.
 */
public class ProcessQueue {
    private final TreeMap<Long, MessageExt> msgTreeMap = new TreeMap<>();
    /**
     * Messages taken by orderly consumption and not yet committed.
     */
    private final TreeMap<Long, MessageExt> consumingMsgOrderlyTreeMap = new TreeMap<>();
    private final AtomicLong msgCount = new AtomicLong();
    private final AtomicLong msgSize = new AtomicLong();
    private final ReentrantLock lockConsume = new ReentrantLock();
    private volatile boolean dropped = false;
    /**
     * True from a put that handed the messages to consumption until a take finds nothing left.
     */
    private boolean consuming = false;

    /**
     * Adds pulled messages (a message already held is not added twice). Returns true when the
     * messages must be handed to consumption, that is when no orderly consumption is running.
     */
    public synchronized boolean putMessage(List<MessageExt> msgs) {
        for (MessageExt msg : msgs) {
            if (msgTreeMap.put(msg.getConsumeQueueOffset(), msg) == null) {
                msgCount.incrementAndGet();
                msgSize.addAndGet(bodySize(msg));
            }
        }
        boolean dispatchToConsume = !msgTreeMap.isEmpty() && !consuming;
        if (dispatchToConsume) {
            consuming = true;
        }
        return dispatchToConsume;
    }

    /**
     * Drops consumed messages.
     */
    public synchronized void removeMessage(List<MessageExt> msgs) {
        for (MessageExt msg : msgs) {
            if (msgTreeMap.remove(msg.getConsumeQueueOffset()) != null) {
                msgCount.decrementAndGet();
                msgSize.addAndGet(-bodySize(msg));
            }
        }
    }

    /**
     * Takes up to batchSize messages with the lowest offsets for orderly consumption.
     */
    public synchronized List<MessageExt> takeMessags(int batchSize) {
        List<MessageExt> result = new ArrayList<>(batchSize);
        while (result.size() < batchSize && !msgTreeMap.isEmpty()) {
            Map.Entry<Long, MessageExt> entry = msgTreeMap.pollFirstEntry();
            consumingMsgOrderlyTreeMap.put(entry.getKey(), entry.getValue());
            result.add(entry.getValue());
        }
        if (result.isEmpty()) {
            consuming = false;
        }
        return result;
    }

    /**
     * The taken messages were consumed: they leave the queue for good.
     */
    public synchronized void commit() {
        for (MessageExt msg : consumingMsgOrderlyTreeMap.values()) {
            msgCount.decrementAndGet();
            msgSize.addAndGet(-bodySize(msg));
        }
        consumingMsgOrderlyTreeMap.clear();
    }

    /**
     * The taken messages must be consumed again: they go back in front of the others.
     */
    public synchronized void makeMessageToCosumeAgain(List<MessageExt> msgs) {
        for (MessageExt msg : msgs) {
            consumingMsgOrderlyTreeMap.remove(msg.getConsumeQueueOffset());
            msgTreeMap.put(msg.getConsumeQueueOffset(), msg);
        }
    }

    /**
     * True while pulled messages wait to be taken or an orderly consumption handed them by a put
     * still runs, so an orderly consumer pulls again only after what it holds was consumed.
     */
    public synchronized boolean hasTempMessage() {
        return consuming || !msgTreeMap.isEmpty();
    }

    private static long bodySize(MessageExt msg) {
        return msg.getBody() == null ? 0 : msg.getBody().length;
    }

    public AtomicLong getMsgCount() {
        return msgCount;
    }

    public AtomicLong getMsgSize() {
        return msgSize;
    }

    public ReentrantLock getLockConsume() {
        return lockConsume;
    }

    public boolean isDropped() {
        return dropped;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }
}
