/*
 * Turns client-side objects (consumer acks, pull and offset queries, downloads, registrations,
 * sends, batches, file chunks, request/reply calls) into the request objects the remoting layer
 * sends, and turns received header and attribute data back into client types. Each builder is a
 * static method that creates a fresh request, usually sets a command type that is passed in or
 * fixed by the method, and copies fields from its arguments, often skipping empty strings so the
 * request's default stays. The send paths share one chain: buildSendMessage and buildBatchMessage
 * call getCommonMessage, which calls getMessageAttr and getMessageHeader. getMessageAttr encodes
 * attributes with mapToBytes, and transforAttr reverses that through ByteToObject. The methods
 * keep no state between calls.
 */
package com.daldario.client.common;

import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.ConsumerAckRequest;
import com.daldario.client.consumer.common.DownloadRequest;
import com.daldario.client.consumer.common.PullMessageReq;
import com.daldario.client.consumer.common.PullMessageRequest;
import com.daldario.client.consumer.common.QueryOffsetsReq;
import com.daldario.client.consumer.common.QueryOffsetsRequest;
import com.daldario.client.consumer.common.RollbackByTimeRequest;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.message.BatchMessage;
import com.daldario.client.message.BatchMessageRequest;
import com.daldario.client.message.BuildMessage;
import com.daldario.client.message.ConsumerRollBack;
import com.daldario.client.message.DownloadFileRequest;
import com.daldario.client.message.FileRequest;
import com.daldario.client.message.ManagerRegisterRequest;
import com.daldario.client.message.Message;
import com.daldario.client.message.Request;
import com.daldario.client.message.SendMessageRequest;
import com.daldario.client.message.SplitFileMessage;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.MessageAttr;
import com.daldario.client.remoting.common.MessageHeader;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.DownloadPlaybackFileRequest;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has only static members and is used without an instance; each builder returns a new object and
 * keeps nothing from earlier calls.
 */
public class MessageUtils {

    /**
     * In the shown code only ByteToObject uses this, to log a failed attribute decode.
     */
    private static Logger log = LoggerFactory.getLogger(MessageUtils.class);

    /**
     * 1024*1024*4 is evaluated in int arithmetic as 4,194,304 bytes and then widened to long; the
     * product is far below the int limit, so it does not overflow.
     */
    public  static final long UPLOAD_FILE_SIZE=1024*1024*4; //4M


    /**
     * build consumer ack message
     * @param message
     * @param commandType
     * @return
     */

    public static ConsumerAckRequest buildConsumerMessageAck(ConsumerAck message, int commandType){
        // Copies the ack fields one to one. Only the consumer id is guarded, so a consumer id that
        // Validators.isEmpty rejects leaves the request's default in place. The queue id, the min
        // and max consume offsets, the history offset and the ack count pass through unchecked, so
        // their order and range are up to the caller.
        ConsumerAckRequest commonMessage = new ConsumerAckRequest();

        commonMessage.setCommandType(commandType);

        commonMessage.setClientId(message.getClientId());
        if (!Validators.isEmpty(message.getConsumerId())) {
            commonMessage.setConsumerId(message.getConsumerId());
        }

        commonMessage.setGroupName(message.getGroupName());
        commonMessage.setTopicOrQueue(message.getTopicOrQueue());
        commonMessage.setQueueID(message.getQueueId());
        commonMessage.setMinConsumeQueueOffset(message.getMinConsumeQueueOffset());
        commonMessage.setMaxConsumeQueueOffset(message.getMaxConsumeQueueOffset());

        commonMessage.setConsumeHistoryOffset(message.getConsumeHistoryOffset());
        commonMessage.setAckNum(message.getAckNum());
        commonMessage.setDomain(message.getDomain());
        return  commonMessage;

    }

    /**
     * build pull message
     * @param message
     * @param commandType
     * @return
     */

