/*
 * Turns a client CommonMessage into a RemotingCommand whose body is a protobuf message chosen by
 * the message's command type. MessageEncoderToRemotingCommand first builds one CommonHeader.Common
 * holding the version, request id and command type. A switch then copies the relevant fields into
 * the matching ClientMessageData builder, embeds that header, serializes the result and records
 * the bytes and their length on the command. The single-send, batch-send and file-send cases share
 * the helpers getMessageBuffer, getMessageHeader and getMessageAttr, which translate the
 * client-side header and attribute objects into their protobuf forms. Several cases downcast the
 * message, so its runtime class must match its command type.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.message.BatchMessageRequest;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SendMessageRequest;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.MessageAttr;
import com.pelbevia.client.remoting.common.MessageHeader;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.CommonHeader;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import com.google.protobuf.ByteString;

/**
 * Stateless holder of static encoding methods; its only field is a final constant, so concurrent
 * callers share no mutable state.
 */
public class MessageEncoderUtils {

    /**
     * Protocol version written into the common header built for every command. The command itself
     * takes its version from the message instead, so the two values can differ.
     */
    public static final int verNo = 0;


    /**
     * Builds one common header before the switch and reuses it for the body and for every nested
     * buffer, so all parts of one command carry the same request id. The result always gets the
     * message's command type and version. Its body and length depend on the case, and a command
     * type with no case leaves length 0 and body null. A new command is returned on each call.
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(CommonMessage message) {
        // Created first because its opaque value supplies the request id for every command type
        // except 1519.
        RemotingCommand rc = new RemotingCommand();
        CommonHeader.Common.Builder cb = CommonHeader.Common.newBuilder();
        cb.setVerNo(verNo);
        // a requestor response (1519) carries the request id of the request it answers
        if (message.getCommandType() == 1519) {
            cb.setRequestId(message.getRequestId());
        } else {
            // Every other command type takes the fresh command's opaque value, tying the header's
            // request id to this command object.
            cb.setRequestId(rc.getOpaque());
        }
        cb.setCommandType(message.getCommandType());

        // Built once. Protobuf messages are immutable, so this same instance can be set on several
        // builders, as the batch case does.
        CommonHeader.Common common = cb.build();
        // Both stay at 0 and null when the switch has no case for the command type. Most cases set
        // len to the serialized size of the same message that fills body; cases 1019 and 1519 add
        // four.
        int len = 0;
        byte[] body = null;
        // Dispatches on the numeric command type; each case is described here by the protobuf type
        // it builds. Cases that cast the message throw ClassCastException if the message's
        // subclass does not match.
        switch (message.getCommandType()) {
            case 1:
            case 2:
            case 1001:
            case 1002:
                // Cases 1, 2, 1001 and 1002 share one client record. Id, type, identifier, address
                // and port are always set, while the IPv6 address, username and password are added
                // only when present.
                ClientMessageData.Client.Builder client = ClientMessageData.Client.newBuilder();

                client.setClientId(message.getClientId());
                client.setClientType(message.getClientType());
                client.setIdentifier(message.getIdentifier());
                client.setCommonHeader(common);
                // Validators.isEmpty gates the optional IPv6 field, while username and password
                // below are gated by a separate check, UtilAll.isBlank.
                if (!Validators.isEmpty(message.getIpaddr6())) {
                    client.setIpaddr6(message.getIpaddr6());
                }
                if(!UtilAll.isBlank(message.getUsername())) {
                	client.setUsername(message.getUsername());
                }
                if(!UtilAll.isBlank(message.getPassword())) {
                	client.setPassword(message.getPassword());
                }
                // Address and port are copied unconditionally, unlike the optional fields above.
                client.setIpaddr(message.getIpaddr());
                client.setPort(message.getPort());
                ClientMessageData.Client c = client.build();
                // len is the serialized size of the same built message whose bytes become the
                // body.
                len = c.toByteArray().length;
                body = c.toByteArray();

                break;
            case 3:
            case 1009:
                // Cases 3 and 1009 encode a heartbeat carrying only the client id, the link id and
                // the common header.
                ClientMessageData.TLQClientHeartbeatRequest.Builder beatRequest = ClientMessageData.TLQClientHeartbeatRequest.newBuilder();
                beatRequest.setClientId(message.getClientId());
                beatRequest.setLinkId(message.getLinkId());
                beatRequest.setCommonHeader(common);
                ClientMessageData.TLQClientHeartbeatRequest request = beatRequest.build();
                len = request.toByteArray().length;
                body = request.toByteArray();

                break;
            case 4:
                // Case 4 builds a route lookup. The name goes to either the queue field or the
                // topic field depending on the mode type, never both, and each optional string is
                // skipped when empty.
                ClientMessageData.TLQTopicRouteRequest.Builder routeRequest = ClientMessageData.TLQTopicRouteRequest.newBuilder();
                if (!Validators.isEmpty(message.getClientId())) {
                    routeRequest.setClientId(message.getClientId());
                }

                // ModeType.QUEUE selects the queue field; every other mode type falls to the topic
                // field.
                if (message.getModeType() == ModeType.QUEUE) {
                    if (!Validators.isEmpty(message.getTopicOrQueue()))
                        routeRequest.setQueueName(message.getTopicOrQueue());
                } else {
                    if (!Validators.isEmpty(message.getTopicOrQueue())) {
                        routeRequest.setTopicName(message.getTopicOrQueue());
                    }
                }
                // the producer id is only sent for put routes
                if (message.getPutGet() == 0) {
                    if (!Validators.isEmpty(message.getProducerID())) {
                        routeRequest.setProducerId(message.getProducerID());
                    }
                }
                // putGet and useProxy are always sent, even when the optional name, producer and
                // domain fields were skipped.
                routeRequest.setPutGet(message.getPutGet());
                routeRequest.setUseProxy(message.getUseProxy());
                if (!Validators.isEmpty(message.getDomain())) {
                    routeRequest.setDomain(message.getDomain());
                }
                routeRequest.setCommonHeader(common);
                ClientMessageData.TLQTopicRouteRequest build5 = routeRequest.build();

                len = build5.toByteArray().length;
                body = build5.toByteArray();

                break;
            case 5:

                // Case 5 requires a RollbackByTimeRequest. Its fields are copied without presence
                // checks, so the caller must set the client id, group, topic, rollback timestamp,
                // domain and identifier.
                ClientMessageData.CNConsumeRollbackByTime.Builder rollback = ClientMessageData.CNConsumeRollbackByTime.newBuilder();
                RollbackByTimeRequest rollbackByTimeRequest = (RollbackByTimeRequest) message;
                rollback.setClientID(rollbackByTimeRequest.getClientId());
                rollback.setGroupName(rollbackByTimeRequest.getGroupName());
                rollback.setTopicName(rollbackByTimeRequest.getTopicOrQueue());
                rollback.setRollbackTimeStamp(rollbackByTimeRequest.getRollbackTimeStamp());
                rollback.setDomain(rollbackByTimeRequest.getDomain());
                rollback.setIdentifier(rollbackByTimeRequest.getIdentifier());
                rollback.setCommonHeader(common);
                ClientMessageData.CNConsumeRollbackByTime build = rollback.build();
                len = build.toByteArray().length;
                body = build.toByteArray();
                break;

            case 6:
                // Case 6 requires a TopicExistRequest. Each topic and zone pair in its list
                // becomes one repeated topicInfo entry, in list order.
                ClientMessageData.CNIsTopicExistRequest.Builder topicExistRequest = ClientMessageData.CNIsTopicExistRequest.newBuilder();
                TopicExistRequest topicExist = (TopicExistRequest) message;
                topicExistRequest.setCommonHeader(common);
                topicExistRequest.setClientId(topicExist.getClientId());

                // An empty list yields a request with no topicInfo entries. The list is iterated
                // directly, so it must not be null.
                for (CNTopicZoneDataInfo dataInfo : topicExist.getDataInfoList()) {
                    ClientMessageData.CNTopicZoneDataInfo.Builder cnTopicZoneDataInfo = ClientMessageData.CNTopicZoneDataInfo.newBuilder();
                    cnTopicZoneDataInfo.setTopicName(dataInfo.getTopicName());
                    cnTopicZoneDataInfo.setZoneName(dataInfo.getZoneName());
                    topicExistRequest.addTopicInfo(cnTopicZoneDataInfo);


                }

                ClientMessageData.CNIsTopicExistRequest build13 = topicExistRequest.build();
                len = build13.toByteArray().length;
                body = build13.toByteArray();
                break;

            case 7:
                // Case 7 requires a TopicUpdateRequest and emits a delete request with one
                // topicIdxInfo entry per info, each holding its hash position and a nested topic
                // and zone pair.
                ClientMessageData.CNIsTopicDeleteRequest.Builder topicDeleteRequest = ClientMessageData.CNIsTopicDeleteRequest.newBuilder();
                TopicUpdateRequest topicUpdate = (TopicUpdateRequest) message;
                topicDeleteRequest.setCommonHeader(common);
                topicDeleteRequest.setClientId(topicUpdate.getClientId());

                for (CNTopicZoneInfo cnTopicZoneInfo : topicUpdate.getInfoList()) {
                    ClientMessageData.CNTopicZoneInfo.Builder cnTopicZoneInfoRequest = ClientMessageData.CNTopicZoneInfo.newBuilder();
                    cnTopicZoneInfoRequest.setHashPos(cnTopicZoneInfo.getHashPos());

                    ClientMessageData.CNTopicZoneDataInfo.Builder dataInfo = ClientMessageData.CNTopicZoneDataInfo.newBuilder();
                    // getTopicInfo() is dereferenced twice, so each info in the list needs a
                    // non-null topic info.
                    dataInfo.setZoneName(cnTopicZoneInfo.getTopicInfo().getZoneName());
                    dataInfo.setTopicName(cnTopicZoneInfo.getTopicInfo().getTopicName());
                    cnTopicZoneInfoRequest.setTopicInfo(dataInfo);
                    topicDeleteRequest.addTopicIdxInfo(cnTopicZoneInfoRequest);

                }

                ClientMessageData.CNIsTopicDeleteRequest build1 = topicDeleteRequest.build();
                len = build1.toByteArray().length;
                body = build1.toByteArray();
                break;

            case 8:
                // Cases 8 to 15 are the requestor and replier register, route, heartbeat and
                // unregister messages. Each sends the client id as the requestor or replier id,
                // and the route cases 9 and 13 add the service name and domain.
                ClientMessageData.CNRegisterRequestor.Builder registerRequestorBuilder = ClientMessageData.CNRegisterRequestor.newBuilder();
                registerRequestorBuilder.setRequestorID(message.getClientId());
                registerRequestorBuilder.setCommonHeader(common);
                ClientMessageData.CNRegisterRequestor cnRegisterRequestor = registerRequestorBuilder.build();

                len = cnRegisterRequestor.toByteArray().length;
                body = cnRegisterRequestor.toByteArray();
                break;

            case 9:
                ClientMessageData.CNRouteRequestor.Builder builder = ClientMessageData.CNRouteRequestor.newBuilder();
                builder.setRequestorid(message.getClientId());
                // Service name and domain are set without presence checks here, unlike the domain
                // in most other cases.
                builder.setServiceName(message.getSvcname());
                builder.setDomain(message.getDomain());
                builder.setCommonHeader(common);
                ClientMessageData.CNRouteRequestor build2 = builder.build();

                len = build2.toByteArray().length;
                body = build2.toByteArray();
                break;

            case 10:
                ClientMessageData.CNHeartbeatRequestor.Builder heartbeatRequestorBuilder = ClientMessageData.CNHeartbeatRequestor.newBuilder();
                heartbeatRequestorBuilder.setRequestorid(message.getClientId());
                heartbeatRequestorBuilder.setCommonHeader(common);

                ClientMessageData.CNHeartbeatRequestor heartbeatRequestor = heartbeatRequestorBuilder.build();
                len = heartbeatRequestor.toByteArray().length;
                body = heartbeatRequestor.toByteArray();
                break;

            case 11:
                ClientMessageData.CNUnRegisterRequestor.Builder unRegisterRequestorBuilder = ClientMessageData.CNUnRegisterRequestor.newBuilder();
                unRegisterRequestorBuilder.setRequestorid(message.getClientId());
                unRegisterRequestorBuilder.setCommonHeader(common);
                ClientMessageData.CNUnRegisterRequestor cnUnRegisterRequestor = unRegisterRequestorBuilder.build();

                len = cnUnRegisterRequestor.toByteArray().length;
                body = cnUnRegisterRequestor.toByteArray();
                break;

            case 12:
                ClientMessageData.CNRegisterReplier.Builder registerReplierBuilder = ClientMessageData.CNRegisterReplier.newBuilder();
                // The replier cases 12 to 15 mirror the requestor cases 8 to 11 with the same
                // client-id mapping.
                registerReplierBuilder.setReplierID(message.getClientId());
                registerReplierBuilder.setCommonHeader(common);

                ClientMessageData.CNRegisterReplier cnRegisterReplier = registerReplierBuilder.build();
                len = cnRegisterReplier.toByteArray().length;
                body = cnRegisterReplier.toByteArray();
                break;

            case 13:
                ClientMessageData.CNRouteReplier.Builder routeReplierBuilder = ClientMessageData.CNRouteReplier.newBuilder();
                routeReplierBuilder.setReplierId(message.getClientId());
                routeReplierBuilder.setServiceName(message.getSvcname());
                routeReplierBuilder.setDomain(message.getDomain());
                routeReplierBuilder.setCommonHeader(common);
                ClientMessageData.CNRouteReplier cnRouteReplier = routeReplierBuilder.build();

                len = cnRouteReplier.toByteArray().length;
                body = cnRouteReplier.toByteArray();
                break;

            case 14:
                ClientMessageData.CNHeartbeatReplier.Builder heartReplierbuilder = ClientMessageData.CNHeartbeatReplier.newBuilder();
                heartReplierbuilder.setReplierId(message.getClientId());
                heartReplierbuilder.setCommonHeader(common);

                ClientMessageData.CNHeartbeatReplier heartbeatReplier = heartReplierbuilder.build();
                len = heartbeatReplier.toByteArray().length;
                body = heartbeatReplier.toByteArray();
                break;

            case 15:
                ClientMessageData.CNUnRegisterReplier.Builder unRegisterReplierBuilder = ClientMessageData.CNUnRegisterReplier.newBuilder();
                unRegisterReplierBuilder.setReplierId(message.getClientId());
                unRegisterReplierBuilder.setCommonHeader(common);

                ClientMessageData.CNUnRegisterReplier cnUnRegisterReplier = unRegisterReplierBuilder.build();
                len = cnUnRegisterReplier.toByteArray().length;
                body = cnUnRegisterReplier.toByteArray();
                break;

            case 1003:

                // Case 1003 registers a producer. Topic and domain are optional, while the
                // producer id and identifier are always copied.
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
                // pairFlag is the ModeType ordinal, so reordering or inserting enum constants
                // changes the value sent. getModeType() must not be null here.
                producer.setPairFlag(message.getModeType().ordinal());
                producer.setCommonHeader(common);
                ClientMessageData.CBRegisterProducer build3 = producer.build();
                len = build3.toByteArray().length;
                body = build3.toByteArray();
                break;
            case 1004:
                // Case 1004 unregisters a producer using only the ids and the identifier, with no
                // topic or domain.
                ClientMessageData.CBUnRegisterProducer.Builder unProducer = ClientMessageData.CBUnRegisterProducer.newBuilder();
                unProducer.setClientID(message.getClientId());
                unProducer.setProducerID(message.getProducerID());
                unProducer.setIdentifier(message.getIdentifier());
                unProducer.setCommonHeader(common);
                ClientMessageData.CBUnRegisterProducer build4 = unProducer.build();
                len = build4.toByteArray().length;
                body = build4.toByteArray();
                break;

            case 1005:
                // Case 1005 registers a consumer. Every string field except the identifier is
                // optional, but pairFlag, consumeFlag and the identifier are always set.
                ClientMessageData.CBRegisterConsumer.Builder consumer = ClientMessageData.CBRegisterConsumer.newBuilder();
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
                // Same ordinal encoding as case 1003, so both cases change together if ModeType
                // changes.
                consumer.setPairFlag(message.getModeType().ordinal());
                consumer.setConsumeFlag(message.getConsumeFlag());
                consumer.setCommonHeader(common);
                consumer.setIdentifier(message.getIdentifier());

                ClientMessageData.CBRegisterConsumer build6 = consumer.build();
                len = build6.toByteArray().length;
                body = build6.toByteArray();
                break;

            case 1006:
                // Case 1006 unregisters a consumer. Group name, consumer id, identifier and link
                // id are copied unconditionally, while topic and domain are added only when
                // present.
                ClientMessageData.CBUnRegisterConsumer.Builder unRegister = ClientMessageData.CBUnRegisterConsumer.newBuilder();
                unRegister.setClientID(message.getClientId());
                unRegister.setGroupName(message.getGroupName());

                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    unRegister.setTopic(message.getTopicOrQueue());
                }
                unRegister.setConsumerID(message.getConsumerId());
                unRegister.setIdentifier(message.getIdentifier());
                unRegister.setLinkID(message.getLinkId());
                unRegister.setCommonHeader(common);
                if (!Validators.isEmpty(message.getDomain())) {
                    unRegister.setDomain(message.getDomain());
                }
                ClientMessageData.CBUnRegisterConsumer build7 = unRegister.build();
                len = build7.toByteArray().length;
                body = build7.toByteArray();
                break;

            case 1007:
                // Case 1007 sends a single message. The whole body is the MessageBuffer from
                // getMessageBuffer, built with this command's common header.
                SendMessageRequest sendMessageRequest = (SendMessageRequest) message;

                ClientMessageData.MessageBuffer buffer = getMessageBuffer(sendMessageRequest, common);

                len = buffer.toByteArray().length;
                body = buffer.toByteArray();
                break;

            case 1008:
                // Case 1008 requires a PullMessageReq and describes one pull: the message count,
                // receive buffer size, queue id and consume-queue offset, plus group, topic and
                // consumer identity.
                ClientMessageData.CBClientConsumerPullMsg.Builder consumerPull = ClientMessageData.CBClientConsumerPullMsg.newBuilder();

                PullMessageReq req = (PullMessageReq) message;
                consumerPull.setClientID(req.getClientId());
                consumerPull.setGroupName(req.getGroupName());
                consumerPull.setTopic(req.getTopicOrQueue());
                consumerPull.setConsumerID(req.getConsumerId());

                consumerPull.setPullNum(req.getPullNum());
                consumerPull.setRecvBufSize(req.getRecvBufSize());
                consumerPull.setQueid(req.getQueueID());
                consumerPull.setConsumeQueOffset(req.getConsumeQueOffset());
                // The domain is the only optional field of a pull.
                if (!Validators.isEmpty(req.getDomain())) {
                    consumerPull.setDomain(req.getDomain());
                }
                consumerPull.setConsumeFlag(req.getConsumeFlag());
                consumerPull.setCommonHeader(common);
                ClientMessageData.CBClientConsumerPullMsg build8 = consumerPull.build();
                len = build8.toByteArray().length;
                body = build8.toByteArray();
                break;

            case 1010:
                // Case 1010 requires a ConsumerAckRequest and reports, for one queue id, the min
                // and max consume-queue offsets, the history offset and the ack count. The
                // consumer id is the only optional field.
                ClientMessageData.CBClientConsumerAck.Builder consumerAck = ClientMessageData.CBClientConsumerAck.newBuilder();

                ConsumerAckRequest ackRequest = (ConsumerAckRequest) message;

                if (!Validators.isEmpty(ackRequest.getConsumerId())) {
                    consumerAck.setConsumerID(ackRequest.getConsumerId());
                }
                consumerAck.setClientID(ackRequest.getClientId());
                consumerAck.setQueueID(ackRequest.getQueueID());
                consumerAck.setMinConsumeQueueOffset(ackRequest.getMinConsumeQueueOffset());
                consumerAck.setMaxConsumeQueueOffset(ackRequest.getMaxConsumeQueueOffset());
                consumerAck.setConsumeHistoryOffset(ackRequest.getConsumeHistoryOffset());
                consumerAck.setAckNum(ackRequest.getAckNum());
                consumerAck.setCommonHeader(common);
                ClientMessageData.CBClientConsumerAck build9 = consumerAck.build();
                len = build9.toByteArray().length;
                body = build9.toByteArray();
                break;

            case 1011:
                // Case 1011 requires a BatchMessageRequest. It wraps each contained message as a
                // MessageBuffer inside one batch push, alongside the batch id and producer id.
                ClientMessageData.CBClientBatchPushMsg.Builder cbClientBatchPushMsg = ClientMessageData.CBClientBatchPushMsg.newBuilder();
                BatchMessageRequest batchMessageRequest = (BatchMessageRequest) message;
                cbClientBatchPushMsg.setClientID(batchMessageRequest.getClientId());
                cbClientBatchPushMsg.setBatchID(batchMessageRequest.getBatchId());
                cbClientBatchPushMsg.setProducerID(batchMessageRequest.getProducerID());
                cbClientBatchPushMsg.setCommonHeader(common);

                // A null or empty batch list is skipped, producing a batch with no messages rather
                // than failing.
                if (null != batchMessageRequest.getBatchMessae() && !batchMessageRequest.getBatchMessae().isEmpty()) {
                    for (SendMessageRequest msg : batchMessageRequest.getBatchMessae()) {
                        // Every nested buffer receives the same common header as the outer batch,
                        // so each carries the batch command's request id and command type 1011.
                        // Messages keep their list order.
                        ClientMessageData.MessageBuffer messageBuffer = getMessageBuffer(msg, common);
                        cbClientBatchPushMsg.addMessages(messageBuffer);
                    }
                }

                ClientMessageData.CBClientBatchPushMsg build10 = cbClientBatchPushMsg.build();
                len = build10.toByteArray().length;
                body = build10.toByteArray();

                break;
            case 1012:
                // Case 1012 requires a FileRequest and sends one piece of a file: name, path,
                // hashes, sizes, index, chunk bytes and start and end positions. It also carries a
                // message header built from the request's header and client id.
                ClientMessageData.CBSendFileRequest.Builder fileRequest = ClientMessageData.CBSendFileRequest.newBuilder();
                FileRequest fileReq = (FileRequest) message;
                fileRequest.setCommonHeader(common);
                fileRequest.setFileAttr(fileReq.getFileAttr());
                fileRequest.setFileName(fileReq.getFileName());
                fileRequest.setFileHash(fileReq.getFileHash());
                fileRequest.setFilePath(fileReq.getFilePath());
                fileRequest.setRealFileSize(fileReq.getRealFileSize());
                fileRequest.setOriginalSize(fileReq.getOriginalSize());
                fileRequest.setIndex(fileReq.getIndex());
                fileRequest.setSplitFileHash(fileReq.getSplitFileHash());
                // Chunk data is copied only when non-null and non-empty, so a zero-length chunk
                // leaves the data field unset.
                if(null != fileReq.getData() &&  fileReq.getData().length > 0){
                    fileRequest.setData(ByteString.copyFrom(fileReq.getData()));
                }
                fileRequest.setBreakPointTrans(fileReq.getBreakPointTrans());
                fileRequest.setStartPosition(fileReq.getStartPosition());
                fileRequest.setEndPosition(fileReq.getEndPosition());
                if (!Validators.isEmpty(fileReq.getProducerID())) {
                    fileRequest.setProducerID(fileReq.getProducerID());
                }
                // getMessageHeader reads the header object directly, so a file request must carry
                // a non-null message header.
                fileRequest.setMsgHeader(getMessageHeader(fileReq.getMsgHeader() , fileReq.getClientId()));

                // Attributes are attached only when the object exists, its count is non-zero and
                // its data is non-null. getMessageAttr needs that last condition to copy the
                // bytes.
                if (fileReq.getMsgAttr() != null && 0 != fileReq.getMsgAttr().getAttrCount() && null != fileReq.getMsgAttr().getAttrData())
                    fileRequest.setMsgAttr(getMessageAttr(fileReq.getMsgAttr()));

                ClientMessageData.CBSendFileRequest build11 = fileRequest.build();
                len = build11.toByteArray().length;
                body = build11.toByteArray();

                break;

            case 1013:
                // Case 1013 requires a DownloadFileRequest and asks for the span between
                // beginOffset and endOffset of one file, named by message id, file name and file
                // id. Every field is copied without checks.
                ClientMessageData.CBDownloadRequest.Builder downloadFile = ClientMessageData.CBDownloadRequest.newBuilder();
                DownloadFileRequest downloadFileRequest = (DownloadFileRequest) message;
                downloadFile.setCommonHeader(common);
                downloadFile.setMsgID(downloadFileRequest.getMsgId());
                downloadFile.setFileName(downloadFileRequest.getFileName());
                downloadFile.setBeginOffset(downloadFileRequest.getBeginOffset());
                downloadFile.setEndOffset(downloadFileRequest.getEndOffset());
                downloadFile.setConsumerID(downloadFileRequest.getConsumerId());
                downloadFile.setFileID(downloadFileRequest.getFileId());
                ClientMessageData.CBDownloadRequest build12 = downloadFile.build();
                len = build12.toByteArray().length;
                body = build12.toByteArray();
                break;

            case 1014:
                // Case 1014 also takes a FileRequest but builds the smaller MessageFile: producer
                // id, offsets, index, ids and data only, with no header or attributes.
                ClientMessageData.MessageFile.Builder file = ClientMessageData.MessageFile.newBuilder();
                FileRequest sendFile = (FileRequest) message;
                file.setCommonHeader(common);
                if (!Validators.isEmpty(sendFile.getProducerID())) {
                    file.setProducerID(sendFile.getProducerID());
                }
                // The request's start and end positions become the begin and end file offsets.
                file.setBeginFileOffset(sendFile.getStartPosition());
                file.setEndFileOffset(sendFile.getEndPosition());
                if(null != sendFile.getData() && sendFile.getData().length > 0){
                    file.setData(ByteString.copyFrom(sendFile.getData()));
                }
                file.setIndex(sendFile.getIndex());
                file.setFileID(sendFile.getFileId());
                file.setMsgID(sendFile.getMsgId());

                ClientMessageData.MessageFile messageFile = file.build();
                len = messageFile.toByteArray().length;
                body = messageFile.toByteArray();
                break;

            case 1015:
                // Cases 1015 and 1016 take the requestor id from the message's producer id rather
                // than from its client id.
                ClientMessageData.CBRegisterRequestor.Builder registerRequestor = ClientMessageData.CBRegisterRequestor.newBuilder();
                registerRequestor.setClientID(message.getClientId());
                registerRequestor.setIdentifier(message.getIdentifier());
                registerRequestor.setRequestorID(message.getProducerID());
                registerRequestor.setCommonHeader(common);

                ClientMessageData.CBRegisterRequestor cbRegisterRequestor = registerRequestor.build();
                len = cbRegisterRequestor.toByteArray().length;
                body = cbRegisterRequestor.toByteArray();
                break;

            case 1016:
                ClientMessageData.CBUnRegisterRequestor.Builder unRegisterRequestor = ClientMessageData.CBUnRegisterRequestor.newBuilder();
                unRegisterRequestor.setClientID(message.getClientId());
                unRegisterRequestor.setIdentifier(message.getIdentifier());
                unRegisterRequestor.setRequestorID(message.getProducerID());
                unRegisterRequestor.setCommonHeader(common);

                ClientMessageData.CBUnRegisterRequestor cbUnRegisterRequestor = unRegisterRequestor.build();
                len = cbUnRegisterRequestor.toByteArray().length;
                body = cbUnRegisterRequestor.toByteArray();
                break;

            case 1017:
                // Cases 1017 and 1018 take the replier id from the message's consumer id.
                ClientMessageData.CBRegisterReplier.Builder registerReplier = ClientMessageData.CBRegisterReplier.newBuilder();
                registerReplier.setClientID(message.getClientId());
                registerReplier.setIdentifier(message.getIdentifier());
                registerReplier.setReplierID(message.getConsumerId());
                registerReplier.setCommonHeader(common);

                // A non-empty service name becomes the single entry of the repeated svcnames
                // field. It is encoded with String.getBytes(), so the platform default charset
                // applies.
                if (!Validators.isEmpty(message.getSvcname()))
                    registerReplier.addSvcnames(ByteString.copyFrom(message.getSvcname().getBytes()));

                ClientMessageData.CBRegisterReplier cbRegisterReplier = registerReplier.build();
                len = cbRegisterReplier.toByteArray().length;
                body = cbRegisterReplier.toByteArray();
                break;

            case 1018:
                ClientMessageData.CBUnRegisterReplier.Builder unRegisterReplier = ClientMessageData.CBUnRegisterReplier.newBuilder();
                unRegisterReplier.setClientID(message.getClientId());
                unRegisterReplier.setIdentifier(message.getIdentifier());
                unRegisterReplier.setReplierID(message.getConsumerId());
                unRegisterReplier.setCommonHeader(common);

                ClientMessageData.CBUnRegisterReplier cbUnRegisterReplier = unRegisterReplier.build();
                len = cbUnRegisterReplier.toByteArray().length;
                body = cbUnRegisterReplier.toByteArray();
                break;

            case 1019:
                // Case 1019 requires a Request and sends it as a requestor request with time,
                // delay, encryption settings, body and service names.
                ClientMessageData.CBRequestorReq.Builder requestorReq = ClientMessageData.CBRequestorReq.newBuilder();
                Request requestReq = (Request) message;
                requestorReq.setClientID(requestReq.getClientId());
                requestorReq.setRequestorID(requestReq.getProducerID());
                requestorReq.setTime(requestReq.getTime());
                requestorReq.setDelayTime(requestReq.getDelayTime());

                // The encryption key is optional, but encryptType below is always sent.
                if (!Validators.isEmpty(requestReq.getEncryptKey()))
                    requestorReq.setEncryptKey(requestReq.getEncryptKey());

                if(null != requestReq.getBody() && requestReq.getBody().length > 0){
                    requestorReq.setData(ByteString.copyFrom(requestReq.getBody()));
                }

                // Each service name becomes its own svcnames entry in list order, encoded with the
                // default charset as in case 1017. A null or empty list adds none.
                if (CollectionUtils.isNotEmpty(requestReq.getSvcnames())) {
                    for (String s : requestReq.getSvcnames()) {
                        requestorReq.addSvcnames(ByteString.copyFrom(s.getBytes()));
                    }
                }
                requestorReq.setEncryptType(requestReq.getEncryptType());
                requestorReq.setCommonHeader(common);

                ClientMessageData.CBRequestorReq cbRequestorReq = requestorReq.build();
                // The recorded length is four more than the body. For a 120-byte serialized
                // request, len is 124 while body.length stays 120. Case 1519 does the same.
                len = cbRequestorReq.toByteArray().length + 4;
                body = cbRequestorReq.toByteArray();
                break;

            case 1519:
                // Case 1519 requires a Request and answers a received request. Requestor id and
                // body are optional, and the common header already carries the original request
                // id.
                ClientMessageData.CBRequestorResp.Builder requestorResp = ClientMessageData.CBRequestorResp.newBuilder();
                Request requestRecv = (Request) message;

                if (!Validators.isEmpty(requestRecv.getProducerID()))
                    requestorResp.setRequestorID(requestRecv.getProducerID());

                if(null != requestRecv.getBody() && requestRecv.getBody().length > 0){
                    requestorResp.setData(ByteString.copyFrom(requestRecv.getBody()));
                }

                requestorResp.setCommonHeader(common);
                // requestData travels on the command itself, not inside the protobuf body.
                rc.setRequestData(requestRecv.getRequestData());
                ClientMessageData.CBRequestorResp cbRequestorResp = requestorResp.build();
                len = cbRequestorResp.toByteArray().length + 4;
                body = cbRequestorResp.toByteArray();
                break;

            case 6001:
                // Cases 6001 to 6011 are topic, zone and consumer-list administration requests.
                // Wherever a zone or topic is set, the zone comes from the message's domain and
                // the topic from its topicOrQueue.
                ClientMessageData.CNCreateTopicRequest.Builder cnCreateTopicRequest = ClientMessageData.CNCreateTopicRequest.newBuilder();

                // Only the create cases 6001 and 6003 treat the zone as optional; the other
                // administration cases set it unconditionally.
                if (!Validators.isEmpty(message.getDomain())) {
                    cnCreateTopicRequest.setZoneName(message.getDomain());
                }
                cnCreateTopicRequest.setClientId(message.getClientId());
                cnCreateTopicRequest.setTopicName(message.getTopicOrQueue());
                // Topic type is passed through here for create, and in case 6007 for modify.
                cnCreateTopicRequest.setTopicType(message.getTopicType());
                cnCreateTopicRequest.setCommonHeader(common);

                ClientMessageData.CNCreateTopicRequest cnCreateTopic = cnCreateTopicRequest.build();
                len = cnCreateTopic.toByteArray().length;
                body = cnCreateTopic.toByteArray();
                break;

            case 6002:
                ClientMessageData.CNDeleteTopicRequest.Builder cnDeleteTopicRequest = ClientMessageData.CNDeleteTopicRequest.newBuilder();

                cnDeleteTopicRequest.setTopicName(message.getTopicOrQueue());
                cnDeleteTopicRequest.setZoneName(message.getDomain());
                cnDeleteTopicRequest.setClientId(message.getClientId());
                cnDeleteTopicRequest.setCommonHeader(common);

                ClientMessageData.CNDeleteTopicRequest cnDeleteTopic = cnDeleteTopicRequest.build();
                len = cnDeleteTopic.toByteArray().length;
                body = cnDeleteTopic.toByteArray();
                break;

            case 6003:
                ClientMessageData.CNCreateZoneRequest.Builder cnCreateZoneRequest = ClientMessageData.CNCreateZoneRequest.newBuilder();

                if (!Validators.isEmpty(message.getDomain())) {
                    cnCreateZoneRequest.setZoneName(message.getDomain());
                }
                cnCreateZoneRequest.setClientId(message.getClientId());
                cnCreateZoneRequest.setCommonHeader(common);

                ClientMessageData.CNCreateZoneRequest cnCreateZone = cnCreateZoneRequest.build();
                len = cnCreateZone.toByteArray().length;
                body = cnCreateZone.toByteArray();
                break;

            case 6004:
                ClientMessageData.CNDeleteZoneRequest.Builder cnDeleteZoneRequest = ClientMessageData.CNDeleteZoneRequest.newBuilder();

                cnDeleteZoneRequest.setZoneName(message.getDomain());
                cnDeleteZoneRequest.setClientId(message.getClientId());
                cnDeleteZoneRequest.setCommonHeader(common);

                ClientMessageData.CNDeleteZoneRequest cnDeleteZone = cnDeleteZoneRequest.build();
                len = cnDeleteZone.toByteArray().length;
                body = cnDeleteZone.toByteArray();
                break;

            case 6005:
                ClientMessageData.CNTopicQueryRequest.Builder cnTopicQueryRequest = ClientMessageData.CNTopicQueryRequest.newBuilder();

                cnTopicQueryRequest.setZoneName(message.getDomain());
                cnTopicQueryRequest.setTopicName(message.getTopicOrQueue());
                cnTopicQueryRequest.setClientId(message.getClientId());
                cnTopicQueryRequest.setCommonHeader(common);

                ClientMessageData.CNTopicQueryRequest cnTopicQuery = cnTopicQueryRequest.build();
                len = cnTopicQuery.toByteArray().length;
                body = cnTopicQuery.toByteArray();
                break;

            case 6006:
                ClientMessageData.CNTopicCountRequest.Builder cnTopicCountRequest = ClientMessageData.CNTopicCountRequest.newBuilder();

                cnTopicCountRequest.setZoneName(message.getDomain());
                cnTopicCountRequest.setClientId(message.getClientId());
                cnTopicCountRequest.setCommonHeader(common);

                ClientMessageData.CNTopicCountRequest cnTopicCount = cnTopicCountRequest.build();
                len = cnTopicCount.toByteArray().length;
                body = cnTopicCount.toByteArray();
                break;

            case 6007:
                ClientMessageData.CNTopicModifyRequest.Builder cnTopicModifRequest = ClientMessageData.CNTopicModifyRequest.newBuilder();

                cnTopicModifRequest.setZoneName(message.getDomain());
                cnTopicModifRequest.setTopicName(message.getTopicOrQueue());
                cnTopicModifRequest.setTopicType(message.getTopicType());
                cnTopicModifRequest.setClientId(message.getClientId());
                cnTopicModifRequest.setCommonHeader(common);

                ClientMessageData.CNTopicModifyRequest cnTopicModify = cnTopicModifRequest.build();
                len = cnTopicModify.toByteArray().length;
                body = cnTopicModify.toByteArray();
                break;

            case 6008:
                ClientMessageData.CNZoneMonitorRequest.Builder cnZoneMonitorRequest = ClientMessageData.CNZoneMonitorRequest.newBuilder();

                cnZoneMonitorRequest.setZoneName(message.getDomain());
                cnZoneMonitorRequest.setClientId(message.getClientId());
                cnZoneMonitorRequest.setCommonHeader(common);

                ClientMessageData.CNZoneMonitorRequest cnZoneMonitor = cnZoneMonitorRequest.build();
                len = cnZoneMonitor.toByteArray().length;
                body = cnZoneMonitor.toByteArray();
                break;

            case 6009:
                ClientMessageData.CNZoneQueryRequest.Builder cnZoneQueryRequest = ClientMessageData.CNZoneQueryRequest.newBuilder();

                cnZoneQueryRequest.setZoneName(message.getDomain());
                cnZoneQueryRequest.setClientId(message.getClientId());
                cnZoneQueryRequest.setCommonHeader(common);

                ClientMessageData.CNZoneQueryRequest cnZoneQuery = cnZoneQueryRequest.build();
                len = cnZoneQuery.toByteArray().length;
                body = cnZoneQuery.toByteArray();
                break;

            case 6010:
                ClientMessageData.CNZoneCountRequest.Builder cnZoneCountRequest = ClientMessageData.CNZoneCountRequest.newBuilder();

                // Case 6010 sends only the client id and the common header.
                cnZoneCountRequest.setClientId(message.getClientId());
                cnZoneCountRequest.setCommonHeader(common);

                ClientMessageData.CNZoneCountRequest cnZoneCount = cnZoneCountRequest.build();
                len = cnZoneCount.toByteArray().length;
                body = cnZoneCount.toByteArray();
                break;

            case 6011:
                ClientMessageData.CNConsumerListRequest.Builder cnConsumerListRequest = ClientMessageData.CNConsumerListRequest.newBuilder();

                cnConsumerListRequest.setZoneName(message.getDomain());
                cnConsumerListRequest.setTopicName(message.getTopicOrQueue());

                cnConsumerListRequest.setClientId(message.getClientId());
                cnConsumerListRequest.setCommonHeader(common);

                ClientMessageData.CNConsumerListRequest cnConsumerList = cnConsumerListRequest.build();
                len = cnConsumerList.toByteArray().length;
                body = cnConsumerList.toByteArray();
                break;

            // Unknown command types fall through with len 0 and body null, but a command is still
            // returned.
            default:
                break;
        }
        // Applied after the switch so every case, including the default, ends with the same four
        // setters.
        rc.setLength(len);
        rc.setBody(body);
        rc.setCommandType(message.getCommandType());
        // The version comes from the message, independent of the verNo written into the common
        // header.
        rc.setVerNo(message.getVerNo());



        return rc;

    }

	/**
	 * Copies the attribute count and bytes into a protobuf MessageAttr. ByteString.copyFrom copies
	 * the array, so later changes to the source do not affect the result. Both callers check that
	 * the attribute data is non-null first.
	 */
	public static ClientMessageData.MessageAttr getMessageAttr(MessageAttr messageAttr) {

	    ClientMessageData.MessageAttr.Builder messageAttrBuilder = ClientMessageData.MessageAttr.newBuilder();
	    messageAttrBuilder.setAttrCount(messageAttr.getAttrCount());
	    messageAttrBuilder.setAttrData(ByteString.copyFrom(messageAttr.getAttrData()));

	    return messageAttrBuilder.build();
	}

