/*
 * Two brokers with ids 1 and 2 are offered to a fault strategy with send-latency fault handling
 * on. After broker 1 is reported failed, ten selections all pick broker 2, and once both are
 * reported failed, broker 1 is picked.
 */
package com.daldario.client.latency;

import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JMSFaultStrategyTest {

    @Test
    void aBrokerWhoseSendFailedIsLeftOutWhileOthersAreAvailable() {
        List<TopicBrokerInfo> brokers = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            TopicBrokerInfo broker = new TopicBrokerInfo();
            broker.setBrokerId(id);
            brokers.add(broker);
        }
        TopicPublishInfo info = new TopicPublishInfo();
        info.setTopicBrokerInfos(brokers);
        JMSFaultStrategy strategy = new JMSFaultStrategy();
        strategy.setSendLatencyFaultEnable(true);

        // Reports broker 1 by the string form of its id.
        strategy.updateFaultItem("1", 100, true);
        // Ten picks, so no single lucky choice can pass the check.
        for (int i = 0; i < 10; i++) {
            assertEquals(2L, strategy.selectOneMessageQueue(info, null).getBrokerId());
        }
        // with every broker left out, the one that comes back first is taken
        strategy.updateFaultItem("2", 100, true);
        assertEquals(1L, strategy.selectOneMessageQueue(info, null).getBrokerId());
    }
}