    public static PullMessageReq buildMessage(PullMessageRequest message, int commandType){
        // One of several buildMessage overloads; the compiler picks this one from the static type
        // PullMessageRequest. The source's topic goes into topicOrQueue and its queid into the
        // queue id. Pull count, receive buffer size, offset and consume flag are copied without
        // checks.
        PullMessageReq commonMessage = new PullMessageReq();

        commonMessage.setCommandType(commandType);

        commonMessage.setClientId(message.getClientId());
        commonMessage.setGroupName(message.getGroupName());
        commonMessage.setTopicOrQueue(message.getTopic());
        commonMessage.setConsumerId(message.getConsumerId());

        commonMessage.setPullNum(message.getPullNum());
        commonMessage.setRecvBufSize(message.getRecvBufSize());
        commonMessage.setQueueID(message.getQueid());

        commonMessage.setConsumeQueOffset(message.getConsumeQueOffset());
        commonMessage.setConsumeFlag(message.getConsumeFlag());
        commonMessage.setDomain(message.getDomain());
        return  commonMessage;

    }

    /**
     * build the request for the first offset at or after a time: the consumer id and the time
     */
    public static RollbackByTimeRequest buildGetMinOffset(PullMessageRequest message, int commandType){
        // Sets just three fields: the command type, the consumer id and the pull request's
        // timestamp as the rollback time. Unlike buildRollBackMessage it carries no client id,
        // topic, group or domain, so the consumer id is the only key in this request.
        RollbackByTimeRequest common = new RollbackByTimeRequest();
        common.setCommandType(commandType);
        common.setConsumerId(message.getConsumerId());
        common.setRollbackTimeStamp(message.getTimeStamp());
        return common;
    }

    /**
     * build the query of the priority offsets of a topic between two times
     */
    public static QueryOffsetsReq buildMessage(QueryOffsetsRequest message, int commandType){
        // Start and end times are copied as given. Nothing checks that start comes before end, and
        // no client id is set.
        QueryOffsetsReq commonMessage = new QueryOffsetsReq();
        commonMessage.setCommandType(commandType);
        commonMessage.setTopicOrQueue(message.getTopic());
        commonMessage.setDomain(message.getDomain());
        commonMessage.setStartTime(message.getStartTime());
        commonMessage.setEndTime(message.getEndTime());
        return commonMessage;
    }

    /**
     * Copies the message id, file id, file name, consumer id and byte range. The begin and end
     * offsets pass through as given, so a caller that supplies an empty or reversed range gets
     * exactly that request.
     */
    public static DownloadFileRequest buildDownloadMessage(DownloadRequest message, int commandType){
        DownloadFileRequest commonMessage = new DownloadFileRequest();
        commonMessage.setCommandType(commandType);
        commonMessage.setMsgId(message.getMsgId());
        commonMessage.setFileName(message.getFileName());
        commonMessage.setConsumerId(message.getConsumerId());
        commonMessage.setBeginOffset(message.getBeginOffset());
        commonMessage.setEndOffset(message.getEndOffset());
        commonMessage.setFileId(message.getFileId());
        return  commonMessage;

    }

    /**
     * build the request for a chunk of a domain's playback file: the domain, the history entry
     * (creation time and version), where to read from and how much
     */
    public static DownloadPlaybackFileRequest buildDownloadPlaybackFile(String domainName, long currentOffset, long maxSize,
                                                                        DomainHistoryInfo domainHistoryInfo, int commandType) {
        // domainHistoryInfo is dereferenced for its creation time and version, so a null argument
        // throws NullPointerException before anything is returned. currentOffset and maxSize go in
        // unchanged; for example, offset 0 with maxSize 4,194,304 asks from the start of the file
        // for up to that many bytes.
        DownloadPlaybackFileRequest commonMessage = new DownloadPlaybackFileRequest();
        commonMessage.setCommandType(commandType);
        commonMessage.setDomain(domainName);
        commonMessage.setCurrentOffset(currentOffset);
        commonMessage.setMaxSize(maxSize);
        commonMessage.setTimeStamp(domainHistoryInfo.getCreateTime());
        commonMessage.setDomainVersion(domainHistoryInfo.getVersion());
        return commonMessage;
    }

    /**
     * build the registration of a connection with a broker: client id, domain and whether the
     * client is heavy or light. The address only names the channel; the body does not carry it.
     */
    public static CommonMessage buildConnectionToBrokerMsg(String addr, String clientId, String domain, ClientType clientType) {
        // No command type is set here, unlike most builders in this file, so the request keeps
        // whatever default CommonMessage has.
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setClientId(clientId);
        commonMessage.setDomain(domain);
        if (clientType != null) {
            // A null clientType leaves the client type unset. Otherwise the value comes from
            // getNumber, not from the enum ordinal that buildMessage and the other registration
            // builders use.
            commonMessage.setClientType(clientType.getNumber());
        }
        return commonMessage;
    }

