package com.daldario.client.latency;

import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks the broker for a send. With latency fault handling on, a broker whose last send failed
 * (or was slow) is left out for a while; otherwise the brokers take turns, skipping the one that
 * failed last.
 */
public class JMSFaultStrategy {
    /**
     * How long a broker is left out after a failed send.
     */
    private static final long ISOLATION_MILLIS = 30000L;
    /**
     * Sends slower than this leave the broker out for as long as they took.
     */
    private static final long SLOW_SEND_MILLIS = 550L;

    /**
     * Keyed by broker id as a string. Only sends made while fault handling is on are recorded
     * here.
     */
    private final LatencyFaultTolerance<String> latencyFaultTolerance = new FaultItems();
    /**
     * Volatile so sending threads see a change made by the setter. It is off by default, and then
     * nothing is recorded and no broker is left out.
     */
    private volatile boolean sendLatencyFaultEnable = false;

    /**
     * Turning this off keeps the recorded items, so turning it back on uses the old ones again.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.sendLatencyFaultEnable = sendLatencyFaultEnable;
    }

    /**
     * Brokers are named by their id as a string, as in lastBrokerName.
     */
    public TopicBrokerInfo selectOneMessageQueue(TopicPublishInfo tpInfo, String lastBrokerName) {
        if (this.sendLatencyFaultEnable) {
            // At most one pick per broker, so the loop ends even when every broker is left out.
            for (int i = 0; i < tpInfo.getTopicBrokerInfos().size(); i++) {
                TopicBrokerInfo mq = tpInfo.selectOneMessageQueue();
                if (latencyFaultTolerance.isAvailable(String.valueOf(mq.getBrokerId()))) {
                    return mq;
                }
            }
            // every broker is left out: take the one that comes back first
            String notBestBroker = latencyFaultTolerance.pickOneAtLeast();
            for (TopicBrokerInfo mq : tpInfo.getTopicBrokerInfos()) {
                if (String.valueOf(mq.getBrokerId()).equals(notBestBroker)) {
                    return mq;
                }
            }
        }
        return tpInfo.selectOneMessageQueue(lastBrokerName);
    }

    /**
     * brokerName must be the id in the same String.valueOf form, or isAvailable never finds the
     * record.
     */
    public void updateFaultItem(String brokerName, long currentLatency, boolean isolation) {
        if (this.sendLatencyFaultEnable) {
            // For example: a failure leaves the broker out for 30000 ms, an 800 ms send for 800
            // ms, and a 300 ms send for 0 ms.
            long duration = isolation ? ISOLATION_MILLIS : (currentLatency >= SLOW_SEND_MILLIS ? currentLatency : 0L);
            latencyFaultTolerance.updateFaultItem(brokerName, currentLatency, duration);
        }
    }

    /**
     * Per broker: the last latency and the time from which it may be used again.
     */
    private static class FaultItems implements LatencyFaultTolerance<String> {
        private final Map<String, long[]> items = new ConcurrentHashMap<>();

        @Override
        public void updateFaultItem(String name, long currentLatency, long notAvailableDuration) {
            // The new record replaces the old one, so a fast send ends an earlier exclusion at
            // once.
            items.put(name, new long[]{currentLatency, System.currentTimeMillis() + notAvailableDuration});
        }

        @Override
        public boolean isAvailable(String name) {
            long[] item = items.get(name);
            // A broker with no record counts as available.
            return item == null || System.currentTimeMillis() >= item[1];
        }

        @Override
        public void remove(String name) {
            items.remove(name);
        }

        @Override
        public String pickOneAtLeast() {
            String best = null;
            long bestStart = Long.MAX_VALUE;
            for (Map.Entry<String, long[]> entry : items.entrySet()) {
                // With strict less-than, the first of equal times seen wins. ConcurrentHashMap
                // gives no iteration order.
                if (entry.getValue()[1] < bestStart) {
                    best = entry.getKey();
                    bestStart = entry.getValue()[1];
                }
            }
            return best;
        }
    }
}
