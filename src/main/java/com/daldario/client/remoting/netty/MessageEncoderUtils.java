/*
 * Turns a CommonMessage into a RemotingCommand whose body is the serialized protobuf message that
 * matches the message's command type. MessageEncoderToRemotingCommand first builds one
 * CommonHeader.Common. It then switches on the command type, fills the matching ClientMessageData
 * builder from the message (casting it to the concrete request class where that case needs one),
 * and stores the serialized bytes and their length on the command. getMessageBuffer,
 * getMessageHeader and getMessageAttr are the shared builders for message payloads, used by the
 * single-send, batch-send and send-file cases. The class holds no mutable state; verNo is its one
 * constant, and every method is static.
 */
package com.daldario.client.remoting.netty;

import com.google.protobuf.ByteString;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.UtilAll;
import com.daldario.client.consumer.common.ConsumerAckRequest;
import com.daldario.client.consumer.common.PullMessageReq;
import com.daldario.client.consumer.common.QueryOffsetsReq;
import com.daldario.client.consumer.common.RollbackByTimeRequest;
import com.daldario.client.message.BatchMessageRequest;
import com.daldario.client.message.DownloadFileRequest;
import com.daldario.client.message.FileRequest;
import com.daldario.client.message.ManagerRegisterRequest;
import com.daldario.client.message.Request;
import com.daldario.client.message.SendMessageRequest;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.MessageAttr;
import com.daldario.client.remoting.common.MessageHeader;
import com.daldario.client.remoting.common.NettySystemConfig;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.CommonHeader;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/**
 * 消息编码工具类
 */
public class MessageEncoderUtils {
    /**
     * Version written into the protobuf common header of every encoded body; the RemotingCommand's
     * own verNo is copied from the message instead, so the two values can differ.
     */
    public static final int verNo = 0;