	/**
	 * Translates a client MessageHeader into its protobuf form. The public sub-header holds only
	 * the client id passed in, not one read from the header object. Scalar fields are copied as
	 * they are, while the encryption key and domain are set only when non-empty. The header
	 * argument must be non-null.
	 */
	public static ClientMessageData.MessageHeader getMessageHeader(MessageHeader messageHeader , String clientId) {
		ClientMessageData.MessageHeader.Builder msgHeaderBuilder = ClientMessageData.MessageHeader.newBuilder();

		ClientMessageData.PublicMsgHeader.Builder publicMsgHeaderBuilder = ClientMessageData.PublicMsgHeader.newBuilder();
		publicMsgHeaderBuilder.setClientID(clientId);

		// The builder itself is passed to setPubHeader and is built as part of the enclosing
		// message.
		msgHeaderBuilder.setPubHeader(publicMsgHeaderBuilder);
		msgHeaderBuilder.setBitFlag(messageHeader.getBitFlag());
		msgHeaderBuilder.setExpiry(messageHeader.getExpiry());
		msgHeaderBuilder.setTime(messageHeader.getTime());
		msgHeaderBuilder.setDelayTime(messageHeader.getDelayTime());
		msgHeaderBuilder.setRolltimes(messageHeader.getRolltimes());
		msgHeaderBuilder.setCompressType(messageHeader.getCompressType());
		msgHeaderBuilder.setSrcSize(messageHeader.getSrcSize());
		msgHeaderBuilder.setCompressSize(messageHeader.getCompressSize());
		msgHeaderBuilder.setEncryptType(messageHeader.getEncryptType());
		if (!Validators.isEmpty(messageHeader.getEncryptKey()))
			msgHeaderBuilder.setEncryptKey(messageHeader.getEncryptKey());
		msgHeaderBuilder.setPriority(messageHeader.getPriority());
		msgHeaderBuilder.setPersistence(messageHeader.getPersistence());
		msgHeaderBuilder.setTopicName(messageHeader.getTopicName());
		msgHeaderBuilder.setMsgID(messageHeader.getMsgID());
		msgHeaderBuilder.setProofIndex(messageHeader.getProofIndex());
		msgHeaderBuilder.setQueueID(messageHeader.getQueueID());
		if (!Validators.isEmpty(messageHeader.getDomain()))
			msgHeaderBuilder.setDomain(messageHeader.getDomain());
		return msgHeaderBuilder.build();
	}

