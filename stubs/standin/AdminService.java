/*
 * Part of the stand-in server (see StandInServer): stands in for the name server's administration of
 * domains (zones) and topics, commands 6001-6011 of JMSManager. It keeps the domains with the time
 * (seconds) each last changed and the type of each topic. A domain is known when it was created here
 * or when a known topic or queue names it; the topics are the server's own set, so a topic created
 * here is routed to producers and consumers and a deleted one is not. Errors are answered with the
 * name-server codes of the client's ResponseCode table.
 */
package standin;

import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
import com.daldario.client.remoting.protocol.ClientMessageData;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class AdminService {
    /** CN_TOPIC_NOT_EXIST, CN_ADD_TOPIC_FAILED, CN_ZONE_NOT_EXIST, CN_ADD_ZONE_FAILED. */
    private static final int TOPIC_NOT_EXIST = 7, ADD_TOPIC_FAILED = 15, ZONE_NOT_EXIST = 16, ADD_ZONE_FAILED = 19;
    private static final int TOPIC = 0, ONLINE = 1;

    private final Set<String> topics, queues;
    private final Map<String, ClientMessageData.CBRegisterConsumer> consumers;
    /** When this service started: the update time of a domain known only from its topics or queues. */
    private final int since = now();
    /** Domains created or changed here, with the time each last changed. */
    private final Map<String, Integer> domains = new ConcurrentHashMap<>();
    /** Type of each topic ("DOMAIN/NAME"); a topic not in it has type 0 (STATE). */
    private final Map<String, Integer> types = new ConcurrentHashMap<>();
    /** Registered clients by id, and the time each registered. */
    private final Map<String, ClientMessageData.Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Integer> registered = new ConcurrentHashMap<>();

    AdminService(Set<String> topics, Set<String> queues, Map<String, ClientMessageData.CBRegisterConsumer> consumers) {
        this.topics = topics;
        this.queues = queues;
        this.consumers = consumers;
    }

    /**
     * A client's registration (1, 1001) or unregistration (2, 1002).
     */
    void client(int commandType, ClientMessageData.Client client) {
        if (commandType == 1 || commandType == CB_REQUEST.CB_REQ_REGISTER_CLIENT) {
            clients.put(client.getClientId(), client);
            registered.put(client.getClientId(), now());
        } else {
            clients.remove(client.getClientId());
        }
    }

    Frame answer(Frame request) throws IOException {
        switch (request.commandType) {
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC: {
                ClientMessageData.CNCreateTopicRequest create = ClientMessageData.CNCreateTopicRequest.parseFrom(request.body);
                String zone = create.getZoneName(), topic = key(zone, create.getTopicName());
                int code = !exists(zone) ? ZONE_NOT_EXIST : !topics.add(topic) ? ADD_TOPIC_FAILED : changed(zone, topic, create.getTopicType());
                return StandInServer.reply(request, create.getCommonHeader(), ClientMessageData.CNCreateTopicResponse.newBuilder(), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC: {
                ClientMessageData.CNDeleteTopicRequest delete = ClientMessageData.CNDeleteTopicRequest.parseFrom(request.body);
                String zone = delete.getZoneName(), topic = key(zone, delete.getTopicName());
                int code = !exists(zone) ? ZONE_NOT_EXIST : !topics.remove(topic) ? TOPIC_NOT_EXIST : changed(zone, topic, null);
                return StandInServer.reply(request, delete.getCommonHeader(), ClientMessageData.CNDeleteTopicResponse.newBuilder(), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE: {
                ClientMessageData.CNCreateZoneRequest create = ClientMessageData.CNCreateZoneRequest.parseFrom(request.body);
                int code = exists(create.getZoneName()) ? ADD_ZONE_FAILED : changed(create.getZoneName(), null, null);
                return StandInServer.reply(request, create.getCommonHeader(), ClientMessageData.CNCreateZoneResponse.newBuilder(), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE: {
                ClientMessageData.CNDeleteZoneRequest delete = ClientMessageData.CNDeleteZoneRequest.parseFrom(request.body);
                String zone = delete.getZoneName();
                int code = ZONE_NOT_EXIST;
                if (exists(zone)) {
                    Stream.of(topics, queues, types.keySet()).forEach(names -> names.removeIf(name -> name.startsWith(zone + "/")));
                    domains.remove(zone);
                    code = 0;
                }
                return StandInServer.reply(request, delete.getCommonHeader(), ClientMessageData.CNDeleteZoneResponse.newBuilder(), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY: {
                // queryTopicExist and queryTopicByRegex: the topic field is a name or a regular expression.
                ClientMessageData.CNTopicQueryRequest query = ClientMessageData.CNTopicQueryRequest.parseFrom(request.body);
                ClientMessageData.CNTopicQueryResponse.Builder response = ClientMessageData.CNTopicQueryResponse.newBuilder();
                Pattern pattern;
                try {
                    pattern = Pattern.compile(query.getTopicName());
                } catch (PatternSyntaxException e) {
                    pattern = Pattern.compile(Pattern.quote(query.getTopicName()));
                }
                for (String name : topicsOf(query.getZoneName())) {
                    if (name.equals(query.getTopicName()) || pattern.matcher(name).matches()) {
                        response.addTopicInfo(ClientMessageData.CNTopicZoneDataInfo.newBuilder().setTopicName(name).setZoneName(query.getZoneName()));
                    }
                }
                int code = !exists(query.getZoneName()) ? ZONE_NOT_EXIST : response.getTopicInfoCount() == 0 ? TOPIC_NOT_EXIST : 0;
                return StandInServer.reply(request, query.getCommonHeader(), response.setStatusCode(code), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT: {
                ClientMessageData.CNTopicCountRequest count = ClientMessageData.CNTopicCountRequest.parseFrom(request.body);
                return StandInServer.reply(request, count.getCommonHeader(),
                        ClientMessageData.CNTopicCountResponse.newBuilder().setCount(topicsOf(count.getZoneName()).size()),
                        exists(count.getZoneName()) ? 0 : ZONE_NOT_EXIST);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY: {
                ClientMessageData.CNTopicModifyRequest modify = ClientMessageData.CNTopicModifyRequest.parseFrom(request.body);
                String zone = modify.getZoneName(), topic = key(zone, modify.getTopicName());
                int code = !exists(zone) ? ZONE_NOT_EXIST : !topics.contains(topic) ? TOPIC_NOT_EXIST : changed(zone, topic, modify.getTopicType());
                return StandInServer.reply(request, modify.getCommonHeader(), ClientMessageData.CNTopicModifyResponse.newBuilder(), code);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR: {
                ClientMessageData.CNZoneMonitorRequest query = ClientMessageData.CNZoneMonitorRequest.parseFrom(request.body);
                return StandInServer.reply(request, query.getCommonHeader(), ClientMessageData.CNZoneMonitorResponse.newBuilder(),
                        exists(query.getZoneName()) ? 0 : ZONE_NOT_EXIST);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY: {
                ClientMessageData.CNZoneQueryRequest query = ClientMessageData.CNZoneQueryRequest.parseFrom(request.body);
                return StandInServer.reply(request, query.getCommonHeader(),
                        ClientMessageData.CNZoneQueryResponse.newBuilder().setUpdateTime(domains.getOrDefault(query.getZoneName(), since)),
                        exists(query.getZoneName()) ? 0 : ZONE_NOT_EXIST);
            }
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT: {
                ClientMessageData.CNZoneCountRequest count = ClientMessageData.CNZoneCountRequest.parseFrom(request.body);
                return StandInServer.reply(request, count.getCommonHeader(),
                        ClientMessageData.CNZoneCountResponse.newBuilder().setCount(domains().size()), 0);
            }
            default: { // 6011: the consumers registered on a topic
                ClientMessageData.CNConsumerListRequest list = ClientMessageData.CNConsumerListRequest.parseFrom(request.body);
                String zone = list.getZoneName(), topic = list.getTopicName();
                ClientMessageData.CNConsumerListResponse.Builder response = ClientMessageData.CNConsumerListResponse.newBuilder();
                for (ClientMessageData.CBRegisterConsumer consumer : consumers.values()) {
                    if (consumer.getPairFlag() == TOPIC && consumer.getDomain().equals(zone) && consumer.getTopic().equals(topic)) {
                        ClientMessageData.Client client = clients.get(consumer.getClientID());
                        ClientMessageData.ClientMsgInfo.Builder info = ClientMessageData.ClientMsgInfo.newBuilder()
                                .setClientId(consumer.getClientID()).setConsumerID(consumer.getConsumerID());
                        if (client != null) {
                            info.setIpaddr(client.getIpaddr()).setPort(client.getPort()).setIpaddr6(client.getIpaddr6())
                                    .setState(ONLINE).setLastConnTimeStamp(registered.getOrDefault(consumer.getClientID(), 0));
                        }
                        response.addClientInfo(info);
                    }
                }
                int code = !exists(zone) ? ZONE_NOT_EXIST : !topics.contains(key(zone, topic)) ? TOPIC_NOT_EXIST : 0;
                return StandInServer.reply(request, list.getCommonHeader(), response, code);
            }
        }
    }

    /**
     * Records a change of a domain, and the new type of one of its topics when type is given; the
     * answer's result code (success).
     */
    private int changed(String zone, String topic, Integer type) {
        domains.put(zone, now());
        if (topic != null && type != null) {
            types.put(topic, type);
        } else if (topic != null) {
            types.remove(topic);
        }
        return 0;
    }

    private Set<String> domains() {
        Set<String> known = Stream.concat(topics.stream(), queues.stream()).map(name -> name.substring(0, name.indexOf('/')))
                .collect(Collectors.toSet());
        known.addAll(domains.keySet());
        return known;
    }

    private boolean exists(String zone) {
        return domains().contains(zone);
    }

    private Set<String> topicsOf(String zone) {
        return topics.stream().filter(name -> name.startsWith(zone + "/")).map(name -> name.substring(zone.length() + 1))
                .collect(Collectors.toSet());
    }

    private static String key(String domain, String name) {
        return domain + "/" + name;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