    /**
     * 编码组包逻辑 构建公共Header 将comm对象+body body转protocol对象
     * 序列化和反序列化的方式和编码decode的方式有一致的要求，请确保二者的一致性。
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(CommonMessage message) {
        // The command is created before the header because, for most command types, its opaque
        // value becomes the header's request id.
        RemotingCommand remotingCommand = new RemotingCommand();
        // One common header is built per call, and each matched switch case embeds this same
        // instance in its body; the batch case also puts it into every message buffer.
        CommonHeader.Common.Builder common = CommonHeader.Common.newBuilder();
        common.setVerNo(verNo);
        // Replies to requestor requests carry the request id held by the message, so the reply
        // reuses the id of the request it answers; all other types take the opaque of the freshly
        // created command.
        if (message.getCommandType() == CB_RESPONSE.CB_RSP_REQUESTOR_REQ
                || message.getCommandType() == CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ) {
            common.setRequestId(message.getRequestId());
        } else {
            common.setRequestId(remotingCommand.getOpaque());
        }
        // Only the two requestor request types are cast to Request to read the reply model; for
        // every other type msgType stays at its protobuf default.
        if (message.getCommandType() == CB_REQUEST.CB_REQ_REQUESTOR_REQ
                || message.getCommandType() == CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ) {
            Request request = (Request) message;
            common.setMsgType(request.getReplyModel());
        }
        common.setCommandType(message.getCommandType());

        CommonHeader.Common commonHeader = common.build();

        // Creation time and version are filled only for the playback download type; for other
        // types the history is built empty and never used, since only the playback case reads
        // slDomainHistory.
        CommonHeader.SLDomainHistory.Builder domainHistory = CommonHeader.SLDomainHistory.newBuilder();
        if (message.getCommandType() == CB_REQUEST.CB_REQ_DOWNLOAD_PLAYBACK_FILE) {
            domainHistory.setCreateTime(message.getTimeStamp());
            domainHistory.setVersion(message.getDomainVersion());
        }
        CommonHeader.SLDomainHistory slDomainHistory = domainHistory.build();
        // These defaults remain for any command type that no case matches, so such a command is
        // returned with a null body and length 0.
        byte[] body = null;
        int length = 0;
        // Numeric literal labels sit beside named constants; Java rejects duplicate case labels at
        // compile time, so a constant may never share a value with one of the literals or with
        // another constant.
        switch (message.getCommandType()) {
            // These four labels share one encoding, and the message must be a
            // ManagerRegisterRequest or the cast below throws ClassCastException.
            case 1:
            case 2:
            case CB_REQUEST.CB_REQ_REGISTER_CLIENT:
            case CB_REQUEST.CB_REQ_UNREGISTER_CLIENT:
                ClientMessageData.Client.Builder client = ClientMessageData.Client.newBuilder();
                ManagerRegisterRequest registerRequest = (ManagerRegisterRequest) message;
                client.setClientId(registerRequest.getClientId());
                client.setClientType(registerRequest.getClientType());
                client.setIdentifier(registerRequest.getIdentifier());
                client.setCommonHeader(commonHeader);
                // Optional strings are set only when present, because protobuf-generated setters
                // throw NullPointerException on null; client id, client type, identifier, ipaddr
                // and port are set unconditionally, so none of them may be null.
                if (!Validators.isEmpty(registerRequest.getIpaddr6())) {
                    client.setIpaddr6(registerRequest.getIpaddr6());
                }
                if (!UtilAll.isBlank(registerRequest.getUsername())) {
                    client.setUsername(registerRequest.getUsername());
                }
                if (!UtilAll.isBlank(registerRequest.getPassword())) {
                    client.setPassword(registerRequest.getPassword());
                }
                client.setIpaddr(registerRequest.getIpaddr());
                client.setPort(registerRequest.getPort());
                ClientMessageData.Client registerClient = client.build();
                // Length is the byte count of the serialized client, which is the same array
                // stored as the body.
                length = registerClient.toByteArray().length;
                body = registerClient.toByteArray();
                break;
            case 3:
            case CB_REQUEST.CB_REQ_HEARTBEAT:
                ClientMessageData.SLClientHeartbeatRequest.Builder beatRequest = ClientMessageData.SLClientHeartbeatRequest.newBuilder();
                beatRequest.setClientId(message.getClientId());
                beatRequest.setLinkId(message.getLinkId());
                beatRequest.setCommonHeader(commonHeader);
                ClientMessageData.SLClientHeartbeatRequest heartbeatRequest = beatRequest.build();
                length = heartbeatRequest.toByteArray().length;
                body = heartbeatRequest.toByteArray();
                break;
            // The mode type chooses the wire field for the name: a QUEUE mode writes it as
            // queueName, while any other mode, including null, writes it as topicName.
            case 4:
                ClientMessageData.SLTopicRouteRequest.Builder routeRequest = ClientMessageData.SLTopicRouteRequest.newBuilder();
                if (!Validators.isEmpty(message.getClientId())) {
                    routeRequest.setClientId(message.getClientId());
                }
                if (message.getModeType() == ModeType.QUEUE) {
                    if (!Validators.isEmpty(message.getTopicOrQueue())) {
                        routeRequest.setQueueName(message.getTopicOrQueue());
                    }
                } else {
                    if (!Validators.isEmpty(message.getTopicOrQueue())) {
                        routeRequest.setTopicName(message.getTopicOrQueue());
                    }
                }

                // A producer id is sent only when putGet is 0 and the id is non-empty; for any
                // other putGet value it is left out even if present.
                if (message.getPutGet() == 0 && !Validators.isEmpty(message.getProducerID())) {
                    routeRequest.setProducerId(message.getProducerID());
                }
                // putGet and useProxy are always written, whatever the branch above chose.
                routeRequest.setPutGet(message.getPutGet());
                routeRequest.setUseProxy(message.getUseProxy());
                if (!Validators.isEmpty(message.getDomain())) {
                    routeRequest.setDomain(message.getDomain());
                }
                routeRequest.setCommonHeader(commonHeader);
                ClientMessageData.SLTopicRouteRequest topicRouteRequest = routeRequest.build();
                length = topicRouteRequest.toByteArray().length;
                body = topicRouteRequest.toByteArray();
                break;

            case 5:
                ClientMessageData.CNConsumeRollbackByTime.Builder rollback = ClientMessageData.CNConsumeRollbackByTime.newBuilder();
                // The message must be a RollbackByTimeRequest; every string field here is set
                // without a null check, so each must be non-null.
                RollbackByTimeRequest timeRequest = (RollbackByTimeRequest) message;
                rollback.setClientID(timeRequest.getClientId());
                rollback.setGroupName(timeRequest.getGroupName());
                rollback.setTopicName(timeRequest.getTopicOrQueue());
                // The cast keeps only the low 32 bits of the rollback time stamp, so values
                // outside the int range arrive changed.
                rollback.setRollbackTimeStamp((int) timeRequest.getRollbackTimeStamp());
                rollback.setDomain(timeRequest.getDomain());
                rollback.setIdentifier(timeRequest.getIdentifier());
                rollback.setCommonHeader(commonHeader);
                ClientMessageData.CNConsumeRollbackByTime rollbackByTime = rollback.build();
                length = rollbackByTime.toByteArray().length;
                body = rollbackByTime.toByteArray();
                break;
            case 8:
                // Requestor and replier cases numbered 8 to 15 carry the client id as their only
                // identifying field.
                ClientMessageData.CNRegisterRequestor.Builder registerRequestorCN = ClientMessageData.CNRegisterRequestor.newBuilder();
                registerRequestorCN.setRequestorID(message.getClientId());
                registerRequestorCN.setCommonHeader(commonHeader);
                ClientMessageData.CNRegisterRequestor cnRegisterRequestor = registerRequestorCN.build();
                length = cnRegisterRequestor.toByteArray().length;
                body = cnRegisterRequestor.toByteArray();
                break;
            case 9:
                ClientMessageData.CNRouteRequestor.Builder cnRouteRequestorBuilder = ClientMessageData.CNRouteRequestor.newBuilder();
                cnRouteRequestorBuilder.setRequestorId(message.getClientId());
                // When the global JMS request/response flag is on, the route request carries only
                // the requestor id and header; otherwise service name and domain are required and
                // must be non-null.
                if (!NettySystemConfig.jmsRequestResponseMode) {
                    cnRouteRequestorBuilder.setServiceName(message.getSvcname());
                    cnRouteRequestorBuilder.setDomain(message.getDomain());
                }
                cnRouteRequestorBuilder.setCommonHeader(commonHeader);
                ClientMessageData.CNRouteRequestor cnRouteRequestor = cnRouteRequestorBuilder.build();
                length = cnRouteRequestor.toByteArray().length;
                body = cnRouteRequestor.toByteArray();
                break;
            case 10:
                ClientMessageData.CNHeartbeatRequestor.Builder cnHeartbeatRequestorCN = ClientMessageData.CNHeartbeatRequestor.newBuilder();
                cnHeartbeatRequestorCN.setRequestorId(message.getClientId());
                cnHeartbeatRequestorCN.setCommonHeader(commonHeader);
                ClientMessageData.CNHeartbeatRequestor cnHeartbeatRequestor = cnHeartbeatRequestorCN.build();
                length = cnHeartbeatRequestor.toByteArray().length;
                body = cnHeartbeatRequestor.toByteArray();
                break;
            case 11:
                ClientMessageData.CNUnRegisterRequestor.Builder cnUnRegisterReqBuilder = ClientMessageData.CNUnRegisterRequestor.newBuilder();
                cnUnRegisterReqBuilder.setRequestorId(message.getClientId());
                cnUnRegisterReqBuilder.setCommonHeader(commonHeader);
                ClientMessageData.CNUnRegisterRequestor cnUnRegisterRequestor = cnUnRegisterReqBuilder.build();
                length = cnUnRegisterRequestor.toByteArray().length;
                body = cnUnRegisterRequestor.toByteArray();
                break;
            case 12:
                ClientMessageData.CNRegisterReplier.Builder registerReplierCN = ClientMessageData.CNRegisterReplier.newBuilder();
                registerReplierCN.setReplierID(message.getClientId());
                registerReplierCN.setCommonHeader(commonHeader);
                ClientMessageData.CNRegisterReplier cnRegisterReplier = registerReplierCN.build();
                length = cnRegisterReplier.toByteArray().length;
                body = cnRegisterReplier.toByteArray();
                break;
            case 13:
                ClientMessageData.CNRouteReplier.Builder cnRouteReplierBuidler = ClientMessageData.CNRouteReplier.newBuilder();
                // Unlike case 9, this replier route always sends service name and domain, whatever
                // the JMS flag says.
                cnRouteReplierBuidler.setReplierId(message.getClientId());
                cnRouteReplierBuidler.setServiceName(message.getSvcname());
                cnRouteReplierBuidler.setDomain(message.getDomain());
                cnRouteReplierBuidler.setCommonHeader(commonHeader);
                ClientMessageData.CNRouteReplier cnRouteReplier = cnRouteReplierBuidler.build();
                length = cnRouteReplier.toByteArray().length;
                body = cnRouteReplier.toByteArray();
                break;
            case 14:
                ClientMessageData.CNHeartbeatReplier.Builder cnHeartReplierbuilder = ClientMessageData.CNHeartbeatReplier.newBuilder();
                cnHeartReplierbuilder.setReplierId(message.getClientId());
                cnHeartReplierbuilder.setCommonHeader(commonHeader);
                ClientMessageData.CNHeartbeatReplier cnHeartbeatReplier = cnHeartReplierbuilder.build();
                length = cnHeartbeatReplier.toByteArray().length;
                body = cnHeartbeatReplier.toByteArray();
                break;
            case 15:
                ClientMessageData.CNUnRegisterReplier.Builder cnUnRegisterReplierBuilder = ClientMessageData.CNUnRegisterReplier.newBuilder();
                cnUnRegisterReplierBuilder.setReplierId(message.getClientId());
                cnUnRegisterReplierBuilder.setCommonHeader(commonHeader);
                ClientMessageData.CNUnRegisterReplier cnUnRegisterReplier = cnUnRegisterReplierBuilder.build();
                length = cnUnRegisterReplier.toByteArray().length;
                body = cnUnRegisterReplier.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REGISTER_PRODUCER:
                // Producer registration requires client id, producer id and identifier; topic and
                // domain are optional.
                ClientMessageData.CBRegisterProducer.Builder producer = ClientMessageData.CBRegisterProducer.newBuilder();
                producer.setClientID(message.getClientId());
                producer.setProducerID(message.getProducerID());
                producer.setIdentifier(message.getIdentifier());
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    producer.setTopicName(message.getTopicOrQueue());
                }

                if (!Validators.isEmpty(message.getDomain())) {
                    producer.setDomain(message.getDomain());
                }
                // pairFlag is the ordinal of the ModeType constant, so reordering that enum
                // changes the value sent; a null mode type throws NullPointerException here.
                producer.setPairFlag(message.getModeType().ordinal());
                producer.setCommonHeader(commonHeader);
                ClientMessageData.CBRegisterProducer registerProducer = producer.build();
                length = registerProducer.toByteArray().length;
                body = registerProducer.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_UNREGISTER_PRODUCER:
                // Unregistering a producer sends only ids and the header, with no topic or domain.
                ClientMessageData.CBUnRegisterProducer.Builder unProducer = ClientMessageData.CBUnRegisterProducer.newBuilder();
                unProducer.setClientID(message.getClientId());
                unProducer.setProducerID(message.getProducerID());
                unProducer.setIdentifier(message.getIdentifier());
                unProducer.setCommonHeader(commonHeader);
                ClientMessageData.CBUnRegisterProducer unRegisterProducer = unProducer.build();
                length = unRegisterProducer.toByteArray().length;
                body = unRegisterProducer.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REGISTER_CONSUMER:
                ClientMessageData.CBRegisterConsumer.Builder consumer = ClientMessageData.CBRegisterConsumer.newBuilder();
                // Every string field of a consumer registration is optional, so a message with all
                // of them empty still encodes.
                if (!Validators.isEmpty(message.getClientId())) {
                    consumer.setClientID(message.getClientId());
                }
                if (!Validators.isEmpty(message.getGroupName())) {
                    consumer.setGroupName(message.getGroupName());
                }
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    consumer.setTopic(message.getTopicOrQueue());
                }
                if (!Validators.isEmpty(message.getConsumerId())) {
                    consumer.setConsumerID(message.getConsumerId());
                }

                if (!Validators.isEmpty(message.getDomain())) {
                    consumer.setDomain(message.getDomain());
                }

                // Rule, pair and consume flags are always written; the pair flag follows the same
                // ModeType ordinal rule as producer registration.
                consumer.setRuleFlag(message.getRuleFlage());
                consumer.setPairFlag(message.getModeType().ordinal());
                consumer.setConsumeFlag(message.getConsumeFlag());
                consumer.setCommonHeader(commonHeader);
                consumer.setIdentifier(message.getIdentifier());
                ClientMessageData.CBRegisterConsumer registerConsumer = consumer.build();
                length = registerConsumer.toByteArray().length;
                body = registerConsumer.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_UNREGISTER_CONSUMER:
                ClientMessageData.CBUnRegisterConsumer.Builder unRegister = ClientMessageData.CBUnRegisterConsumer.newBuilder();
                // Client id, group name, consumer id, identifier and link id are required here;
                // only topic and domain may be empty.
                unRegister.setClientID(message.getClientId());
                unRegister.setGroupName(message.getGroupName());
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    unRegister.setTopic(message.getTopicOrQueue());
                }

                unRegister.setConsumerID(message.getConsumerId());
                unRegister.setIdentifier(message.getIdentifier());
                unRegister.setLinkID(message.getLinkId());
                unRegister.setCommonHeader(commonHeader);
                if (!Validators.isEmpty(message.getDomain())) {
                    unRegister.setDomain(message.getDomain());
                }
                ClientMessageData.CBUnRegisterConsumer unRegisterConsumer = unRegister.build();
                length = unRegisterConsumer.toByteArray().length;
                body = unRegisterConsumer.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_SEND_MESSAGE:
                // The message must be a SendMessageRequest; its whole payload is built by
                // getMessageBuffer with the shared header.
                SendMessageRequest sendMessageRequest = (SendMessageRequest) message;
                ClientMessageData.MessageBuffer messageBuffer = getMessageBuffer(sendMessageRequest, commonHeader);
                length = messageBuffer.toByteArray().length;
                body = messageBuffer.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_PULL_MESSAGE:
                ClientMessageData.CBClientConsumerPullMsg.Builder consumerPull = ClientMessageData.CBClientConsumerPullMsg.newBuilder();
                // Pull requests need every field except domain, and the cast requires a
                // PullMessageReq.
                PullMessageReq pullMessageReq = (PullMessageReq) message;
                consumerPull.setClientID(pullMessageReq.getClientId());
                consumerPull.setGroupName(pullMessageReq.getGroupName());
                consumerPull.setTopic(pullMessageReq.getTopicOrQueue());
                consumerPull.setConsumerID(pullMessageReq.getConsumerId());
                consumerPull.setPullNum(pullMessageReq.getPullNum());
                consumerPull.setRecvBufSize(pullMessageReq.getRecvBufSize());
                consumerPull.setQueid(pullMessageReq.getQueueID());
                consumerPull.setConsumeQueOffset(pullMessageReq.getConsumeQueOffset());
                if (!Validators.isEmpty(pullMessageReq.getDomain())) {
                    consumerPull.setDomain(pullMessageReq.getDomain());
                }
                consumerPull.setConsumeFlag(pullMessageReq.getConsumeFlag());
                consumerPull.setCommonHeader(commonHeader);
                ClientMessageData.CBClientConsumerPullMsg consumerPullMsg = consumerPull.build();
                length = consumerPullMsg.toByteArray().length;
                body = consumerPullMsg.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_CONSUMER_ACK:
                ClientMessageData.CBClientConsumerAck.Builder consumerAck = ClientMessageData.CBClientConsumerAck.newBuilder();
                ConsumerAckRequest ackRequest = (ConsumerAckRequest) message;
                // Only the consumer id is optional for an ack; the offsets and ack count are
                // copied as given.
                if (!Validators.isEmpty(ackRequest.getConsumerId())) {
                    consumerAck.setConsumerID(ackRequest.getConsumerId());
                }

                consumerAck.setClientID(ackRequest.getClientId());
                consumerAck.setQueueID(ackRequest.getQueueID());
                consumerAck.setMinConsumeQueueOffset(ackRequest.getMinConsumeQueueOffset());
                consumerAck.setMaxConsumeQueueOffset(ackRequest.getMaxConsumeQueueOffset());
                consumerAck.setConsumeHistoryOffset(ackRequest.getConsumeHistoryOffset());
                consumerAck.setAckNum(ackRequest.getAckNum());
                consumerAck.setCommonHeader(commonHeader);
                ClientMessageData.CBClientConsumerAck clientConsumerAck = consumerAck.build();
                length = clientConsumerAck.toByteArray().length;
                body = clientConsumerAck.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_BATCH_PUSH_MSG:
                ClientMessageData.CBClientBatchPushMsg.Builder batchPushMsg = ClientMessageData.CBClientBatchPushMsg.newBuilder();
                // The message must be a BatchMessageRequest; each SendMessageRequest in it becomes
                // a MessageBuffer carrying the same common header as the outer batch.
                BatchMessageRequest batchMessageRequest = (BatchMessageRequest) message;
                batchPushMsg.setClientID(batchMessageRequest.getClientId());
                batchPushMsg.setBatchID(batchMessageRequest.getBatchId());
                batchPushMsg.setProducerID(batchMessageRequest.getProducerID());
                batchPushMsg.setCommonHeader(commonHeader);
                // A null or empty message list still produces a valid batch with zero messages.
                if (batchMessageRequest.getBatchMessae() != null && !batchMessageRequest.getBatchMessae().isEmpty()) {
                    for (SendMessageRequest msg : batchMessageRequest.getBatchMessae()) {
                        ClientMessageData.MessageBuffer buffer = getMessageBuffer(msg, commonHeader);
                        batchPushMsg.addMessages(buffer);
                    }
                }
                ClientMessageData.CBClientBatchPushMsg batchPushMsgRequest = batchPushMsg.build();
                length = batchPushMsgRequest.toByteArray().length;
                body = batchPushMsgRequest.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_SEND_FILE:
                ClientMessageData.CBSendFileRequest.Builder fileRequest = ClientMessageData.CBSendFileRequest.newBuilder();
                // The message must be a FileRequest; the file fields are copied as is, so the
                // string ones must be non-null.
                FileRequest request = (FileRequest) message;
                fileRequest.setCommonHeader(commonHeader);
                fileRequest.setFileAttr(request.getFileAttr());
                fileRequest.setFileName(request.getFileName());
                fileRequest.setFileHash(request.getFileHash());
                fileRequest.setFilePath(request.getFilePath());
                fileRequest.setRealFileSize(request.getRealFileSize());
                fileRequest.setOriginalSize(request.getOriginalSize());
                fileRequest.setIndex(request.getIndex());
                fileRequest.setSplitFileHash(request.getSplitFileHash());
                // A null or zero-length chunk leaves the data field unset instead of sending empty
                // bytes.
                if (request.getData() != null && request.getData().length > 0)
                    fileRequest.setData(ByteString.copyFrom(request.getData()));
                fileRequest.setBreakPointTrans(request.getBreakPointTrans());
                fileRequest.setStartPosition(request.getStartPosition());
                fileRequest.setEndPosition(request.getEndPosition());
                if (!Validators.isEmpty(request.getProducerID())) {
                    fileRequest.setProducerID(request.getProducerID());
                }
                // The message header is always built, so getMsgHeader() must not return null;
                // getMessageHeader reads its fields directly.
                fileRequest.setMsgHeader(getMessageHeader(request.getMsgHeader(), request.getClientId()));
                // Attributes are sent only when the attribute object exists, its count is non-zero
                // and its data is non-null; this is the same test getMessageBuffer applies.
                if (request.getMsgAttr() != null && request.getMsgAttr().getAttrCount() != 0
                        && request.getMsgAttr().getAttrData() != null) {
                    fileRequest.setMsgAttr(getMessageAttr(request.getMsgAttr()));
                }
                ClientMessageData.CBSendFileRequest sendFileRequest = fileRequest.build();
                length = sendFileRequest.toByteArray().length;
                body = sendFileRequest.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_DOWNLOAD_FILE:
                ClientMessageData.CBDownloadRequest.Builder downloadFile = ClientMessageData.CBDownloadRequest.newBuilder();
                // The message must be a DownloadFileRequest; the offsets mark the byte range to
                // fetch and are passed unchanged.
                DownloadFileRequest downloadFileRequest = (DownloadFileRequest) message;
                downloadFile.setCommonHeader(commonHeader);
                downloadFile.setMsgID(downloadFileRequest.getMsgId());
                downloadFile.setFileName(downloadFileRequest.getFileName());
                downloadFile.setBeginOffset(downloadFileRequest.getBeginOffset());
                downloadFile.setEndOffset(downloadFileRequest.getEndOffset());
                downloadFile.setConsumerID(downloadFileRequest.getConsumerId());
                downloadFile.setFileID(downloadFileRequest.getFileId());
                ClientMessageData.CBDownloadRequest downloadRequest = downloadFile.build();
                length = downloadRequest.toByteArray().length;
                body = downloadRequest.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_FILE_MESSAGE:
                ClientMessageData.MessageFile.Builder file = ClientMessageData.MessageFile.newBuilder();
                // A file chunk reuses FileRequest: its start and end positions become the chunk's
                // begin and end offsets, and empty data is omitted as in the send-file case.
                FileRequest sendFile = (FileRequest) message;
                file.setCommonHeader(commonHeader);
                if (!Validators.isEmpty(sendFile.getProducerID())) {
                    file.setProducerID(sendFile.getProducerID());
                }
                file.setBeginFileOffset(sendFile.getStartPosition());
                file.setEndFileOffset(sendFile.getEndPosition());
                if (sendFile.getData() != null && sendFile.getData().length > 0)
                    file.setData(ByteString.copyFrom(sendFile.getData()));
                file.setIndex(sendFile.getIndex());
                file.setFileID(sendFile.getFileId());
                file.setMsgID(sendFile.getMsgId());
                ClientMessageData.MessageFile messageFile = file.build();
                length = messageFile.toByteArray().length;
                body = messageFile.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REQUESTOR:
                ClientMessageData.CBRegisterRequestor.Builder registerRequestor = ClientMessageData.CBRegisterRequestor.newBuilder();
                registerRequestor.setClientID(message.getClientId());
                registerRequestor.setIdentifier(message.getIdentifier());
                // The requestor id is read from the producer id field, so callers store the
                // requestor id there.
                registerRequestor.setRequestorID(message.getProducerID());
                registerRequestor.setCommonHeader(commonHeader);
                ClientMessageData.CBRegisterRequestor cbRegisterRequestor = registerRequestor.build();
                length = cbRegisterRequestor.toByteArray().length;
                body = cbRegisterRequestor.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_UNREGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REQUESTOR:
                ClientMessageData.CBUnRegisterRequestor.Builder unRegisterRequestor = ClientMessageData.CBUnRegisterRequestor.newBuilder();
                unRegisterRequestor.setClientID(message.getClientId());
                unRegisterRequestor.setIdentifier(message.getIdentifier());
                unRegisterRequestor.setRequestorID(message.getProducerID());
                unRegisterRequestor.setCommonHeader(commonHeader);
                ClientMessageData.CBUnRegisterRequestor cbUnRegisterRequestor = unRegisterRequestor.build();
                length = cbUnRegisterRequestor.toByteArray().length;
                body = cbUnRegisterRequestor.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REPLIER:
                ClientMessageData.CBRegisterReplier.Builder registerReplier = ClientMessageData.CBRegisterReplier.newBuilder();
                registerReplier.setClientID(message.getClientId());
                registerReplier.setIdentifier(message.getIdentifier());
                // For repliers the id comes from the consumer id field, while requestors use the
                // producer id field.
                registerReplier.setReplierID(message.getConsumerId());
                registerReplier.setCommonHeader(commonHeader);
                if (!Validators.isEmpty(message.getSvcname())) {
                    // At most one service name is added, encoded with the platform default charset
                    // since getBytes() is called without a charset.
                    registerReplier.addSvcnames(ByteString.copyFrom(message.getSvcname().getBytes()));
                }
                ClientMessageData.CBRegisterReplier cbRegisterReplier = registerReplier.build();
                length = cbRegisterReplier.toByteArray().length;
                body = cbRegisterReplier.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_UNREGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REPLIER:
                ClientMessageData.CBUnRegisterReplier.Builder unRegisterReplier = ClientMessageData.CBUnRegisterReplier.newBuilder();
                unRegisterReplier.setClientID(message.getClientId());
                unRegisterReplier.setIdentifier(message.getIdentifier());
                // Optional skips the setter when the consumer id is null, which would otherwise
                // throw in the protobuf setter; an empty string is still sent.
                Optional.ofNullable(message.getConsumerId()).ifPresent(id -> unRegisterReplier.setReplierID(id));
                unRegisterReplier.setCommonHeader(commonHeader);
                ClientMessageData.CBUnRegisterReplier cbUnRegisterReplier = unRegisterReplier.build();
                length = cbUnRegisterReplier.toByteArray().length;
                body = cbUnRegisterReplier.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REQUESTOR_REQ:
            case CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ:
                ClientMessageData.CBRequestorReq.Builder requestorReq = ClientMessageData.CBRequestorReq.newBuilder();
                // The message must be a Request; client id and producer id are required, while the
                // encrypt key and body are optional.
                Request requestReq = (Request) message;
                requestorReq.setClientID(requestReq.getClientId());
                requestorReq.setRequestorID(requestReq.getProducerID());
                requestorReq.setTime(requestReq.getTime());
                requestorReq.setDelayTime(requestReq.getDelayTime());
                if (!Validators.isEmpty(requestReq.getEncryptKey())) {
                    requestorReq.setEncryptKey(requestReq.getEncryptKey());
                }
                if (requestReq.getBody() != null && requestReq.getBody().length > 0) {
                    // In JMS mode Arrays.copyOf pads the body with one zero byte, so a 5-byte body
                    // is sent as 6 bytes whose last byte is 0.
                    if (NettySystemConfig.jmsRequestResponseMode) {
                        requestorReq.setData(ByteString.copyFrom(Arrays.copyOf(requestReq.getBody(), requestReq.getBody().length + 1)));
                    } else {
                        requestorReq.setData(ByteString.copyFrom(requestReq.getBody()));
                    }
                }
                if (CollectionUtils.isNotEmpty(requestReq.getSvcnames())) {
                    // Each service name becomes a separate repeated entry, encoded with the
                    // platform default charset.
                    for (String svcname : requestReq.getSvcnames()) {
                        requestorReq.addSvcnames(ByteString.copyFrom(svcname.getBytes()));
                    }
                }
                requestorReq.setEncryptType(requestReq.getEncryptType());
                requestorReq.setCommonHeader(commonHeader);
                ClientMessageData.CBRequestorReq cbRequestorReq = requestorReq.build();
                // Requestor requests report four more than the serialized size: a 120-byte body
                // gives length 124; the replies to requestor requests below do the same, and every
                // other case reports the exact size.
                length = cbRequestorReq.toByteArray().length + 4;
                body = cbRequestorReq.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_REGISTER_CONNECT:
                ClientMessageData.CBRegisterConnect.Builder registerConnectBuilder = ClientMessageData.CBRegisterConnect.newBuilder();
                registerConnectBuilder.setCommonHeader(commonHeader);

                // Domain and client id are sent as UTF-8 bytes followed by one zero byte: a domain
                // "ab" becomes the three bytes 0x61 0x62 0x00.
                if (null != message.getDomain()) {
                    byte[] domainBytes = message.getDomain().getBytes(StandardCharsets.UTF_8);
                    registerConnectBuilder.setDomain(ByteString.copyFrom(Arrays.copyOf(domainBytes, domainBytes.length + 1)));
                }

                // The client id has no null check, so it is required.
                byte[] clientIdBytes = message.getClientId().getBytes(StandardCharsets.UTF_8);
                registerConnectBuilder.setClientID(ByteString.copyFrom(Arrays.copyOf(clientIdBytes, clientIdBytes.length + 1)));
                // forNumber returns null for a number with no matching ConnClientType, and the
                // protobuf setter then throws NullPointerException, so the client type must be a
                // known enum value.
                registerConnectBuilder.setConnClientType(ClientMessageData.ConnClientType.forNumber(message.getClientType()));

                ClientMessageData.CBRegisterConnect cbRegisterConnect = registerConnectBuilder.build();
                // Serializing once and reusing the array keeps length and body consistent.
                body = cbRegisterConnect.toByteArray();
                length = body.length;
                break;

            case CB_REQUEST.CB_REQ_UNREGISTER_CONNECT:
                // Unregistering a connection sends only the common header.
                ClientMessageData.CBUnRegisterConnect.Builder unRegisterBuilder = ClientMessageData.CBUnRegisterConnect.newBuilder();
                unRegisterBuilder.setCommonHeader(commonHeader);
                ClientMessageData.CBUnRegisterConnect cbUnRegisterConnect = unRegisterBuilder.build();
                body = cbUnRegisterConnect.toByteArray();
                length = body.length;
                break;
            case CB_REQUEST.CB_REQ_QUERY_PRIOR_OFFSETS:
                ClientMessageData.CBTopicQueryPriorityRequest.Builder topicQueryPriorityBuilder = ClientMessageData.CBTopicQueryPriorityRequest.newBuilder();
                // The message must be a QueryOffsetsReq; topic and domain are required, and the
                // start and end times bound the query.
                QueryOffsetsReq queryOffsetsReq = (QueryOffsetsReq) message;
                topicQueryPriorityBuilder.setCommonHeader(commonHeader);
                topicQueryPriorityBuilder.setTopicName(queryOffsetsReq.getTopicOrQueue());
                topicQueryPriorityBuilder.setDomain(queryOffsetsReq.getDomain());
                topicQueryPriorityBuilder.setStartTime(queryOffsetsReq.getStartTime());
                topicQueryPriorityBuilder.setEndTime(queryOffsetsReq.getEndTime());
                ClientMessageData.CBTopicQueryPriorityRequest topicQueryPriorityRequest = topicQueryPriorityBuilder.build();
                body = topicQueryPriorityRequest.toByteArray();
                length = body.length;
                break;
            case CB_REQUEST.CB_REQ_GET_OFFSET_BY_TIME:
                ClientMessageData.CBGetOffsetByTimeRequest.Builder consumerGetOffset = ClientMessageData.CBGetOffsetByTimeRequest.newBuilder();
                // The message must be a RollbackByTimeRequest; here its time stamp is passed
                // without the int cast that the case 5 rollback applies.
                RollbackByTimeRequest rollbackByTimeRequest = (RollbackByTimeRequest) message;
                consumerGetOffset.setConsumerID(rollbackByTimeRequest.getConsumerId());
                consumerGetOffset.setTimeStamp(rollbackByTimeRequest.getRollbackTimeStamp());
                consumerGetOffset.setCommonHeader(commonHeader);
                ClientMessageData.CBGetOffsetByTimeRequest consumerGetOffsetMsg = consumerGetOffset.build();
                length = consumerGetOffsetMsg.toByteArray().length;
                body = consumerGetOffsetMsg.toByteArray();
                break;
            case CB_REQUEST.CB_REQ_DOWNLOAD_PLAYBACK_FILE:
                ClientMessageData.CBDownloadPlaybackFileReq.Builder downloadPlaybackFile = ClientMessageData.CBDownloadPlaybackFileReq.newBuilder();
                downloadPlaybackFile.setCommonHeader(commonHeader);

                // Domain follows the same zero-terminated UTF-8 form as the connect registration,
                // and is left out when null.
                if (message.getDomain() != null) {
                    byte[] domainBytes = message.getDomain().getBytes(StandardCharsets.UTF_8);
                    downloadPlaybackFile.setDomainName(ByteString.copyFrom(Arrays.copyOf(domainBytes, domainBytes.length + 1)));
                }

                // This is the only case that uses the domain history filled before the switch.
                downloadPlaybackFile.setDomainHistory(slDomainHistory);
                downloadPlaybackFile.setMaxSize(message.getMaxSize());
                downloadPlaybackFile.setCurOffset(message.getCurrentOffset());

                ClientMessageData.CBDownloadPlaybackFileReq cbDownloadPlaybackFileReq = downloadPlaybackFile.build();
                length = cbDownloadPlaybackFileReq.toByteArray().length;
                body = cbDownloadPlaybackFileReq.toByteArray();
                break;
            case CB_RESPONSE.CB_RSP_REQUESTOR_REQ:
            case CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ:
                ClientMessageData.CBRequestorResp.Builder requestorResp = ClientMessageData.CBRequestorResp.newBuilder();
                // The message must be a Request; its requestData goes onto the command itself
                // rather than into the protobuf body.
                Request requestRecv = (Request) message;
                if (!Validators.isEmpty(requestRecv.getProducerID())) {
                    requestorResp.setRequestorID(requestRecv.getProducerID());
                }
                if (requestRecv.getBody() != null && requestRecv.getBody().length > 0) {
                    requestorResp.setData(ByteString.copyFrom(requestRecv.getBody()));
                }
                requestorResp.setCommonHeader(commonHeader);
                remotingCommand.setRequestData(requestRecv.getRequestData());
                ClientMessageData.CBRequestorResp cbRequestorResp = requestorResp.build();
                length = cbRequestorResp.toByteArray().length + 4;
                body = cbRequestorResp.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC:
                ClientMessageData.CNCreateTopicRequest.Builder createTopicRequest = ClientMessageData.CNCreateTopicRequest.newBuilder();
                // The zone name comes from the message's domain and is optional only for create
                // topic and create zone; the other topic and zone cases below set it
                // unconditionally and need it non-null.
                if (!Validators.isEmpty(message.getDomain())) {
                    createTopicRequest.setZoneName(message.getDomain());
                }
                createTopicRequest.setClientId(message.getClientId());
                createTopicRequest.setTopicName(message.getTopicOrQueue());
                createTopicRequest.setTopicType(message.getTopicType());
                createTopicRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNCreateTopicRequest cnCreateTopicRequest = createTopicRequest.build();
                length = cnCreateTopicRequest.toByteArray().length;
                body = cnCreateTopicRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC:
                ClientMessageData.CNDeleteTopicRequest.Builder deleteTopicRequest = ClientMessageData.CNDeleteTopicRequest.newBuilder();
                // Deleting a topic needs topic, zone and client id all non-null.
                deleteTopicRequest.setTopicName(message.getTopicOrQueue());
                deleteTopicRequest.setZoneName(message.getDomain());
                deleteTopicRequest.setClientId(message.getClientId());
                deleteTopicRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNDeleteTopicRequest cnDeleteTopicRequest = deleteTopicRequest.build();
                length = cnDeleteTopicRequest.toByteArray().length;
                body = cnDeleteTopicRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE:
                // Creating a zone needs only the client id; the zone name is optional.
                ClientMessageData.CNCreateZoneRequest.Builder creatZoneRequest = ClientMessageData.CNCreateZoneRequest.newBuilder();
                if (!Validators.isEmpty(message.getDomain())) {
                    creatZoneRequest.setZoneName(message.getDomain());
                }
                creatZoneRequest.setClientId(message.getClientId());
                creatZoneRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNCreateZoneRequest cnCreateZoneRequest = creatZoneRequest.build();
                length = cnCreateZoneRequest.toByteArray().length;
                body = cnCreateZoneRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE:
                ClientMessageData.CNDeleteZoneRequest.Builder deleteZoneRequest = ClientMessageData.CNDeleteZoneRequest.newBuilder();
                deleteZoneRequest.setZoneName(message.getDomain());
                deleteZoneRequest.setClientId(message.getClientId());
                deleteZoneRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNDeleteZoneRequest cnDeleteZoneRequest = deleteZoneRequest.build();
                length = cnDeleteZoneRequest.toByteArray().length;
                body = cnDeleteZoneRequest.toByteArray();
                break;
            // Queries, counts, modification, monitoring and consumer listing all read the zone
            // from the message's domain field and set it without a null check.
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY:
                ClientMessageData.CNTopicQueryRequest.Builder topicQueryRequest = ClientMessageData.CNTopicQueryRequest.newBuilder();
                topicQueryRequest.setZoneName(message.getDomain());
                topicQueryRequest.setTopicName(message.getTopicOrQueue());
                topicQueryRequest.setClientId(message.getClientId());
                topicQueryRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNTopicQueryRequest queryRequest = topicQueryRequest.build();
                length = queryRequest.toByteArray().length;
                body = queryRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT:
                ClientMessageData.CNTopicCountRequest.Builder topicCountRequest = ClientMessageData.CNTopicCountRequest.newBuilder();
                topicCountRequest.setZoneName(message.getDomain());
                topicCountRequest.setClientId(message.getClientId());
                topicCountRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNTopicCountRequest countRequest = topicCountRequest.build();
                length = countRequest.toByteArray().length;
                body = countRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY:
                ClientMessageData.CNTopicModifyRequest.Builder topicModifRequest = ClientMessageData.CNTopicModifyRequest.newBuilder();
                topicModifRequest.setZoneName(message.getDomain());
                topicModifRequest.setTopicName(message.getTopicOrQueue());
                topicModifRequest.setTopicType(message.getTopicType());
                topicModifRequest.setClientId(message.getClientId());
                topicModifRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNTopicModifyRequest modifyRequest = topicModifRequest.build();
                length = modifyRequest.toByteArray().length;
                body = modifyRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR:
                ClientMessageData.CNZoneMonitorRequest.Builder zoneMonitorRequest = ClientMessageData.CNZoneMonitorRequest.newBuilder();
                zoneMonitorRequest.setZoneName(message.getDomain());
                zoneMonitorRequest.setClientId(message.getClientId());
                zoneMonitorRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNZoneMonitorRequest monitorRequest = zoneMonitorRequest.build();
                length = monitorRequest.toByteArray().length;
                body = monitorRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY:
                ClientMessageData.CNZoneQueryRequest.Builder zoneQueryRequest = ClientMessageData.CNZoneQueryRequest.newBuilder();
                zoneQueryRequest.setZoneName(message.getDomain());
                zoneQueryRequest.setClientId(message.getClientId());
                zoneQueryRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNZoneQueryRequest cnZoneQueryRequest = zoneQueryRequest.build();
                length = cnZoneQueryRequest.toByteArray().length;
                body = cnZoneQueryRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT:
                // The zone count request sends no zone name, only the client id and header.
                ClientMessageData.CNZoneCountRequest.Builder zoneCountRequest = ClientMessageData.CNZoneCountRequest.newBuilder();
                zoneCountRequest.setClientId(message.getClientId());
                zoneCountRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNZoneCountRequest cnZoneCountRequest = zoneCountRequest.build();
                length = cnZoneCountRequest.toByteArray().length;
                body = cnZoneCountRequest.toByteArray();
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST:
                ClientMessageData.CNConsumerListRequest.Builder consumerListRequest = ClientMessageData.CNConsumerListRequest.newBuilder();
                consumerListRequest.setZoneName(message.getDomain());
                consumerListRequest.setTopicName(message.getTopicOrQueue());
                consumerListRequest.setClientId(message.getClientId());
                consumerListRequest.setCommonHeader(commonHeader);
                ClientMessageData.CNConsumerListRequest listRequest = consumerListRequest.build();
                length = listRequest.toByteArray().length;
                body = listRequest.toByteArray();
                break;
            // Unknown command types are not rejected; they fall through with the null body and
            // zero length set before the switch.
            default:
                break;
        }
        // These header fields are set after the switch for every type, including unmatched ones,
        // so a command always carries its type and version.
        remotingCommand.setLength(length);
        remotingCommand.setBody(body);
        remotingCommand.setCommandType(message.getCommandType());
        remotingCommand.setVerNo(message.getVerNo());
        return remotingCommand;
    }

    /**
     * 发送消息时构建定制的属性信息
     */
    public static ClientMessageData.MessageAttr getMessageAttr(MessageAttr attr) {
        // Callers check that attrData is non-null before calling, because ByteString.copyFrom
        // throws NullPointerException on a null array.
        ClientMessageData.MessageAttr.Builder messageAttr = ClientMessageData.MessageAttr.newBuilder();
        messageAttr.setAttrCount(attr.getAttrCount());
        messageAttr.setAttrData(ByteString.copyFrom(attr.getAttrData()));
        return messageAttr.build();
    }