    /**
     * Client id and domain are set only when non-empty, so they are optional. Producer id,
     * identifier, mode type and topic are always written.
     */
    public static CommonMessage registerProducer(String clientId, String domain, ModeType modeType, String topicOrQueue, String producerId, int commandType, long identifier) {
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(commandType);
        if (!Validators.isEmpty(clientId)) {
            commonMessage.setClientId(clientId);
        }
        if (!Validators.isEmpty(domain)) {
            commonMessage.setDomain(domain);
        }

        commonMessage.setProducerID(producerId);
        commonMessage.setIdentifier(identifier);

        commonMessage.setModeType(modeType);
        commonMessage.setTopicOrQueue(topicOrQueue);

        return commonMessage;
    }

    /**
     * Carries only the command type, an optional client id, the producer id and the identifier;
     * the topic, mode and domain that registerProducer sends are left out.
     */
    public static CommonMessage unRegisterProducer(String clientId, String producerId, int commandType, long identifier) {
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(commandType);
        if (!Validators.isEmpty(clientId)) {
            commonMessage.setClientId(clientId);
        }
        commonMessage.setProducerID(producerId);
        commonMessage.setIdentifier(identifier);
        return commonMessage;
    }

    /**
     * Sets the same four fields as unRegisterProducer, so the two return equal content for equal
     * arguments and only the command type passed in tells them apart.
     */
    public static CommonMessage registerAndUnRegisterRequest(String clientId,
                                                             String producerId, int commandType, long identifier) {
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(commandType);
        if(!Validators.isEmpty(clientId)) {
        commonMessage.setClientId(clientId);
        }
        commonMessage.setProducerID(producerId);
        commonMessage.setIdentifier(identifier);
        return commonMessage;
    }

    /**
     * The service name is optional in the same way as the client id, while the consumer id and the
     * identifier are always set.
     */
    public static CommonMessage registerAndUnRegisterServer(String clientId, String consumerId, String svcname, int commandType, long identifier) {
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(commandType);
        if(!Validators.isEmpty(clientId)) {
            commonMessage.setClientId(clientId);
        }
        if(!Validators.isEmpty(svcname)) {
            commonMessage.setSvcname(svcname);
        }
        commonMessage.setConsumerId(consumerId);
        commonMessage.setIdentifier(identifier);
        return commonMessage;
    }

    public static CommonMessage registerAndUnRegisterConsumer(String clientId, String GroupName,
                                                              String topicOrQueue, String consumerId, String domain, ModeType modeType, SubscribeType subscribeType, int commandType, long identifier, int ruleFlage) {
        // Client id, GroupName and domain are each written only when non-empty. Topic, mode type,
        // consumer id, identifier and ruleFlage are always written.
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(commandType);

        // durable subscriptions use flag 0, all others flag 1
        if(subscribeType!=null){
            // This branch is reached only for a non-null subscribeType; with null, the consume
            // flag keeps the request's default value.
            if(subscribeType == SubscribeType.JMS_SUB_DURABLE){
                commonMessage.setConsumeFlag(0);
            }else{
                commonMessage.setConsumeFlag(1);
            }

        }


        if(!Validators.isEmpty(clientId)) {
            commonMessage.setClientId(clientId);
        }
        if(!Validators.isEmpty(GroupName)) {
            commonMessage.setGroupName(GroupName);
        }
        if(!Validators.isEmpty(domain)) {
            commonMessage.setDomain(domain);
        }
        commonMessage.setTopicOrQueue(topicOrQueue);
        commonMessage.setModeType(modeType);
        commonMessage.setConsumerId(consumerId);
        commonMessage.setIdentifier(identifier);
        commonMessage.setRuleFlage(ruleFlage);
        return commonMessage;
    }

