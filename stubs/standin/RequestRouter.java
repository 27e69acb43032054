/*
 * Part of the stand-in server (see StandInServer): stands in for the request/reply side of the broker
 * and of the name server. As broker it acknowledges requesters (1015/1016, 1401/1402), registers and
 * unregisters repliers with their service names (1017/1018, 1403/1404), hands a request (1019/1405) to a
 * replier of one of the services it names (to any replier when it names none, as in
 * request/response mode) and carries the replier's answer (1519/1905) back to the requester that
 * asked, as the answer to its request. A request that no replier serves gets no answer. As name
 * server it answers registration (8, 12), unregistration (11, 15), route (9, 13) and heartbeat
 * (10, 14) of requesters and repliers, naming this process as their broker.
 */
package standin;

import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.ClientMessageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class RequestRouter {
    private static final Logger log = LoggerFactory.getLogger(RequestRouter.class);

    private final StandInServer server;
    private final Map<String, Replier> repliers = new ConcurrentHashMap<>();
    /** Requests handed to a replier, by the request data they were handed with; the answer echoes it. */
    private final Map<Integer, Waiting> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger requestData = new AtomicInteger();

    RequestRouter(StandInServer server) {
        this.server = server;
    }

    /**
     * The answer to a request/reply command, or null when it gets none now.
     */
    Frame dispatch(Frame request, StandInServer.Connection from) throws IOException {
        switch (request.commandType) {
            case CB_REQUEST.CB_REQ_REGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REQUESTOR: {
                ClientMessageData.CBRegisterRequestor requestor = ClientMessageData.CBRegisterRequestor.parseFrom(request.body);
                return StandInServer.reply(request, requestor.getCommonHeader(),
                        ClientMessageData.CBRegisterRequestorAck.newBuilder().setClientID(requestor.getClientID()));
            }
            case CB_REQUEST.CB_REQ_UNREGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REQUESTOR: {
                ClientMessageData.CBUnRegisterRequestor requestor = ClientMessageData.CBUnRegisterRequestor.parseFrom(request.body);
                return StandInServer.reply(request, requestor.getCommonHeader(),
                        ClientMessageData.CBUnRegisterRequestorAck.newBuilder().setClientID(requestor.getClientID()));
            }
            case CB_REQUEST.CB_REQ_REGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REPLIER: {
                ClientMessageData.CBRegisterReplier replier = ClientMessageData.CBRegisterReplier.parseFrom(request.body);
                Set<String> svcnames = new HashSet<>();
                replier.getSvcnamesList().forEach(svcname -> svcnames.add(svcname.toStringUtf8()));
                repliers.put(replier.getReplierID(), new Replier(from, svcnames));
                return StandInServer.reply(request, replier.getCommonHeader(),
                        ClientMessageData.CBRegisterReplierAck.newBuilder().setClientID(replier.getClientID()));
            }
            case CB_REQUEST.CB_REQ_UNREGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REPLIER: {
                ClientMessageData.CBUnRegisterReplier replier = ClientMessageData.CBUnRegisterReplier.parseFrom(request.body);
                repliers.remove(replier.getReplierID());
                return StandInServer.reply(request, replier.getCommonHeader(),
                        ClientMessageData.CBUnRegisterReplierAck.newBuilder().setClientID(replier.getClientID()));
            }
            case CB_REQUEST.CB_REQ_REQUESTOR_REQ:
            case CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ:
                return request(request, from, ClientMessageData.CBRequestorReq.parseFrom(request.body));
            case CB_RESPONSE.CB_RSP_REQUESTOR_REQ:
            case CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ:
                answer(request, ClientMessageData.CBRequestorResp.parseFrom(request.body));
                return null;
            default:
                return nameServer(request);
        }
    }

    /**
     * Hands the request to a replier under a request data of this process's own, so that the
     * answer finds its way back whichever client numbered the request. A one-way request (reply
     * model 1) waits for no answer.
     */
    private Frame request(Frame request, StandInServer.Connection from, ClientMessageData.CBRequestorReq req) {
        for (Map.Entry<String, Replier> entry : repliers.entrySet()) {
            Replier replier = entry.getValue();
            if (req.getSvcnamesCount() > 0 && req.getSvcnamesList().stream().noneMatch(s -> replier.svcnames.contains(s.toStringUtf8()))) {
                continue;
            }
            int data = requestData.incrementAndGet();
            if (req.getCommonHeader().getMsgType() != 1) {
                waiting.put(data, new Waiting(request, from, req));
            }
            try {
                replier.connection.send(new Frame(request.verNo, request.commandType, data, request.body));
                return null;
            } catch (IOException e) {
                log.warn("replier [{}] is gone", entry.getKey(), e);
                repliers.remove(entry.getKey());
                waiting.remove(data);
            }
        }
        log.info("no replier serves {}", req.getSvcnamesList());
        return null;
    }

    /**
     * Carries a replier's answer to the requester that waits for it, as the answer to its request.
     */
    private void answer(Frame answer, ClientMessageData.CBRequestorResp resp) {
        Waiting request = waiting.remove(answer.requestData);
        if (request == null) {
            log.info("nobody waits for the answer with request data {}", answer.requestData);
            return;
        }
        try {
            request.from.send(StandInServer.reply(request.frame, request.req.getCommonHeader(), resp.toBuilder()));
        } catch (IOException e) {
            log.warn("requester [{}] is gone", request.req.getRequestorID(), e);
        }
    }

    /**
     * Registration, route and heartbeat of requesters and repliers in cluster mode; the broker of
     * every service is this process.
     */
    private Frame nameServer(Frame request) throws IOException {
        ClientMessageData.BrokerInfo broker = ClientMessageData.BrokerInfo.newBuilder()
                .setIpaddr(IpUtils.IpToInt(StandInServer.HOST)).setIpaddr6(StandInServer.HOST).setPort(server.getPort()).build();
        switch (request.commandType) {
            case 8: {
                ClientMessageData.CNRegisterRequestor message = ClientMessageData.CNRegisterRequestor.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNRegisterRequestorAck.newBuilder());
            }
            case 9: {
                ClientMessageData.CNRouteRequestor message = ClientMessageData.CNRouteRequestor.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNRouteRequestorAck.newBuilder().setBrokerInfo(broker));
            }
            case 10: {
                ClientMessageData.CNHeartbeatRequestor message = ClientMessageData.CNHeartbeatRequestor.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNHeartbeatRequestorAck.newBuilder().setBrokerInfo(broker));
            }
            case 11: {
                ClientMessageData.CNUnRegisterRequestor message = ClientMessageData.CNUnRegisterRequestor.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNUnRegisterRequestorAck.newBuilder());
            }
            case 12: {
                ClientMessageData.CNRegisterReplier message = ClientMessageData.CNRegisterReplier.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNRegisterReplierAck.newBuilder());
            }
            case 13: {
                ClientMessageData.CNRouteReplier message = ClientMessageData.CNRouteReplier.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNRouteReplierAck.newBuilder().setBrokerInfo(broker));
            }
            case 14: {
                ClientMessageData.CNHeartbeatReplier message = ClientMessageData.CNHeartbeatReplier.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNHeartbeatReplierAck.newBuilder().setBrokerInfo(broker));
            }
            default: {
                ClientMessageData.CNUnRegisterReplier message = ClientMessageData.CNUnRegisterReplier.parseFrom(request.body);
                return StandInServer.reply(request, message.getCommonHeader(), ClientMessageData.CNUnRegisterReplierAck.newBuilder());
            }
        }
    }

    private static final class Replier {
        final StandInServer.Connection connection;
        final Set<String> svcnames;

        Replier(StandInServer.Connection connection, Set<String> svcnames) {
            this.connection = connection;
            this.svcnames = svcnames;
        }
    }

    private static final class Waiting {
        final Frame frame;
        final StandInServer.Connection from;
        final ClientMessageData.CBRequestorReq req;

        Waiting(Frame frame, StandInServer.Connection from, ClientMessageData.CBRequestorReq req) {
            this.frame = frame;
            this.from = from;
            this.req = req;
        }
    }
}