    /**
     * 发送消息时，构建消息定制头信息
     */
    public static ClientMessageData.MessageHeader getMessageHeader(MessageHeader header, String clientId) {
        // The public sub-header carries only the client id passed in; every other field comes from
        // the MessageHeader, which must be non-null.
        ClientMessageData.MessageHeader.Builder messageHeader = ClientMessageData.MessageHeader.newBuilder();
        ClientMessageData.PublicMsgHeader.Builder publicMsgHeader = ClientMessageData.PublicMsgHeader.newBuilder();
        publicMsgHeader.setClientID(clientId);
        messageHeader.setPubHeader(publicMsgHeader);
        messageHeader.setBitFlag(header.getBitFlag());
        messageHeader.setExpiry(header.getExpiry());
        messageHeader.setTime(header.getTime());
        messageHeader.setDelayTime(header.getDelayTime());
        messageHeader.setRolltimes(header.getRolltimes());
        messageHeader.setCompressType(header.getCompressType());
        messageHeader.setSrcSize(header.getSrcSize());
        messageHeader.setCompressSize(header.getCompressSize());
        messageHeader.setEncryptType(header.getEncryptType());
        // The encrypt key and domain are the only optional strings; topic name and message id are
        // set unconditionally and must be non-null.
        if (!Validators.isEmpty(header.getEncryptKey())) {
            messageHeader.setEncryptKey(header.getEncryptKey());
        }
        messageHeader.setPriority(header.getPriority());
        messageHeader.setPersistence(header.getPersistence());
        messageHeader.setTopicName(header.getTopicName());
        messageHeader.setMsgID(header.getMsgID());
        messageHeader.setProofIndex(header.getProofIndex());
        messageHeader.setQueueID(header.getQueueID());
        // Only CommunicationMode.ONEWAY maps to MSG_ONEWAY; any other mode, or a null mode, is
        // sent as MSG_REPLY.
        messageHeader.setReplyModel(header.getReplyModel() != null && header.getReplyModel().equals(CommunicationMode.ONEWAY)? ClientMessageData.ReplyModel.MSG_ONEWAY : ClientMessageData.ReplyModel.MSG_REPLY);
        if (!Validators.isEmpty(header.getDomain())) {
            messageHeader.setDomain(header.getDomain());
        }
        return messageHeader.build();
    }

    /**
     * 构建消息内容的buffer对象
     */
    public static ClientMessageData.MessageBuffer getMessageBuffer(SendMessageRequest message, CommonHeader.Common commonHeader) {
        // The body is copied into the buffer, so it must be non-null; an empty array gives an
        // empty data field.
        ClientMessageData.MessageBuffer.Builder messageBuffer = ClientMessageData.MessageBuffer.newBuilder();
        messageBuffer.setData(ByteString.copyFrom(message.getBody()));

        // Attributes are attached only when present with a non-zero count and non-null data, which
        // keeps getMessageAttr from copying a null array.
        if (message.getMessageAttr() != null && message.getMessageAttr().getAttrCount() != 0
                && message.getMessageAttr().getAttrData() != null) {
            messageBuffer.setMsgAttr(getMessageAttr(message.getMessageAttr()));
        }
        messageBuffer.setMsgHeader(getMessageHeader(message.getMessageHeader(), message.getClientId()));
        // The producer id is set without a check, so every message passed here, including each
        // batch member, needs a non-null producer id.
        messageBuffer.setProducerID(message.getProducerID());
        messageBuffer.setCommonHeader(commonHeader);
        ClientMessageData.MessageBuffer buffer = messageBuffer.build();
        return buffer;
    }
}
