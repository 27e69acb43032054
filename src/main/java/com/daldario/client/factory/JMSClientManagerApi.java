/*
 * Turns manager and name-server operations into request/response exchanges over the remoting
 * client held by the shared JMSClientBaseApi. Most public methods follow one path: fill a
 * BuildMessage with a command type and identifiers, build a CommonMessage through MessageUtils,
 * encode it into a RemotingCommand, send it to the given address with invokeSync and wait up to
 * the timeout, then map the reply. Topic and zone admin calls check the status code and throw
 * JMSClientException, request/reply registration and routing throw JMSBrokerException, and the
 * heartbeat paths read the payload without checking status. Private helpers copy ClientMessageData
 * protocol objects into the client's own BrokerInfo, TopicBrokerInfo and ClientMsgInfo types.
 * Apart from the logger and the base API reference, the class keeps no state between calls.
 */
package com.daldario.client.factory;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.MessageUtils;
import com.daldario.client.common.TopicType;
import com.daldario.client.consumer.common.RollbackByTimeRequest;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.BuildMessage;
import com.daldario.client.message.ConsumerRollBack;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.netty.MessageEncoderUtils;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.request.common.BrokerInfo;
import com.daldario.client.request.common.ServiceBrokerInfo;
import org.apache.commons.collections.CollectionUtils;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JMSClientManagerApi {
    /**
     * Used by the admin methods to log failed status codes and by the service lookup to log a
     * successful reply.
     */
    private Logger log = LoggerFactory.getLogger(JMSClientManagerApi.class);

    /**
     * Source of both the connections and the remoting client used for every send in this class; it
     * is set once in the constructor and never replaced.
     */
    private JMSClientBaseApi jmsClientBaseApi;
    public JMSClientManagerApi(JMSClientBaseApi jmsClientBaseApi){
        this.jmsClientBaseApi = jmsClientBaseApi;
    }

    /**
     * Registers a client through the base API's shared register/unregister routine, passing 1 as
     * the operation value together with the credentials. The boolean result and any exceptions
     * come straight from that routine.
     */
    public boolean registerClientForManager(final String addr,String clientId,final long timeoutMillis,final long identifier,
                                            String username,
                                            String password,ClientRegisterType registerType) throws RemotingException, InterruptedException
                                              {

        return jmsClientBaseApi.registerOrUnRegisterClient(addr, clientId, timeoutMillis,1,identifier,username,
                                                          password,registerType);

    }
    /**
     * Counterpart of registration: the same routine with operation value 2 and null username and
     * password, so no credentials are sent when unregistering.
     */
    public boolean unRegisterClientForManager(final String addr,String clientId,final long timeoutMillis,
                                              final long identifier,ClientRegisterType registerType) throws RemotingException, InterruptedException
                                               {
        return jmsClientBaseApi.registerOrUnRegisterClient(addr,clientId,timeoutMillis,2,identifier,null,null,
                                                            registerType);
    }
    /**
     * Chooses the command from registerType: REPLY_CLUSTER gives 12, and every other type,
     * including REQUEST_CLUSTER, gives 8. A null registerType throws NullPointerException at the
     * equals call. No service name is passed, so the message is built with srvName null.
     */
    public boolean registerRequestForManager(final String addr,String clientId,final long timeoutMillis,final long identifier,ClientRegisterType registerType) throws RemotingException, InterruptedException, JMSBrokerException {
        // 12: register replier, 8: register requestor
        return registerOrUnRegisterRequest(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 12 : 8,identifier,registerType,null);

    }
    /**
     * Same selection as registration but with the unregister codes: REPLY_CLUSTER gives 15, and
     * anything else gives 11.
     */
    public boolean unregisterRequestForManager(final String addr,String clientId,final long timeoutMillis,final long identifier,ClientRegisterType registerType) throws RemotingException, InterruptedException, JMSBrokerException {
        // 15: unregister replier, 11: unregister requestor
        return registerOrUnRegisterRequest(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 15 : 11,identifier,registerType,null);

    }

    /**
     * Shared by register and unregister for requestors and repliers. It returns true when the
     * manager answers success and the ack payload matching the command is present, and false when
     * the status is success but the payload is null. Any non-success status, and a success for a
     * command other than 8, 11, 12 or 15, ends in JMSBrokerException carrying the reply's status
     * code and remark.
     */
    private boolean registerOrUnRegisterRequest(final String addr, String clientId, final long timeoutMillis,
                                                int consumerCommandType, long identifier, ClientRegisterType registerType,String srvName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, JMSBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(consumerCommandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        // The connection is fetched or opened before sending so that its local socket address can
        // be reported. If no channel comes back, the IP and port stay unset and the request is
        // still sent.
        Channel channel = jmsClientBaseApi.getAndCreateConnection(addr);
        if(channel != null){
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            // The local host address of this connection, not the manager's, is converted to an int
            // by IpUtils.IpToInt before it is stored in the message.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        // Both callers in this class pass srvName as null.
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // Blocks for up to timeoutMillis; timeout, send and connect failures propagate to the
        // caller as the declared remoting exceptions.
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // Success means a status equal to the ordinal of BN_SUCCESS, so reordering that enum would
        // change which status code counts as success.
        if(ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()){
            // Switches on the caller's command type rather than on anything in the reply, and
            // casts the payload to the ack type expected for that command. A payload of another
            // type would raise ClassCastException.
            switch (consumerCommandType){

                case 8:
                    ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck = (ClientMessageData.CNRegisterRequestorAck) response.getMessage();
                    return  cnRegisterRequestorAck != null;
                case 12:
                    ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck = (ClientMessageData.CNRegisterReplierAck) response.getMessage();
                    return   cnRegisterReplierAck != null;
                case 11:
                    ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck = (ClientMessageData.CNUnRegisterRequestorAck) response.getMessage();
                    return  cnUnRegisterRequestorAck != null;
                case 15:
                    ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck = (ClientMessageData.CNUnRegisterReplierAck) response.getMessage();
                    return  cnUnRegisterReplierAck != null;
                default:
                    break;
            }
        }
        // Reached on every non-success status and through the default branch.
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
    }
    /**
     * Heartbeat for a registered requestor or replier: REPLY_CLUSTER sends 14, and every other
     * type sends 10. The broker, domain and service name from the reply are returned in a
     * ServiceBrokerInfo.
     */
    public ServiceBrokerInfo sendRequetstHearbeatForManager(final String addr,String clientId,ClientRegisterType registerType,final long timeoutMillis) throws InterruptedException, RemotingException, JMSBrokerException {
        // 14: replier heartbeat, 10: requestor heartbeat
        return sendRequestHearbeatToManager(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 14 : 10);

    }

    /**
     * Adds no logic of its own; it forwards its arguments unchanged to sendRequestReplyHearbeat.
     */
    private ServiceBrokerInfo sendRequestHearbeatToManager(final String addr, String clientId, final long timeoutMillis,
                                                           int consumerCommandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return sendRequestReplyHearbeat(addr,clientId,timeoutMillis,consumerCommandType);
    }


    /**
     * Builds a minimal message holding only the command type and client id, with no identifier,
     * local address or service name.
     */
    private ServiceBrokerInfo sendRequestReplyHearbeat(final String addr, String clientId, final long timeoutMillis,
                                                       int consumerCommandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(consumerCommandType);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr,timeoutMillis,buildMessage);
    }

    /**
     * Unlike registration, this method never checks the status code. If the reply has no ack of
     * the expected type, or the command is neither 10 nor 14, it returns a ServiceBrokerInfo with
     * nothing added instead of throwing.
     */
    private ServiceBrokerInfo getRequestReplyBrokInfo(final String addr, final long timeoutMillis, BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,null);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // The assert runs only when the JVM has assertions enabled. Otherwise a null response
        // would fail at the getMessage call with NullPointerException.
        assert response != null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();
        // Branches on the command type as read back from the built CommonMessage.
        switch (commonMessage.getCommandType()){
            case 10:
                ClientMessageData.CNHeartbeatRequestorAck routeResponse = (ClientMessageData.CNHeartbeatRequestorAck) response.getMessage();
                if (routeResponse != null) {
                    // Exactly one broker is added per reply. getBrokerInfo calls methods on the
                    // ack's broker info directly, so a null broker info would throw
                    // NullPointerException.
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(routeResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(routeResponse.getDomain());
                    serviceBrokerInfo.setSrvName(routeResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
            case 14:
                // Same mapping as the requestor branch, applied to the replier heartbeat ack.
                ClientMessageData.CNHeartbeatReplierAck  heartbeatResponse = (ClientMessageData.CNHeartbeatReplierAck) response.getMessage();
                if (heartbeatResponse != null) {
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(heartbeatResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(heartbeatResponse.getDomain());
                    serviceBrokerInfo.setSrvName(heartbeatResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
            default:
                break;
        }




        // Reached for an absent ack or an unknown command; the caller gets an object with no
        // brokers, never null.
        return serviceBrokerInfo;
    }

    /**
     * Copies only three values from the protocol broker: the IPv6 address, the integer IPv4
     * address and the port.
     */
    private BrokerInfo getBrokerInfo(ClientMessageData.BrokerInfo brokerInfo) {
        BrokerInfo info = new BrokerInfo();
        info.setIpaddr6(brokerInfo.getIpaddr6());
        info.setIpaddr(brokerInfo.getIpaddr());
        info.setPort(brokerInfo.getPort());
        return info;
    }

    /**
     * Plain client heartbeat, command 3. It returns the topic brokers the manager reports plus the
     * node-changed flag from the reply.
     */
    public TopicPublishInfo sendHearbeatForManager(final String addr,String clientId,final long timeoutMillis) throws InterruptedException, RemotingException, JMSBrokerException {
        // 3: client heartbeat
        return sendHearbeat(addr,clientId,timeoutMillis,3);

    }

    private TopicPublishInfo sendHearbeat(final String addr, String clientId, final long timeoutMillis,
                                       int commandType) throws RemotingException, JMSBrokerException, InterruptedException {
        // The result object is created here and filled in place by getTopicPublishInfo.
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getTopicPublishInfo(addr,timeoutMillis,topicPublishInfo,buildMessage);
    }

    /**
     * Shared by the client heartbeat (3) and the topic route query (4); it fills the passed-in
     * TopicPublishInfo and returns that same object. The status code is not checked, so a failed
     * reply, a reply without payload, or any other command type leaves the object as it was given.
     */
    private TopicPublishInfo getTopicPublishInfo(final String addr, final long timeoutMillis, TopicPublishInfo topicPublishInfo, BuildMessage buildMessage) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        // Uses MessageUtils.buildMessage, whereas the request/reply paths use
        // bulidRequestReplyMessage.
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        switch (commonMessage.getCommandType()){
            case 3:
                ClientMessageData.SLClientHeartbeatResponse heartbeatResponse = (ClientMessageData.SLClientHeartbeatResponse) response.getMessage();
                if (heartbeatResponse != null) {
                    // Each entry is copied field by field. A null or empty list in the reply
                    // becomes an empty list, so the publish info gets an empty list rather than
                    // null.
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(heartbeatResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                    // Only the heartbeat reply carries this flag; the route branch leaves it at
                    // the value TopicPublishInfo starts with.
                    topicPublishInfo.setIsNodeChanged(heartbeatResponse.getIsNodeChanged());
                }
                break;
            case 4:
                ClientMessageData.SLTopicRouteResponse routeResponse = (ClientMessageData.SLTopicRouteResponse) response.getMessage();
                if (routeResponse != null) {
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                }
                break;
            default:
                break;

        }
        return topicPublishInfo;
    }

    /**
     * Admin command to create a topic in a zone. It returns true on success and otherwise logs and
     * throws JMSClientException with the manager's status code and remark, so it never returns
     * false.
     */
    public boolean createTopic(final String addr,String clientId,String topicName,TopicType topicType,
                               String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        // The type is sent as its enum ordinal, so the declaration order of TopicType must match
        // what the manager expects. A null topicType throws NullPointerException here.
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // Success is again the BN_SUCCESS ordinal, the same test used by every admin call below.
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("create topic [{}] zoneName [{}] TopicType [{}] to manager [{}] exception {}",
                    topicName,zoneName, topicType,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            // Thrown after logging, so the status code and remark appear both in the log and in
            // the exception.
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;


    }

    /**
     * Creates a zone named zoneName. Success and failure are handled as in createTopic, and the
     * message carries no topic or type.
     */
    public boolean createZone(final String addr,String clientId,String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("create zoneName [{}]  to manager [{}] exception {}",zoneName,addr,
                    "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Deletes one topic from a zone. Returns true on success; any other status is logged and
     * thrown as JMSClientException.
     */
    public boolean deleteTopic(final String addr,String clientId,String topicName,String zoneName,final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("delete topic [{}] zoneName [{}] to manager [{}] exception {}",
                    topicName,zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;


    }

    /**
     * Deletes a zone by name, using the same request shape as createZone but with the delete
     * command.
     */
    public boolean deleteZone(final String addr,String clientId, String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("delete zoneName [{}]  to manager [{}] exception {}",
                    zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Lists the consumers the manager holds for a topic in a zone. A failure status throws; a
     * success with no payload returns an empty list.
     */
    public List<ClientMsgInfo> getConsumerInfoForTopic(final String addr, String clientId, String topicName, String zoneName,
                                                       final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        List<ClientMsgInfo> list = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("getConsumerInfoForTopic topicName [{}] zoneName [{}]  to manager [{}] exception {}",
                    topicName,zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        // The cast assumes the manager answers this command with a consumer list payload.
        ClientMessageData.CNConsumerListResponse consumerListResponse = (ClientMessageData.CNConsumerListResponse) response.getMessage();
        if(consumerListResponse != null ){
            // Each protocol client entry is copied into a ClientMsgInfo; a null or empty client
            // list gives an empty result.
            list = getClientMsgInfoList(consumerListResponse.getClientInfoList());
        }
        return list;
    }

    /**
     * Reports through its outcome only: a success status returns true, any other status throws
     * JMSClientException, and the reply payload is never read. The method never returns false, so
     * callers see a negative answer only as the exception.
     */
    public boolean queryTopicExist(final String addr, String clientId, String topicName,String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryTopicExist topicName [{}] zoneName [{}]  to manager [{}] exception {}",
                    topicName,zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;


    }

    /**
     * Asks for the number of topics in a zone. It returns 0 both when the manager reports zero and
     * when a success reply has no payload.
     */
    public int queryTopicCount(final String addr, String clientId, String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryTopicCount zoneName [{}]  to manager [{}] exception {}",
                    zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNTopicCountResponse topicCountResponse = (ClientMessageData.CNTopicCountResponse) response.getMessage();
        if(topicCountResponse != null ){
            count = topicCountResponse.getCount();
        }
        return count;


    }

    /**
     * Changes the type of an existing topic. The new type is sent as its ordinal, as in
     * createTopic, and failure handling is the same.
     */
    public boolean modifyTopicType(final String addr, String clientId, String zoneName, String topicName,
                                   TopicType topicType, final long timeoutMillis) throws RemotingException,
                                                                                         InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("modifyTopicType topicName [{}] zoneName [{}] topicType [{}]  to manager [{}] exception {}",
                    topicName,zoneName,topicType,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Sends CN_REQ_ZONE_MONITOR for the zone. As in queryTopicExist, success returns true, any
     * other status throws, and no payload is read.
     */
    public boolean queryZoneExist(final String addr, String clientId, String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryZoneExist  zoneName [{}]  to manager [{}] exception {}",
                    zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Reads the zone's update time as an int from the zone query reply. It returns 0 when a
     * success reply has no payload.
     */
    public int queryZoneUpdateTime(final String addr, String clientId, String zoneName, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int updateTime = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryZoneUpdateTime  zoneName [{}]  to manager [{}] exception {}",
                    zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        // The cast assumes the zone query answer type for this command.
        ClientMessageData.CNZoneQueryResponse zoneQueryResponse = (ClientMessageData.CNZoneQueryResponse) response.getMessage();
        if(zoneQueryResponse != null){
            updateTime = zoneQueryResponse.getUpdateTime();
        }
        return updateTime;
    }

    /**
     * Counts all zones; the message carries only the command and client id, with no domain. It
     * returns 0 when the payload is missing.
     */
    public int queryZoneCount(final String addr, String clientId, final long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryZoneCount to manager [{}] exception {}",
                    addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNZoneCountResponse zoneCountResponse = (ClientMessageData.CNZoneCountResponse) response.getMessage();
        if(zoneCountResponse != null ){
            count = zoneCountResponse.getCount();
        }
        return count;
    }
    /**
     * Route query (command 4) for one topic mapping. The mapping's mode, topic or queue, put/get
     * value, id and domain are copied into the message together with useProxy. The reply goes
     * through getTopicPublishInfo, so a failure status yields a TopicPublishInfo with no broker
     * list set rather than an exception.
     */
    public TopicPublishInfo getTopicRouteInfoFromNameServer(final String addr, String clientId, TopicMapping topicMapping,
                                                            int useProxy, final long timeoutMillis) throws JMSClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        buildMessage.setTopicOrQueue(topicMapping.getTopicOrQueue());
        buildMessage.setClientId(clientId);
        buildMessage.setPutGet(topicMapping.getPutGet());
        // The mapping's combined producer-or-consumer id goes into the producerId field, whichever
        // role it holds.
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        buildMessage.setUseProxy(useProxy);
        // 4: topic route query
        buildMessage.setCommandType(4);
        return getTopicPublishInfo(addr,timeoutMillis,topicPublishInfo,buildMessage);
    }
    /**
     * Converts protocol client entries in order and never returns null; null or empty input yields
     * an empty list.
     */
    private List<ClientMsgInfo> getClientMsgInfoList(List<ClientMessageData.ClientMsgInfo> infoList){
        List<ClientMsgInfo> clientMsgInfos = new ArrayList<>();
        if(infoList != null && !infoList.isEmpty()){
            for (ClientMessageData.ClientMsgInfo msgInfo : infoList) {
                ClientMsgInfo info = new ClientMsgInfo();
                info.setClientId(msgInfo.getClientId());
                info.setConsumerID(msgInfo.getConsumerID());
                info.setIpaddr(msgInfo.getIpaddr());
                info.setState(msgInfo.getState());
                info.setPort(msgInfo.getPort());
                info.setLastConnTimeStamp(msgInfo.getLastConnTimeStamp());
                info.setIpaddr6(msgInfo.getIpaddr6());
                clientMsgInfos.add(info);
            }
        }
        return clientMsgInfos;

    }
    /**
     * Does the same for topic brokers, copying every listed field of each protocol entry,
     * including cluster, broker id, proxy flag, producer id and queue name.
     */
    private List<TopicBrokerInfo> getTopicBrokerInfoList(List<ClientMessageData.TopicBrokerInfo> infoList){
        List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
        if(infoList != null && !infoList.isEmpty()){
            for (ClientMessageData.TopicBrokerInfo topicBrokerInfo : infoList) {
                TopicBrokerInfo  info = new TopicBrokerInfo();
                info.setIpaddr(topicBrokerInfo.getIpaddr());
                info.setPort(topicBrokerInfo.getPort());
                info.setState(topicBrokerInfo.getState());
                info.setTopicName(topicBrokerInfo.getTopicName());
                info.setIpaddr6(topicBrokerInfo.getIpaddr6());
                info.setCluster(topicBrokerInfo.getCluster());
                info.setDomain(topicBrokerInfo.getDomain());
                info.setBrokerId(topicBrokerInfo.getBrokerId());
                info.setIsProxy(topicBrokerInfo.getIsProxy());
                info.setProducerId(topicBrokerInfo.getProducerId());
                info.setQueueName(topicBrokerInfo.getQueueName());
                topicBrokerInfos.add(info);
            }
        }
        return topicBrokerInfos;

    }
    /**
     * Sends a consume-rollback-by-time request built from rollBack, with 5 passed to
     * buildRollBackMessage. Unlike the route query, a non-success status throws
     * JMSClientException. A success without payload returns a TopicPublishInfo with no brokers
     * set.
     */
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(final String addr, ConsumerRollBack rollBack,
                                                           final long timeoutMillis) throws JMSClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        RollbackByTimeRequest commonMessage = MessageUtils.buildRollBackMessage(rollBack,5);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()){
            ClientMessageData.CNConsumeRollbackByTimeAck routeResponse = (ClientMessageData.CNConsumeRollbackByTimeAck) response.getMessage();
            if (routeResponse != null) {
                // The ack's broker list is copied the same way as a route reply's.
                List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
            }
        }else{
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return topicPublishInfo;
    }

    /**
     * Reuses the topic query command with the regex in the topic field and collects the returned
     * topic names in reply order. A failure status is logged and thrown. timeoutMillis is an int
     * here and widens to long for invokeSync.
     */
    public List<String> queryTopicByRegex(String addr,String clientId,String topicRegex,String zoneName,int timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, JMSClientException {
        List<String> topicResultList = new ArrayList<>();


        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicRegex);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
            log.error("queryTopicByRegex topicRegex [{}] zoneName [{}]  to manager [{}] exception {}",
                    topicRegex,zoneName,addr, "错误码statusCode :"+response.getStatusCode()+"，异常信息:"+response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNTopicQueryResponse queryResponse = (ClientMessageData.CNTopicQueryResponse) response.getMessage();
        List<ClientMessageData.CNTopicZoneDataInfo> topicInfoList = queryResponse.getTopicInfoList();
        // CollectionUtils.isNotEmpty is false for both a null and an empty list, so either case
        // gives an empty result.
        if(CollectionUtils.isNotEmpty(topicInfoList)){
            topicInfoList.forEach(o -> topicResultList.add(o.getTopicName()));
        }
        return topicResultList;
    }


    /**
     * Asks the name server for the broker serving a request/reply service, using command 13 or 9
     * from getCommandTypeOfRegisterType together with the service name, domain and client id. The
     * returned set holds at most one broker. It is empty when invokeSync returns null, when the
     * ack or its broker info is missing, or for any other command.
     */
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname, String clientId,String addr,
                                                              String domain,
                                                              ClientRegisterType registerType, final long timeoutMillis) throws JMSBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList = new HashSet<>();

        BuildMessage buildMessage = new BuildMessage();
        int commandType = getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // A null response is handled explicitly here and yields the empty set.
        if(response != null){
            if(ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()){
                // A non-success status throws JMSBrokerException before the success log line is
                // written.
                throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
            }
            // Logged for every success status before the payload is examined, so it also appears
            // when no broker ends up in the set.
            log.info("query service [{}] exist to manager [{}] success",svcname,addr);
            switch (commandType){
                case 9:
                    ClientMessageData.CNRouteRequestorAck cnRouteRequestorAck = (ClientMessageData.CNRouteRequestorAck) response.getMessage();
                    if(cnRouteRequestorAck != null){
                        ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteRequestorAck.getBrokerInfo();
                        if(ackBrokerInfo != null ){
                            BrokerInfo brokerInfo = new BrokerInfo();
                            brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                            // The IPv6 field is filled from the integer IPv4 address converted
                            // back to text by IpUtils.IntToIp, not from the ack's own ipaddr6 as
                            // getBrokerInfo does.
                            brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                            brokerInfo.setPort(ackBrokerInfo.getPort());
                            infoList.add(brokerInfo);
                        }
                    }
                    break;
                case 13:
                    ClientMessageData.CNRouteReplierAck cnRouteReplierAck = (ClientMessageData.CNRouteReplierAck) response.getMessage();
                    if(cnRouteReplierAck != null){
                        ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteReplierAck.getBrokerInfo();
                        if(ackBrokerInfo != null ){
                            BrokerInfo brokerInfo = new BrokerInfo();
                            brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                            // Same conversion as in the requestor branch, applied to the replier
                            // route ack.
                            brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                            brokerInfo.setPort(ackBrokerInfo.getPort());
                            infoList.add(brokerInfo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return infoList;
    }

    // 13: replier route query, 9: requestor route query
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType){
        // Only REQUEST_CLUSTER maps to 9; REPLY_CLUSTER and any other value fall to 13. This is
        // the reverse of the register and heartbeat methods, which send requestor codes for
        // anything but REPLY_CLUSTER. A null registerType throws NullPointerException at the
        // switch.
        switch (registerType){
            case REPLY_CLUSTER:
                return 13;
            case REQUEST_CLUSTER:
                return 9;
            default:
                return 13;
        }
    }

}
