/*
 * Part of the stand-in server (see StandInServer): the broker's index of when each message of a
 * topic or queue was stored and with what priority, and its answers from it to the priority
 * offsets query (1406 -> 1906) and the offset-by-time query (1407 -> 1907). Times are milliseconds
 * since the epoch, as System.currentTimeMillis gives them.
 */
package standin;

import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.ClientMessageData;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class TimeIndex {
    /** The answer to a pull that found nothing, which the client also reads as "nothing at that time". */
    private static final int NOTHING_AT_TIME = CB_RESPONSE.CB_RSP_PULL_MESSAGE;

    private final Map<String, ClientMessageData.CBRegisterConsumer> consumers;
    /** Store time and priority of each message, by the store's name; the index is the offset. */
    private final Map<String, List<long[]>> stored = new ConcurrentHashMap<>();

    TimeIndex(Map<String, ClientMessageData.CBRegisterConsumer> consumers) {
        this.consumers = consumers;
    }

    /**
     * Records the next message of a store, under the lock that orders the store's messages.
     */
    void stored(String name, int priority) {
        stored.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(new long[]{System.currentTimeMillis(), priority});
    }

    private List<long[]> of(String name) {
        return stored.getOrDefault(name, Collections.emptyList());
    }

    /**
     * The offsets of the topic's messages of highest priority among those stored from startTime
     * to endTime, both included.
     */
    Frame queryPriority(Frame request) throws IOException {
        ClientMessageData.CBTopicQueryPriorityRequest query = ClientMessageData.CBTopicQueryPriorityRequest.parseFrom(request.body);
        List<long[]> messages = of(StandInServer.storeName(StandInServer.TOPIC, query.getDomain(), query.getTopicName()));
        ClientMessageData.CBTopicQueryPriorityResponse.Builder response = ClientMessageData.CBTopicQueryPriorityResponse.newBuilder();
        long highest = Long.MIN_VALUE;
        for (int offset = 0; offset < messages.size(); offset++) {
            long[] message = messages.get(offset);
            if (message[0] < query.getStartTime() || message[0] > query.getEndTime() || message[1] < highest) {
                continue;
            }
            if (message[1] > highest) {
                highest = message[1];
                response.clearMaxPriorityOffset();
            }
            response.addMaxPriorityOffset(offset);
        }
        return StandInServer.reply(request, query.getCommonHeader(), response, 0);
    }

    /**
     * The first offset of the consumer's topic or queue stored at or after the time, with its
     * store time; when none was, the empty pull answer.
     */
    Frame offsetByTime(Frame request) throws IOException {
        ClientMessageData.CBGetOffsetByTimeRequest query = ClientMessageData.CBGetOffsetByTimeRequest.parseFrom(request.body);
        ClientMessageData.CBRegisterConsumer consumer = consumers.get(query.getConsumerID());
        if (consumer == null) {
            return StandInServer.reply(request, query.getCommonHeader(), ClientMessageData.CBGetOffsetByTimeResponse.newBuilder(), StandInServer.CONSUMER_NOT_REGISTER);
        }
        List<long[]> messages = of(StandInServer.storeName(consumer.getPairFlag(), consumer.getDomain(), consumer.getTopic()));
        for (int offset = 0; offset < messages.size(); offset++) {
            if (messages.get(offset)[0] >= query.getTimeStamp()) {
                return StandInServer.reply(request, query.getCommonHeader(), ClientMessageData.CBGetOffsetByTimeResponse.newBuilder()
                        .setOffset(offset).setTimeStamp(messages.get(offset)[0]), 0);
            }
        }
        return StandInServer.reply(request, query.getCommonHeader(),
                ClientMessageData.CBBrokerPushMsg.newBuilder().setConsumerID(query.getConsumerID()), 0, NOTHING_AT_TIME);
    }
}