    public  static RollbackByTimeRequest buildRollBackMessage(ConsumerRollBack  rollBack, int commandType){

        // Builds the full rollback request, copying client id, topic name (as topicOrQueue),
        // group, rollback time, domain and identifier without checks. buildGetMinOffset reuses
        // this request type with only a consumer id and a time.
        RollbackByTimeRequest common = new RollbackByTimeRequest();
        common.setCommandType(commandType);
        common.setClientId(rollBack.getClientId());
        common.setTopicOrQueue(rollBack.getTopicName());
        common.setGroupName(rollBack.getGroupName());
        common.setRollbackTimeStamp(rollBack.getRollbackTimeStamp());
        common.setDomain(rollBack.getDomain());
        common.setIdentifier(rollBack.getIdentifier());

        return common;
    }

    public static BatchMessageRequest buildBatchMessage(BatchMessage batchMessage, int commandType, String domian){

        // Every inner message is built with the batch's client id and producer id and with the
        // domian argument, not with any ids carried by the messages themselves. The command type
        // goes only on the outer request; the inner SendMessageRequests get none.
        BatchMessageRequest common = new BatchMessageRequest();
        common.setCommandType(commandType);
        common.setClientId(batchMessage.getClientId());
        common.setBatchId(batchMessage.getBatchId());
        common.setProducerID(batchMessage.getProducerId());
        // A null or empty message list leaves the batch list unset rather than empty. Messages
        // keep their order. getMessageHeader stamps the current second for each message, so
        // messages in one batch can carry times one second apart if a second boundary passes
        // during the loop.
        if(batchMessage.getMessages()!=null && !batchMessage.getMessages().isEmpty()) {
            List<SendMessageRequest> batch = new ArrayList<>();

            for(Message message:batchMessage.getMessages()){
                // A NumberFormatException from one message's properties ends the loop and escapes
                // this method, so no partial batch is returned.
                batch.add(getCommonMessage(message, batchMessage.getClientId(), batchMessage.getProducerId(), domian));
            }
            common.setBatchMessae(batch);
        }
        return common;
    }

    /**
     * build message header
     * @param message
     * @return
     */

    public static MessageHeader getMessageHeader(Message message, String domain){

        MessageHeader header = new MessageHeader();
        // When the properties map is non-empty, EXPIRY, PERSISTENCE and PRIORITY must all be
        // present as numeric strings (every Message starts with them). A missing key or a
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of this method.
        // DELAYTIME is read only when present. An empty or null map leaves the header defaults.
        if(message.getProperties()!=null && !message.getProperties().isEmpty()) {
            header.setExpiry(Integer.parseInt(message.getProperties().get("EXPIRY")));
            header.setPersistence(Integer.parseInt(message.getProperties().get("PERSISTENCE")));
            header.setPriority(Integer.parseInt(message.getProperty("PRIORITY")));
            if (message.getProperty("DELAYTIME") != null) {
                header.setDelayTime(Integer.parseInt(message.getProperty("DELAYTIME")));
            }
        }
        // Message id and topic are copied whatever the properties hold; the domain comes from the
        // argument, not from the message.
        header.setMsgID(message.getMsgId());
        header.setTopicName(message.getTopicOrQueue());
        header.setDomain(domain);
        // time in seconds
        int time = (int)(System.currentTimeMillis()/1000);
         // Each call stamps the second in which the header is built, not the message's creation
         // time. Integer division drops the milliseconds, so 5,999 ms gives 5.
         header.setTime(time);
        return header;
    }

    public static MessageAttr getMessageAttr(Message message){
        // Both fields stay at their defaults for a null or empty attribute map. Otherwise the
        // count is the number of entries, for example 3 for a map with three keys. The data is the
        // Java-serialized map from mapToBytes, which is null if serialization failed; in that case
        // the count is set but the data is null.
        MessageAttr attr = new MessageAttr();
        if(message.getAttr()!=null && message.getAttr().size()>0) {
            attr.setAttrCount(message.getAttr().size());

            attr.setAttrData(MessageUtils.mapToBytes(message.getAttr()));
        }
        return  attr;

    }

        /**
         * build binary messages
         * @param message
         * @param clientId
         * @param producerId
         * @param domain
         * @return
         */