	/**
	 * Builds one MessageBuffer from a send request with the given common header. The single-send
	 * and batch-send cases both use it, so they encode messages the same way. The body is copied
	 * without a check, so it must be non-null.
	 */
	public static ClientMessageData.MessageBuffer getMessageBuffer(SendMessageRequest sendMessageRequest , CommonHeader.Common common) {

	    ClientMessageData.MessageBuffer.Builder buffer = ClientMessageData.MessageBuffer.newBuilder();
        buffer.setData(ByteString.copyFrom(sendMessageRequest.getBody()));

        // Uses the same three-part guard as the file case before attaching attributes.
        if (sendMessageRequest.getMessageAttr() != null && 0 != sendMessageRequest.getMessageAttr().getAttrCount() && null != sendMessageRequest.getMessageAttr().getAttrData())
            buffer.setMsgAttr(getMessageAttr(sendMessageRequest.getMessageAttr()));

        // The header's public part is filled with the request's client id.
        buffer.setMsgHeader(getMessageHeader(sendMessageRequest.getMessageHeader() , sendMessageRequest.getClientId()));
        buffer.setProducerID(sendMessageRequest.getProducerID());
        buffer.setCommonHeader(common);

        ClientMessageData.MessageBuffer messageBuffer = buffer.build();

        return messageBuffer;

	}
	

}
