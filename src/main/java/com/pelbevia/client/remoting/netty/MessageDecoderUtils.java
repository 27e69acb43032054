/*
 * Builds a RemotingCommand from a raw protobuf body and a numeric command type.
 * MessageDecoderToRemotingCommand uses the command type to pick a ClientMessageData message class
 * and parses the bytes with it. It then copies the request id, result code and version number from
 * that message's common header into the command, together with the parsed message. It also marks
 * the reply as coming from the broker or the name server, and that mark plus the status code are
 * passed to the remark lookup. Apart from its logger the class keeps no state, so calls need no
 * set order.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.ClientMessageData.*;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.google.protobuf.InvalidProtocolBufferException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares only static members, so callers use the single method directly and never create an
 * instance.
 */
public class MessageDecoderUtils {
    /**
     * Used only in the catch block below, to report a body that cannot be parsed as the message
     * class its command type selects.
     */
    private static Logger log = LoggerFactory.getLogger(MessageDecoderUtils.class);
    /**
     * Decodes body according to commandtype and returns a newly built RemotingCommand instead of
     * throwing when the bytes are malformed. Known types are matched across three nested switches.
     * An unmatched type or a parse failure leaves the message null and requestId, statusCode and
     * verNo at 0, so a caller should check the message before casting it. For example, commandtype
     * 1505 with a header of requestId 42, resultCode 0 and verNo 1 gives opaque 42, statusCode 0,
     * verNo 1, a CBRegisterConsumerAck message and a remark looked up for BROKER with 0.
     */
    public static RemotingCommand MessageDecoderToRemotingCommand(byte[] body, int commandtype){
        // Filled in only after the switch ends, so the normal path and the parse-error path both
        // set the same five fields in the same way.
        RemotingCommand command = new RemotingCommand();
        // Holds whichever protobuf message was parsed; stays null when commandtype matches no case
        // or when parseFrom throws.
        Object object = null;
        // Boxed because it is handed to setOpaque; 0 is what remains when no header was read.
        Integer requestId = 0;
        // Starts at 0 and stays 0 for the cases that never read a result code (1509, 1019, 503 and
        // 504), so those replies are reported with status 0 whatever the body holds.
        int statusCode = 0;
        // Taken from the common header in every case that parses; 0 when nothing was parsed.
        int verNo = 0;
        // The broker is the default source. Only the name-server cases (501 to 515 and 6501 to
        // 6511) change this to NAMESVR, and they do it before parsing. The final value goes with
        // statusCode into the remark lookup at the end.
        ResponseCodeType responseCodeType = ResponseCodeType.BROKER;

        // Only InvalidProtocolBufferException is caught. A parseFrom call can throw it, and
        // control then skips the rest of that case, so none of its header values are assigned.
        try{
            // The first level handles the broker replies 1501 to 1519, the request type 1019 and
            // the name-server types 501 and 502. Any other value goes to the nested switch under
            // default.
            switch (commandtype){
                // The broker cases below share one pattern: parse with the matching message class,
                // then read requestId, resultCode and verNo from its common header. Parsing comes
                // first, so a malformed body stops the case before any local is changed.
                case 1503:
                    CBRegisterProducerAck registerProducerAck = CBRegisterProducerAck.parseFrom(body);
                    object = registerProducerAck;
                    requestId = registerProducerAck.getCommonHeader().getRequestId();
                    statusCode = registerProducerAck.getCommonHeader().getResultCode();
                    verNo = registerProducerAck.getCommonHeader().getVerNo();

                    break;
                // Same handling as 1503, but with the unregister-producer ack class.
                case 1504:
                    CBUnRegisterProducerAck unRegisterProducerAck = CBUnRegisterProducerAck.parseFrom(body);
                    object = unRegisterProducerAck;
                    requestId = unRegisterProducerAck.getCommonHeader().getRequestId();
                    statusCode = unRegisterProducerAck.getCommonHeader().getResultCode();
                    verNo = unRegisterProducerAck.getCommonHeader().getVerNo();
                    break;
                // The consumer register and unregister acks (1505 and 1506) repeat the producer
                // pattern with their own message classes.
                case 1505:
                    CBRegisterConsumerAck registerConsumerAck = CBRegisterConsumerAck.parseFrom(body);
                    object = registerConsumerAck;
                    requestId = registerConsumerAck.getCommonHeader().getRequestId();
                    statusCode = registerConsumerAck.getCommonHeader().getResultCode();
                    verNo = registerConsumerAck.getCommonHeader().getVerNo();
                    break;
                case 1506:
                    CBUnRegisterConsumerAck unRegisterConsumerAck = CBUnRegisterConsumerAck.parseFrom(body);
                    object = unRegisterConsumerAck;
                    requestId = unRegisterConsumerAck.getCommonHeader().getRequestId();
                    statusCode = unRegisterConsumerAck.getCommonHeader().getResultCode();
                    verNo = unRegisterConsumerAck.getCommonHeader().getVerNo();
                    break;
                // A general message ack is read exactly like the registration acks. Only the
                // parsed class stored in object differs.
                case 1507:
                    MessageAck messageAck = MessageAck.parseFrom(body);
                    object = messageAck;
                    requestId = messageAck.getCommonHeader().getRequestId();
                    statusCode = messageAck.getCommonHeader().getResultCode();
                    verNo = messageAck.getCommonHeader().getVerNo();
                    break;
                // Parsed as CBBrokerPushMsg. Its header values are copied the same way as for the
                // acks, so its requestId also becomes the opaque value.
                case 1508:
                    CBBrokerPushMsg cbBrokerPushMsg = CBBrokerPushMsg.parseFrom(body);
                    object = cbBrokerPushMsg;
                    requestId = cbBrokerPushMsg.getCommonHeader().getRequestId();
                    statusCode = cbBrokerPushMsg.getCommonHeader().getResultCode();
                    verNo = cbBrokerPushMsg.getCommonHeader().getVerNo();
                    break;
                // For this heartbeat response the result code is never read, so statusCode stays 0
                // and the remark is looked up for BROKER with 0.
                case 1509:
                    TLQClientBrokerHeartbeatResponse cnBeartbeatResponse = TLQClientBrokerHeartbeatResponse.parseFrom(body);
                    object = cnBeartbeatResponse;
                    requestId = cnBeartbeatResponse.getCommonHeader().getRequestId();
                    verNo = cnBeartbeatResponse.getCommonHeader().getVerNo();
                    break;
                // From here on some cases read verNo before statusCode. The order has no effect,
                // because each getter only reads a field of the message already parsed.
                case 1510:
                    CBClientBatchPushMsgAck batchPushMsgAck = CBClientBatchPushMsgAck.parseFrom(body);
                    object = batchPushMsgAck;
                    requestId = batchPushMsgAck.getCommonHeader().getRequestId();
                    verNo = batchPushMsgAck.getCommonHeader().getVerNo();
                    statusCode = batchPushMsgAck.getCommonHeader().getResultCode();
                    break;
                // File-related replies (1511 to 1514) each use their own message class but take
                // all three values from the common header in the usual way.
                case 1511:
                    CBSendFileResponse fileResponse = CBSendFileResponse.parseFrom(body);
                    object = fileResponse;
                    requestId = fileResponse.getCommonHeader().getRequestId();
                    verNo = fileResponse.getCommonHeader().getVerNo();
                    statusCode = fileResponse.getCommonHeader().getResultCode();
                    break;
                case 1512:
                    CBConsumeFileResponse filePullResponse = CBConsumeFileResponse.parseFrom(body);
                    object = filePullResponse;
                    requestId = filePullResponse.getCommonHeader().getRequestId();
                    statusCode = filePullResponse.getCommonHeader().getResultCode();
                    verNo = filePullResponse.getCommonHeader().getVerNo();
                    break;
                case 1513:
                    CBDownloadResponse downloadResponse = CBDownloadResponse.parseFrom(body);
                    object = downloadResponse;
                    requestId = downloadResponse.getCommonHeader().getRequestId();
                    statusCode = downloadResponse.getCommonHeader().getResultCode();
                    verNo = downloadResponse.getCommonHeader().getVerNo();
                    break;
                case 1514:
                    MessageFileAck fileAck = MessageFileAck.parseFrom(body);
                    object = fileAck;
                    requestId = fileAck.getCommonHeader().getRequestId();
                    verNo = fileAck.getCommonHeader().getVerNo();
                    statusCode = fileAck.getCommonHeader().getResultCode();
                    break;
                // The requestor and replier register and unregister acks (1515 to 1518) follow the
                // same pattern, with BROKER kept as the source.
                case 1515:
                    CBRegisterRequestorAck cbRegisterRequestorAck = CBRegisterRequestorAck.parseFrom(body);
                    object = cbRegisterRequestorAck;
                    requestId = cbRegisterRequestorAck.getCommonHeader().getRequestId();
                    verNo = cbRegisterRequestorAck.getCommonHeader().getVerNo();
                    statusCode = cbRegisterRequestorAck.getCommonHeader().getResultCode();
                    break;
                case 1516:
                    CBUnRegisterRequestorAck cbUnRegisterRequestorAck = CBUnRegisterRequestorAck.parseFrom(body);
                    object = cbUnRegisterRequestorAck;
                    requestId = cbUnRegisterRequestorAck.getCommonHeader().getRequestId();
                    verNo = cbUnRegisterRequestorAck.getCommonHeader().getVerNo();
                    statusCode = cbUnRegisterRequestorAck.getCommonHeader().getResultCode();
                    break;
                case 1517:
                    CBRegisterReplierAck cbRegisterReplierAck = CBRegisterReplierAck.parseFrom(body);
                    object = cbRegisterReplierAck;
                    requestId = cbRegisterReplierAck.getCommonHeader().getRequestId();
                    verNo = cbRegisterReplierAck.getCommonHeader().getVerNo();
                    statusCode = cbRegisterReplierAck.getCommonHeader().getResultCode();
                    break;
                case 1518:
                    CBUnRegisterReplierAck cbUnRegisterReplierAck = CBUnRegisterReplierAck.parseFrom(body);
                    object = cbUnRegisterReplierAck;
                    requestId = cbUnRegisterReplierAck.getCommonHeader().getRequestId();
                    verNo = cbUnRegisterReplierAck.getCommonHeader().getVerNo();
                    statusCode = cbUnRegisterReplierAck.getCommonHeader().getResultCode();
                    break;
                // Parsed as CBRequestorResp, with the same three header reads as the acks above.
                case 1519:
                    CBRequestorResp cbRequestorResp = CBRequestorResp.parseFrom(body);
                    object = cbRequestorResp;
                    requestId = cbRequestorResp.getCommonHeader().getRequestId();
                    verNo = cbRequestorResp.getCommonHeader().getVerNo();
                    statusCode = cbRequestorResp.getCommonHeader().getResultCode();
                    break;
                // 1019 sits outside the 15xx range but is decoded on this level as CBRequestorReq.
                // Like 1509 it reads no result code, so statusCode stays 0.
                case 1019:
                    CBRequestorReq cbRequestorReq = CBRequestorReq.parseFrom(body);
                    object = cbRequestorReq;
                    requestId = cbRequestorReq.getCommonHeader().getRequestId();
                    verNo = cbRequestorReq.getCommonHeader().getVerNo();
                    break;
                // 501 and 502 share the Client layout with 1501 and 1502. They only change
                // responseCodeType to NAMESVR and then fall into the shared parsing below, which
                // is why there is no break here.
                case 501:
                case 502:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    // falls through: these replies are parsed as a Client as well
                case 1501:
                // Shared Client parsing for 501, 502, 1501 and 1502. For 1501 and 1502,
                // responseCodeType keeps its BROKER default.
                case 1502:
                    ClientMessageData.Client cbClient = ClientMessageData.Client.parseFrom(body);
                    object = cbClient;
                    requestId = cbClient.getCommonHeader().getRequestId();
                    statusCode = cbClient.getCommonHeader().getResultCode();
                    verNo = cbClient.getCommonHeader().getVerNo();
                    break;
                // Reached only by values not matched above; these are tried next against the
                // name-server types 503 to 515.
                default:
                    switch (commandtype){
                        // Each case on this level sets NAMESVR before calling parseFrom. So even
                        // when parsing fails, the remark is looked up against NAMESVR with status
                        // 0.
                        case 503:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            // Name-server heartbeat response. Like 504 it reads no result code, so
                            // statusCode stays at its initial 0.
                            TLQClientHeartbeatResponse cbBeartbeatResponse = TLQClientHeartbeatResponse.parseFrom(body);
                            object = cbBeartbeatResponse;
                            requestId = cbBeartbeatResponse.getCommonHeader().getRequestId();
                            verNo = cbBeartbeatResponse.getCommonHeader().getVerNo();
                            break;
                        // The topic route response also reads only requestId and verNo; its status
                        // is reported as 0.
                        case 504:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            TLQTopicRouteResponse topicRouteResponse = TLQTopicRouteResponse.parseFrom(body);
                            object = topicRouteResponse;
                            requestId = topicRouteResponse.getCommonHeader().getRequestId();
                            verNo = topicRouteResponse.getCommonHeader().getVerNo();
                            break;
                        // The rollback-by-time ack is the one case whose status does not come from
                        // the common header.
                        case 505:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNConsumeRollbackByTimeAck rollbackByTimeAck = CNConsumeRollbackByTimeAck.parseFrom(body);
                            object = rollbackByTimeAck;
                            requestId = rollbackByTimeAck.getCommonHeader().getRequestId();
                            verNo = rollbackByTimeAck.getCommonHeader().getVerNo();
                            // Read from the message's own resultCode field, not from
                            // getCommonHeader, unlike every other case that reads a status.
                            statusCode = rollbackByTimeAck.getResultCode();
                            break;
                        // The topic existence and deletion replies (506 and 507) take their status
                        // from the common header as usual.
                        case 506:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNIsTopicExistResponse topicExistResponse = CNIsTopicExistResponse.parseFrom(body);
                            object = topicExistResponse;
                            requestId = topicExistResponse.getCommonHeader().getRequestId();
                            verNo = topicExistResponse.getCommonHeader().getVerNo();
                            statusCode = topicExistResponse.getCommonHeader().getResultCode();
                            break;
                        case 507:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNIsTopicDeleteResponse topicDeleteResponse = CNIsTopicDeleteResponse.parseFrom(body);
                            object = topicDeleteResponse;
                            requestId = topicDeleteResponse.getCommonHeader().getRequestId();
                            verNo = topicDeleteResponse.getCommonHeader().getVerNo();
                            statusCode = topicDeleteResponse.getCommonHeader().getResultCode();
                            break;
                        // The requestor and replier acks from the name server (508 to 515) mirror
                        // the broker-side 1515 to 1518 group, but with NAMESVR as the source and
                        // CN-prefixed message classes.
                        case 508:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNRegisterRequestorAck cnRegisterRequestorAck = CNRegisterRequestorAck.parseFrom(body);
                            object = cnRegisterRequestorAck;
                            requestId = cnRegisterRequestorAck.getCommonHeader().getRequestId();
                            verNo = cnRegisterRequestorAck.getCommonHeader().getVerNo();
                            statusCode = cnRegisterRequestorAck.getCommonHeader().getResultCode();
                            break;
                        case 509:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNRouteRequestorAck cnRouteRequestorAck = CNRouteRequestorAck.parseFrom(body);
                            object = cnRouteRequestorAck;
                            requestId = cnRouteRequestorAck.getCommonHeader().getRequestId();
                            verNo = cnRouteRequestorAck.getCommonHeader().getVerNo();
                            statusCode = cnRouteRequestorAck.getCommonHeader().getResultCode();
                            break;
                        case 510:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNHeartbeatRequestorAck cnHeartbeatRequestorAck = CNHeartbeatRequestorAck.parseFrom(body);
                            object = cnHeartbeatRequestorAck;
                            requestId = cnHeartbeatRequestorAck.getCommonHeader().getRequestId();
                            verNo = cnHeartbeatRequestorAck.getCommonHeader().getVerNo();
                            statusCode = cnHeartbeatRequestorAck.getCommonHeader().getResultCode();
                            break;
                        case 511:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNUnRegisterRequestorAck cnUnRegisterRequestorAck = CNUnRegisterRequestorAck.parseFrom(body);
                            object = cnUnRegisterRequestorAck;
                            requestId = cnUnRegisterRequestorAck.getCommonHeader().getRequestId();
                            verNo = cnUnRegisterRequestorAck.getCommonHeader().getVerNo();
                            statusCode = cnUnRegisterRequestorAck.getCommonHeader().getResultCode();
                            break;
                        case 512:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNRegisterReplierAck cnRegisterReplierAck = CNRegisterReplierAck.parseFrom(body);
                            object = cnRegisterReplierAck;
                            requestId = cnRegisterReplierAck.getCommonHeader().getRequestId();
                            verNo = cnRegisterReplierAck.getCommonHeader().getVerNo();
                            statusCode = cnRegisterReplierAck.getCommonHeader().getResultCode();
                            break;
                        case 513:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNRouteReplierAck cnRouteReplierAck = CNRouteReplierAck.parseFrom(body);
                            object = cnRouteReplierAck;
                            requestId = cnRouteReplierAck.getCommonHeader().getRequestId();
                            verNo = cnRouteReplierAck.getCommonHeader().getVerNo();
                            statusCode = cnRouteReplierAck.getCommonHeader().getResultCode();
                            break;
                        case 514:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNHeartbeatReplierAck cnHeartbeatReplierAck = CNHeartbeatReplierAck.parseFrom(body);
                            object = cnHeartbeatReplierAck;
                            requestId = cnHeartbeatReplierAck.getCommonHeader().getRequestId();
                            verNo = cnHeartbeatReplierAck.getCommonHeader().getVerNo();
                            statusCode = cnHeartbeatReplierAck.getCommonHeader().getResultCode();
                            break;
                        case 515:
                            responseCodeType = ResponseCodeType.NAMESVR;
                            CNUnRegisterReplierAck cnUnRegisterReplierAck = CNUnRegisterReplierAck.parseFrom(body);
                            object = cnUnRegisterReplierAck;
                            requestId = cnUnRegisterReplierAck.getCommonHeader().getRequestId();
                            verNo = cnUnRegisterReplierAck.getCommonHeader().getVerNo();
                            statusCode = cnUnRegisterReplierAck.getCommonHeader().getResultCode();
                            break;
                        // Still unmatched after 503 to 515; tried last against the topic and zone
                        // replies 6501 to 6511.
                        default:
                            switch (commandtype){
                                // Every case from 6501 to 6511 sets NAMESVR, parses its own
                                // response class and reads all three header fields in the order
                                // requestId, statusCode, verNo.
                                case 6501:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNCreateTopicResponse cnCreateTopicResponse = CNCreateTopicResponse.parseFrom(body);
                                    object = cnCreateTopicResponse;
                                    requestId = cnCreateTopicResponse.getCommonHeader().getRequestId();
                                    statusCode = cnCreateTopicResponse.getCommonHeader().getResultCode();
                                    verNo = cnCreateTopicResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6502:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNDeleteTopicResponse cnDeleteTopicResponse = CNDeleteTopicResponse.parseFrom(body);
                                    object = cnDeleteTopicResponse;
                                    requestId = cnDeleteTopicResponse.getCommonHeader().getRequestId();
                                    statusCode = cnDeleteTopicResponse.getCommonHeader().getResultCode();
                                    verNo = cnDeleteTopicResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6503:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNCreateZoneResponse cnCreateZoneResponse = CNCreateZoneResponse.parseFrom(body);
                                    object = cnCreateZoneResponse;
                                    requestId = cnCreateZoneResponse.getCommonHeader().getRequestId();
                                    statusCode = cnCreateZoneResponse.getCommonHeader().getResultCode();
                                    verNo = cnCreateZoneResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6504:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNDeleteZoneResponse cnDeleteZoneResponse = CNDeleteZoneResponse.parseFrom(body);
                                    object = cnDeleteZoneResponse;
                                    requestId = cnDeleteZoneResponse.getCommonHeader().getRequestId();
                                    statusCode = cnDeleteZoneResponse.getCommonHeader().getResultCode();
                                    verNo = cnDeleteZoneResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6505:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNTopicQueryResponse cnTopicQueryResponse = CNTopicQueryResponse.parseFrom(body);
                                    object = cnTopicQueryResponse;
                                    requestId = cnTopicQueryResponse.getCommonHeader().getRequestId();
                                    statusCode = cnTopicQueryResponse.getCommonHeader().getResultCode();
                                    verNo = cnTopicQueryResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6506:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNTopicCountResponse cnTopicCountResponse = CNTopicCountResponse.parseFrom(body);
                                    object = cnTopicCountResponse;
                                    requestId = cnTopicCountResponse.getCommonHeader().getRequestId();
                                    statusCode = cnTopicCountResponse.getCommonHeader().getResultCode();
                                    verNo = cnTopicCountResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6507:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNTopicModifyResponse cnTopicModifyResponse = CNTopicModifyResponse.parseFrom(body);
                                    object = cnTopicModifyResponse;
                                    requestId = cnTopicModifyResponse.getCommonHeader().getRequestId();
                                    statusCode = cnTopicModifyResponse.getCommonHeader().getResultCode();
                                    verNo = cnTopicModifyResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6508:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNZoneMonitorResponse cnZoneMonitorResponse = CNZoneMonitorResponse.parseFrom(body);
                                    object = cnZoneMonitorResponse;
                                    requestId = cnZoneMonitorResponse.getCommonHeader().getRequestId();
                                    statusCode = cnZoneMonitorResponse.getCommonHeader().getResultCode();
                                    verNo = cnZoneMonitorResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6509:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNZoneQueryResponse cnZoneQueryResponse = CNZoneQueryResponse.parseFrom(body);
                                    object = cnZoneQueryResponse;
                                    requestId = cnZoneQueryResponse.getCommonHeader().getRequestId();
                                    statusCode = cnZoneQueryResponse.getCommonHeader().getResultCode();
                                    verNo = cnZoneQueryResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6510:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNZoneCountResponse cnZoneCountResponse = CNZoneCountResponse.parseFrom(body);
                                    object = cnZoneCountResponse;
                                    requestId = cnZoneCountResponse.getCommonHeader().getRequestId();
                                    statusCode = cnZoneCountResponse.getCommonHeader().getResultCode();
                                    verNo = cnZoneCountResponse.getCommonHeader().getVerNo();
                                    break;
                                case 6511:
                                    responseCodeType = ResponseCodeType.NAMESVR;
                                    CNConsumerListResponse cnConsumerListResponse = CNConsumerListResponse.parseFrom(body);
                                    object = cnConsumerListResponse;
                                    requestId = cnConsumerListResponse.getCommonHeader().getRequestId();
                                    statusCode = cnConsumerListResponse.getCommonHeader().getResultCode();
                                    verNo = cnConsumerListResponse.getCommonHeader().getVerNo();
                                    break;
                                // Any other commandtype ends here. Nothing is parsed and nothing
                                // is thrown, so the command carries a null message, zeros and the
                                // BROKER source.
                                default:
                                    break;
                            }
                            // Leaves the middle switch once the innermost switch has finished.
                            break;
                    }
                    // Leaves the outer switch after the nested default branch has run.
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            // After a parse failure, object, requestId, statusCode and verNo keep their initial
            // values, because each case parses before assigning. responseCodeType may already be
            // NAMESVR for the name-server cases.
            log.error("brotobuf序列化异常：{}", e);
            // Also writes the stack trace to standard error, in addition to the log entry above.
            e.printStackTrace();
        }
        // The request id from the header is stored as the opaque value; it is 0 when no header was
        // read.
        command.setOpaque(requestId);
        // May be null when the type was unmatched or parsing failed, as described above.
        command.setMessage(object);
        // The incoming commandtype is stored even when it matched no case, so callers can still
        // see which type arrived.
        command.setCommandType(commandtype);
        // The status is 0 for unmatched types, failed parses and the four types that never read a
        // result code.
        command.setStatusCode(statusCode);
        command.setVerNo(verNo);
        // The remark is computed last, from the chosen source and the final statusCode. For
        // example, a 6501 reply whose header result code is 0 gives getStateCodeForRemark(NAMESVR,
        // 0), while an unparsable 1503 body gives getStateCodeForRemark(BROKER, 0).
        command.setRemark(ResponseCode.getStateCodeForRemark(responseCodeType, statusCode));
        // Returns the command once all five setters above have run, on the normal path and the
        // caught parse-error path alike.
        return command;
    }
}