    public static SendMessageRequest getCommonMessage(Message message, String clientId, String producerId, String domain) {

        // No command type is set here: buildSendMessage sets one, and buildBatchMessage sets one
        // only on the outer batch.
        SendMessageRequest commonMessage = new SendMessageRequest();
        commonMessage.setBody(message.getBody());
            // The attribute block is attached only for a non-empty map, so a message without
            // attributes has no MessageAttr at all rather than an empty one; getMessageAttr
            // repeats the same check.
            if(message.getAttr()!=null && message.getAttr().size()>0) {
            commonMessage.setMessageAttr(MessageUtils.getMessageAttr(message));
            }

            // This can throw NumberFormatException from the property parsing after the body and
            // attributes are already on the request, which is then discarded.
            MessageHeader header = getMessageHeader(message, domain);

            commonMessage.setMessageHeader(header);
            commonMessage.setClientId(clientId);
            commonMessage.setProducerID(producerId);
            return commonMessage;
        }


        public static SendMessageRequest buildSendMessage(Message message, BuildMessage build){
        // The domain, client id and producer id come from build, while build's own command type is
        // ignored: the request always carries CB_REQ_SEND_MESSAGE.
        SendMessageRequest sendMessageRequest = getCommonMessage(message, build.getClientId(),build.getProducerId(), build.getDomain());
        sendMessageRequest.setCommandType(CB_REQUEST.CB_REQ_SEND_MESSAGE);
        return  sendMessageRequest;
    }


    public static Request getRequestResponseMessage(RequestorResp message) {

        // The requestor id goes into the producer id field, and the request id and request data
        // are copied. No client id, time or command type is set.
        Request commonMessage = new Request();
        commonMessage.setBody(message.getBody());
        commonMessage.setProducerID(message.getRequestorID());
        commonMessage.setRequestId(message.getRequestId());
        commonMessage.setRequestData(message.getRequestData());
        return commonMessage;
    }


    public static Request getRequestMessage(RequestMessage message, String clientId, String producerId) {

        // Unlike getRequestResponseMessage, this sets the client and producer ids from the
        // arguments and stamps the current time in whole seconds. Delay, encryption key and type,
        // service names and reply model are copied from the message unchanged.
        Request commonMessage = new Request();
        commonMessage.setBody(message.getBody());
        commonMessage.setClientId(clientId);
        commonMessage.setProducerID(producerId);
        commonMessage.setDelayTime(message.getDelayTime());
        commonMessage.setEncryptKey(message.getEncryptKey());
        commonMessage.setEncryptType(message.getEncryptType());
        commonMessage.setTime((int)(System.currentTimeMillis()/1000));
        commonMessage.setSvcnames(message.getSvcnames());
        commonMessage.setReplyModel(message.getReplyModel());

        return commonMessage;
    }
    public static CommonMessage buildMessage(BuildMessage build) {
        // The client type is the ordinal of the register type enum, meaning its declaration
        // position, so reordering that enum changes the number sent. A null register type leaves
        // the client type unset.
        CommonMessage commonMessage = new CommonMessage();
        //register
        if(build.getRegisterType()!=null){
            commonMessage.setClientType(build.getRegisterType().ordinal());
        }

        // Each case writes its own label as the command type, so the value equals
        // build.getCommandType(), and copies only the fields that command uses. Java rejects
        // duplicate case labels, so the CB_REQUEST and CN_TOPIC_ZONE_REQUEST constants cannot
        // equal 1 to 4 or each other. An unlisted command type reaches default and returns a
        // request with at most the client type set.
        switch (build.getCommandType()){
            // Command 1 is the only case in this switch that sends the IPv4 address, port and IPv6
            // address along with the client id and identifier.
            case 1:
                commonMessage.setCommandType(1);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());

                commonMessage.setIpaddr(build.getIpaddr());
                commonMessage.setPort(build.getPort());
                commonMessage.setIpaddr6(build.getIpaddr6());
                break;
            case 2:
                commonMessage.setCommandType(2);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            case 3:
                // Command 3 and CB_REQ_HEARTBEAT both send the link id instead of the identifier.
                commonMessage.setCommandType(3);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setLinkId(build.getLinkId());
                break;
            case 4:
                commonMessage.setCommandType(4);
                commonMessage.setClientId(build.getClientId());
                // Command 4 carries topic, put/get, proxy use and mode type; domain and producer
                // id are optional and kept only when non-empty.
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setPutGet(build.getPutGet());
                commonMessage.setUseProxy(build.getUseProxy());
                commonMessage.setModeType(build.getModeType());
                if (!Validators.isEmpty(build.getDomain())) {
                    commonMessage.setDomain(build.getDomain());
                }
                if (!Validators.isEmpty(build.getProducerId())) {
                    commonMessage.setProducerID(build.getProducerId());
                }
                break;
            // CB_REQ_REGISTER_CLIENT and CB_REQ_UNREGISTER_CLIENT fill the same two fields as
            // command 2, without the address fields that command 1 adds.
            case CB_REQUEST.CB_REQ_REGISTER_CLIENT:
                commonMessage.setCommandType(CB_REQUEST.CB_REQ_REGISTER_CLIENT);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            case CB_REQUEST.CB_REQ_UNREGISTER_CLIENT:
                commonMessage.setCommandType(CB_REQUEST.CB_REQ_UNREGISTER_CLIENT);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            case CB_REQUEST.CB_REQ_HEARTBEAT:
                commonMessage.setCommandType(CB_REQUEST.CB_REQ_HEARTBEAT);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setLinkId(build.getLinkId());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC:
                // Every topic and zone command sends the client id. All but CN_REQ_ZONE_COUNT also
                // send the domain, copied even when empty, unlike in command 4. Create and modify
                // topic also add the topic type.
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setDomain(build.getDomain());
                commonMessage.setTopicType(build.getTopicType());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT:
                // Topic count sends no topic name, only the client id and domain.
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setDomain(build.getDomain());
                commonMessage.setTopicType(build.getTopicType());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setDomain(build.getDomain());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT:
                // Zone count is the one topic or zone command with neither domain nor topic.
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT);
                commonMessage.setClientId(build.getClientId());
                break;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST:
                commonMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setTopicOrQueue(build.getTopicOrQueue());
                commonMessage.setDomain(build.getDomain());
                break;
            default:
                break;
        }

        return commonMessage;
    }

    /**
     * build the registration (1, 1001) or unregistration (2, 1002) of a client. The user name and
     * password are sent as given; the encoder leaves a blank one unset.
     */
    public static ManagerRegisterRequest buildManagerRegisterRequest(BuildMessage build, String username, String password) {
        // Unlike buildMessage there is no switch: the command type from build and all address
        // fields are copied for any command type. The client type follows the same ordinal rule as
        // buildMessage.
        ManagerRegisterRequest commonMessage = new ManagerRegisterRequest();
        if(build.getRegisterType()!=null){
            commonMessage.setClientType(build.getRegisterType().ordinal());
        }
        commonMessage.setCommandType(build.getCommandType());
        commonMessage.setClientId(build.getClientId());
        commonMessage.setIdentifier(build.getIdentifier());
        commonMessage.setIpaddr(build.getIpaddr());
        commonMessage.setPort(build.getPort());
        commonMessage.setIpaddr6(build.getIpaddr6());
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        return commonMessage;
    }

    public static CommonMessage bulidRequestReplyMessage(BuildMessage build, String srvName) {
        CommonMessage commonMessage = new CommonMessage();
        //register
        if(build.getRegisterType()!=null){
            // Follows the same ordinal rule as buildMessage: the declaration position of the
            // register type, left unset when it is null.
            commonMessage.setClientType(build.getRegisterType().ordinal());
        }

        // Each case writes its own label, 8 to 15, as the command type; any other value leaves
        // only the client type and defaults. Cases 8 and 12 add the IPv4 address, port and IPv6
        // address. Cases 9 and 13 add the domain and use srvName as the service name, and no other
        // case reads srvName. Cases 10, 11, 14 and 15 carry only the client id and identifier.
        switch (build.getCommandType()){
            case 8:

                commonMessage.setCommandType(8);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                commonMessage.setIpaddr(build.getIpaddr());
                commonMessage.setPort(build.getPort());
                commonMessage.setIpaddr6(build.getIpaddr6());
                break;
            case 9:
                commonMessage.setCommandType(9);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                commonMessage.setDomain(build.getDomain());
                commonMessage.setSvcname(srvName);
               break;
            case 10:
                commonMessage.setCommandType(10);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                 break;
            case 11:
                commonMessage.setCommandType(11);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            case 12:
                commonMessage.setCommandType(12);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                commonMessage.setIpaddr(build.getIpaddr());
                commonMessage.setPort(build.getPort());
                commonMessage.setIpaddr6(build.getIpaddr6());
                break;
            case 13:
                commonMessage.setCommandType(13);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                commonMessage.setDomain(build.getDomain());
                commonMessage.setSvcname(srvName);
                break;
            case 14:
                commonMessage.setCommandType(14);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            case 15:
                commonMessage.setCommandType(15);
                commonMessage.setClientId(build.getClientId());
                commonMessage.setIdentifier(build.getIdentifier());
                break;
            default:
                break;
        }
        return commonMessage;
    }

    /***
     *  file helper message
     * @param message
     * @param build
     * @return
     */
    public static FileRequest buildFileMessage(SplitFileMessage message, BuildMessage build) {
        FileRequest fileRequest = new FileRequest();
        // Only two command types produce content; any other leaves the FileRequest empty, with no
        // command type.
        switch (build.getCommandType()){

            case CB_REQUEST.CB_REQ_SEND_FILE:
                // A send-file request describes the whole file (name, hash, path, real and
                // original sizes, breakpoint flag) and one chunk of it (index, chunk hash, data,
                // start and end positions), all taken from the message. The client id comes from
                // build, and the producer id is added only when non-empty.
                fileRequest.setCommandType(CB_REQUEST.CB_REQ_SEND_FILE);
                fileRequest.setClientId(build.getClientId());
                fileRequest.setTopicOrQueue(message.getTopicOrQueue());
                if (!Validators.isEmpty(message.getProducerID())) {
                    fileRequest.setProducerID(message.getProducerID());
                }
                fileRequest.setFileAttr(message.getFileAttr());
                fileRequest.setFileName(message.getFileName());
                fileRequest.setFileHash(message.getFileHash());
                fileRequest.setFilePath(message.getFilePath());
                fileRequest.setRealFileSize(message.getRealFileSize());
                fileRequest.setOriginalSize(message.getOriginalSize());
                fileRequest.setIndex(message.getIndex());
                fileRequest.setSplitFileHash(message.getSplitFileHash());
                fileRequest.setData(message.getBody());
                fileRequest.setBreakPointTrans(message.getBreakPointTrans());
                fileRequest.setStartPosition(message.getStartPosition());
                fileRequest.setEndPosition(message.getEndPosition());

                if(message.getAttr()!=null && message.getAttr().size()>0) {
                    fileRequest.setMsgAttr(MessageUtils.getMessageAttr(message));
                }
                // The message is handled like any Message, so it goes through the same property
                // parsing, which throws NumberFormatException if EXPIRY, PERSISTENCE or PRIORITY
                // is missing or not numeric. The header domain is the message's own domain,
                // whereas getCommonMessage takes it from a parameter.
                MessageHeader header = getMessageHeader(message, message.getDomain());
                fileRequest.setMsgHeader(header);
                break;
            case CB_REQUEST.CB_REQ_FILE_MESSAGE:
                fileRequest.setCommandType(CB_REQUEST.CB_REQ_FILE_MESSAGE);
                // This kind of chunk carries no client id, topic, header or attributes; it names
                // its file only by message id, file id and index.
                if (!Validators.isEmpty(message.getProducerID())) {
                    fileRequest.setProducerID(message.getProducerID());
                }
                 fileRequest.setStartPosition(message.getPosition());
                 // The end is derived from the position: position 4,194,304 with an upload size of
                 // 4,194,304 gives start 4,194,304 and end 8,388,608.
                 fileRequest.setEndPosition(message.getPosition()+message.getUploadSize());
                 fileRequest.setData(message.getBody());
                 fileRequest.setIndex(message.getIndex());
                 fileRequest.setMsgId(message.getMsgId());
                 fileRequest.setFileId(message.getFileId());
                 break;

            default:
                break;
        }
        return  fileRequest;
    }

    /**
     * the object properties transport to server
     * @param map
     * @return
     */
    public static byte[] mapToBytes(Map<String,Object> map)
    {
        // Writes the whole map with Java serialization, so every key and value must be
        // Serializable. A value that is not makes writeObject throw NotSerializableException,
        // which is an IOException; it is printed and the result stays null.
        byte[] bytes = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(
                    byteArrayOutputStream);
            objectOutputStream.writeObject(map);
            bytes = byteArrayOutputStream.toByteArray();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // Closing a ByteArrayOutputStream has no effect, so closing it before the
            // ObjectOutputStream does not touch the bytes already copied by toByteArray.
            try
            {
                if (byteArrayOutputStream != null)
                    byteArrayOutputStream.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if (objectOutputStream != null)
                    objectOutputStream.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return bytes;

    }

    /***
     * the properties transfor
     * @param bytes
     * @return
     */
    public static Object ByteToObject(byte[] bytes)
    {
        // Returns null for any failure: a class rejected by the filter, a corrupt or truncated
        // stream and a missing class all end in the catch, which logs and prints the exception.
        Object obj = null;
        try
        {

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            // resolveClass is called for each distinct class descriptor read from the stream,
            // including the map's own class and the classes of its keys and values. A single
            // rejected type therefore fails the whole read before any object of that type is
            // created.
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAttrClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unsupported attribute type");
                    }
                    return super.resolveClass(desc);
                }
            };
            obj = objectInputStream.readObject();
            // The streams are closed only on success; both wrap an in-memory byte array, so
            // nothing external is held when an exception skips these lines.
            byteArrayInputStream.close();
            objectInputStream.close();
        } catch (Exception e) {
            log.error("自定义属性转换异常",e);
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Accepts a class name if, after leading array brackets are stripped, it is a single character
     * (the form of a primitive element type, as in [B), a class directly in java.lang, or anything
     * under java.util or java.math. For example, [Ljava.lang.String; becomes java.lang.String and
     * passes; java.lang.reflect.Method fails because a dot follows java.lang.;
     * java.util.concurrent.ConcurrentHashMap passes because the java.util. prefix covers
     * subpackages.
     */
    private static boolean isAttrClass(String name) {
        String type = name;
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        if (type.length() == 1) {
            return true;
        }
        // Object array names wrap the element class in an L prefix and a ; suffix, which are
        // removed before the package checks.
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        if (type.startsWith("java.lang.")) {
            // The search for a further dot starts just after the prefix, so only names with no dot
            // after java.lang. count as directly in that package.
            return type.indexOf('.', "java.lang.".length()) < 0;
        }
        return type.startsWith("java.util.") || type.startsWith("java.math.");
    }

    /**
     * Reverses getMessageAttr's encoding: the attribute bytes are decoded by ByteToObject and
     * cast. A failed decode returns null. An accepted object that is not a Map, such as a
     * java.util list, makes the cast throw ClassCastException, and the unchecked cast does not
     * check key or value types.
     */
    public static Map<String,Object> transforAttr(ClientMessageData.MessageAttr attr){

        return  (Map<String,Object>) MessageUtils.ByteToObject(attr.getAttrData().toByteArray());

    }

    /**
     * Copies each header field from the received ClientMessageData header into a client
     * MessageHeader. This includes compression, encryption, source node, proof index, queue id and
     * consume offset, none of which getMessageHeader sets when sending.
     */
    public static MessageHeader transforMessageHeader(ClientMessageData.MessageHeader header){

        MessageHeader messageHeader = new MessageHeader();
         messageHeader.setBitFlag(header.getBitFlag());
         messageHeader.setExpiry(header.getExpiry());
         messageHeader.setTime(header.getTime());
         messageHeader.setDelayTime(header.getDelayTime());
         messageHeader.setRolltimes(header.getRolltimes());

         messageHeader.setCompressType(header.getCompressType());
        messageHeader.setSrcSize(header.getSrcSize());
        messageHeader.setCompressSize(header.getCompressSize());
        messageHeader.setEncryptType(header.getEncryptType());
        messageHeader.setEncryptKey(header.getEncryptKey());
        messageHeader.setPriority(header.getPriority());
        messageHeader.setPersistence(header.getPersistence());
        messageHeader.setTopicName(header.getTopicName());
        messageHeader.setSrcNode(header.getSrcNode());
        messageHeader.setMsgID(header.getMsgID());
        messageHeader.setProofIndex(header.getProofIndex());
        messageHeader.setConsumeQueueOffset(header.getConsumeQueueOffset());
        messageHeader.setQueueID(header.getQueueID());
        messageHeader.setDomain(header.getDomain());
        return messageHeader;

    }

}
