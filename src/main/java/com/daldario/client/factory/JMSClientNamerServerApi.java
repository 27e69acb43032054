/*
 * Sends a client's synchronous requests to a name/manager server and turns the replies into
 * client-side objects. Most public methods fill a BuildMessage with a command type and fields,
 * convert it to a CommonMessage through MessageUtils, encode it to a RemotingCommand, and send it
 * with invokeSync on the remoting client held by the shared JMSClientBaseApi. Request/reply
 * registration and heartbeat calls pick numeric command types from the ClientRegisterType and use
 * bulidRequestReplyMessage; topic and zone administration uses CN_TOPIC_ZONE_REQUEST constants and
 * buildMessage. Failed status codes become JMSClientException or JMSBrokerException carrying the
 * server's status code and remark. The class keeps only a logger and the injected base API, so its
 * calls need no particular order.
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

/**
 * Stateless facade over JMSClientBaseApi: every method builds one request, waits for one reply and
 * returns, so instances can be shared as far as the base API allows.
 */
public class JMSClientNamerServerApi {
    private Logger log = LoggerFactory.getLogger(JMSClientNamerServerApi.class);
    /**
     * Source of the remoting client used by every invokeSync here, and of the connection lookup
     * used during requestor/replier registration; nothing in this class replaces it after
     * construction.
     */
    private JMSClientBaseApi jmsClientBaseApi;

    public JMSClientNamerServerApi(JMSClientBaseApi jmsClientBaseApi){
        this.jmsClientBaseApi = jmsClientBaseApi;
    }

    /**
     * 管理实例注册客户端接口
     */
    public boolean registerClientForManager(String addr, String clientId, long timeoutMillis, long identifier,String username,String password,ClientRegisterType registerType)throws RemotingException,InterruptedException {
        // Delegates completely to the base API with command type 1 and the given credentials; the
        // boolean and any exception come from registerOrUnRegisterClient.
        return this.jmsClientBaseApi.registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1,identifier,username,password,registerType);
    }

    /**
     * 管理实例反注册客户端接口
     */
    public boolean unRegisterClientForManager(String addr, String clientId, long timeoutMillis,long identifier,ClientRegisterType registerType)throws RemotingException,InterruptedException {
        // Same delegate as registration but with command type 2, and with null username and
        // password, because unregistering sends no credentials.
        return this.jmsClientBaseApi.registerOrUnRegisterClient(addr, clientId, timeoutMillis, 2,identifier,null,null,registerType);
    }

    /**
     * 管理实例注册请求方接口
     */
    public boolean registerRequestForManager(String addr, String clientId, long timeoutMillis, long identifier,ClientRegisterType registerType)throws RemotingException,InterruptedException,JMSBrokerException {
        // REPLY_CLUSTER selects command type 12 and every other register type selects 8. For
        // example, REQUEST_CLUSTER gives 8, so registerOrUnRegisterRequest expects a
        // CNRegisterRequestorAck. No service name is sent (srvName is null). A null registerType
        // throws NullPointerException at equals before anything is sent.
        return this.registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)?12:8,identifier,registerType,null);
    }

    /**
     * 管理实例反注册注册请求方接口
     */
    public boolean unregisterRequestForManager(String addr, String clientId, long timeoutMillis, long identifier,ClientRegisterType registerType)throws RemotingException,InterruptedException,JMSBrokerException {
        // Mirror of registration: REPLY_CLUSTER selects 15 and any other type selects 11, which
        // registerOrUnRegisterRequest pairs with CNUnRegisterReplierAck and
        // CNUnRegisterRequestorAck.
        return this.registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)?15:11,identifier,registerType,null);
    }

    /**
     * Builds a registration message, stamps it with this client's local address on the connection
     * to addr, sends it synchronously, and reads the ack type that matches commandType. It returns
     * true when that ack is present and false when the reply carries no message. Both a
     * non-success status and a success status with a commandType outside 8, 11, 12 and 15 end in
     * JMSBrokerException.
     */
    private boolean registerOrUnRegisterRequest(String addr,
                                                String clientId,
                                                long timeoutMillis,
                                                int commandType,
                                                long identifier,
                                                ClientRegisterType registerType,
                                                String srvName)throws InterruptedException,
                                                                RemotingTimeoutException,
                                                                RemotingSendRequestException,
                                                                RemotingConnectException,
                                                                JMSBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        //获取连接
        Channel channel = jmsClientBaseApi.getAndCreateConnection(addr);
        // With no channel, ipaddr and port stay unset and the request is still sent.
        if (channel!=null){
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            // The local host address is sent as the integer that IpUtils.IpToInt produces from its
            // dotted text, not as a string.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // Success is tested against the ordinal of BN_SUCCESS, so the wire status codes depend on
        // the declaration order of ResponseCode.
        if (ResponseCode.BN_SUCCESS.ordinal() ==response.getStatusCode()){
            // Each case casts the reply body to the ack class paired with its command type; if the
            // server answered with another class, the cast throws ClassCastException instead of
            // returning false.
            switch (commandType){
                case 8:
                    ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck = (ClientMessageData.CNRegisterRequestorAck)response.getMessage();
                    return cnRegisterRequestorAck!=null;
                case 11:
                    ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck = (ClientMessageData.CNUnRegisterRequestorAck)response.getMessage();
                    return cnUnRegisterRequestorAck!=null;
                case 12:
                    ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck = (ClientMessageData.CNRegisterReplierAck)response.getMessage();
                    return cnRegisterReplierAck!=null;
                case 15:
                    ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck = (ClientMessageData.CNUnRegisterReplierAck)response.getMessage();
                    return cnUnRegisterReplierAck!=null;
            }
        }
        // Reached on any non-success status, and also when the status is success but commandType
        // matched no case, so the exception can carry the success code.
        throw new JMSBrokerException(response.getStatusCode(),response.getRemark());
    }

    /**
     * 客户端发送请求方/应答方心跳
     *
     * 返回集群中服务提供方brokerInfo
     */
    public ServiceBrokerInfo sendRequetstHearbeatForManager(String addr, String clientId, ClientRegisterType registerType,long timeoutMillis) throws InterruptedException, RemotingException, JMSBrokerException {
        // REPLY_CLUSTER sends heartbeat command 14 and any other type sends 10. The reply is
        // converted into a ServiceBrokerInfo that holds at most one broker plus the domain and
        // service name.
        return sendRequestHearbeatToManager(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER)?14:10);
    }

    /**
     * Pass-through kept so the public heartbeat method and the message builder stay separate; it
     * adds no checks.
     */
    private ServiceBrokerInfo sendRequestHearbeatToManager (String addr, String clientId, long timeoutMillis,int commandType) throws InterruptedException,RemotingTimeoutException,RemotingSendRequestException,RemotingConnectException {
        return sendRequestReplyHearbeat(addr,clientId,timeoutMillis,commandType);
    }

    /**
     * The heartbeat message carries only the command type and client id: no local address, domain
     * or service name.
     */
    private ServiceBrokerInfo sendRequestReplyHearbeat(String addr, String clientId, long timeoutMillis,int commandType) throws InterruptedException,RemotingTimeoutException,RemotingSendRequestException,RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        //组装message
        return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
    }

    /**
     * Sends a request/reply heartbeat and copies the matching ack into a fresh ServiceBrokerInfo.
     * The status code is never checked here. A reply without a body, or a command type other than
     * 10 or 14, returns an empty ServiceBrokerInfo instead of throwing, so callers must treat an
     * empty result as "nothing learned".
     */
    private ServiceBrokerInfo getRequestReplyBrokInfo(
            String addr,
            long timeoutMillis,
            BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,null);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // This check only runs when the JVM enables assertions; otherwise a null response fails
        // later at getMessage.
        assert response != null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();
        // Branches on the command type as stored in the built CommonMessage, which is why the
        // value set in sendRequestReplyHearbeat must be 10 or 14 to match a case.
        switch (commonMessage.getCommandType()){
            case 10:
                ClientMessageData.CNHeartbeatRequestorAck routeResponse = (ClientMessageData.CNHeartbeatRequestorAck)response.getMessage();
                if (routeResponse!=null){
                    // Exactly one broker is appended from the ack's BrokerInfo, converted by
                    // getBrokerInfo; the ack's broker must not be null or the conversion throws.
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(routeResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(routeResponse.getDomain());
                    serviceBrokerInfo.setSrvName(routeResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                // A missing ack falls out of the switch to the empty ServiceBrokerInfo below.
                break;
            case 14:
                ClientMessageData.CNHeartbeatReplierAck heartbeatResponse = (ClientMessageData.CNHeartbeatReplierAck)response.getMessage();
                if (heartbeatResponse!=null){
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(heartbeatResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(heartbeatResponse.getDomain());
                    serviceBrokerInfo.setSrvName(heartbeatResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
        }
        return serviceBrokerInfo;
    }

    /**
     * Copies the IPv6 text, IPv4 integer and port from the wire BrokerInfo into the client type;
     * no other fields are carried over.
     */
    private BrokerInfo getBrokerInfo(ClientMessageData.BrokerInfo brokerInfo) {
        BrokerInfo info = new BrokerInfo();
        info.setIpaddr6(brokerInfo.getIpaddr6());
        info.setIpaddr(brokerInfo.getIpaddr());
        info.setPort(brokerInfo.getPort());
        return info;
    }

    /**
     * 客户端向名称服务器发送心跳
     */
    public TopicPublishInfo sendHearbeatForManager(String addr, String clientId,long timeoutMillis) throws InterruptedException, RemotingException, JMSBrokerException {
        // Name-server heartbeat uses command type 3, which getTopicPublishInfo unpacks as an
        // SLClientHeartbeatResponse.
        return sendHearbeat(addr,clientId,timeoutMillis, 3);
    }

    /**
     * The result object is created empty here and filled in place by getTopicPublishInfo, so a
     * reply without a body returns it unfilled.
     */
    private TopicPublishInfo sendHearbeat(String addr, String clientId,long timeoutMillis,int commandType) throws RemotingException, InterruptedException    {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
    }

    /**
     * Shared by the heartbeat (command 3) and the topic route lookup (command 4). It uses
     * MessageUtils.buildMessage rather than the request/reply builder, never checks the status
     * code, and returns the passed-in topicPublishInfo whether or not it was filled. Any other
     * command type returns it untouched.
     */
    private TopicPublishInfo getTopicPublishInfo(
            String addr,
            long timeoutMillis,
            TopicPublishInfo topicPublishInfo, BuildMessage buildMessage) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        switch (commonMessage.getCommandType()){
            case 3:
                ClientMessageData.SLClientHeartbeatResponse heartbeatResponse = (ClientMessageData.SLClientHeartbeatResponse)response.getMessage();
                if (heartbeatResponse!=null){
                    // Each wire entry becomes a client TopicBrokerInfo in the same order; a null
                    // or empty list gives an empty list, so the field is never set to null from
                    // here.
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(heartbeatResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                    // Only the heartbeat reply carries the node-changed flag; a route lookup
                    // leaves it at whatever TopicPublishInfo starts with.
                    topicPublishInfo.setIsNodeChanged(heartbeatResponse.getIsNodeChanged());
                }
                break;
            case 4:
                ClientMessageData.SLTopicRouteResponse routeResponse = (ClientMessageData.SLTopicRouteResponse)response.getMessage();
                if (routeResponse!=null){
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                }
                break;
        }
        return topicPublishInfo;
    }

    /**
     * Creates a topic in a zone. The topic type travels as its enum ordinal, so reordering
     * TopicType changes what the server receives. It returns true on success and never returns
     * false: any other status is logged and thrown as JMSClientException.
     */
    public boolean createTopic(String addr, String clientId, String topicName, TopicType topicType,String zoneName,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // Same failure pattern as the other admin calls: log the topic, zone, type and server
        // address with the status code and remark, then throw with the server's code and remark so
        // callers can branch on the code.
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("create topic [{}] zoneName [{}] TopicType [{}] to manager [{}] exception {}",topicName,zoneName,topicType,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Creates a zone; only the client id and zone name (sent as the domain) are filled. It returns
     * true or throws on a non-success status.
     */
    public boolean createZone(String addr, String clientId, String zoneName,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("create zoneName [{}]  to manager [{}] exception {}",zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Deletes a topic within a zone; the reply body is ignored, so success means only that the
     * status was success.
     */
    public boolean deleteTopic(String addr, String clientId, String topicName,String zoneName,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("delete topic [{}] zoneName [{}] to manager [{}] exception {}",topicName,zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Deletes a zone by name, with the same log-then-throw handling of a non-success status.
     */
    public boolean deleteZone(String addr, String clientId, String zoneName,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("delete zoneName [{}]  to manager [{}] exception {}",zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Lists the consumers the server reports for a topic in a zone. On success with no body the
     * result is an empty list, not null.
     */
    public List<ClientMsgInfo> getConsumerInfoForTopic(String addr, String clientId, String topicName,String zoneName, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        List<ClientMsgInfo> list = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("getConsumerInfoForTopic topicName [{}] zoneName [{}]  to manager [{}] exception {}",topicName,zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNConsumerListResponse consumerListResponse = (ClientMessageData.CNConsumerListResponse)response.getMessage();
        if (consumerListResponse!=null){
            // Replaces the empty default list with the converted entries; a null client list
            // inside the response also yields an empty list.
            list =  getClientMsgInfoList(consumerListResponse.getClientInfoList());
        }
        return list;
    }

    /**
     * The result is true when the server returns success; any non-success status, whatever its
     * cause, is thrown as JMSClientException, and the response body is not read. It sends the same
     * command constant that queryTopicByRegex uses.
     */
    public boolean queryTopicExist(String addr, String clientId, String topicName,String zoneName,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryTopicExist topicName [{}] zoneName [{}]  to manager [{}] exception {}",topicName,zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Returns the topic count for a zone; a success reply without a body yields 0, the same as an
     * empty zone.
     */
    public int queryTopicCount(String addr, String clientId,String zoneName, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryTopicCount zoneName [{}]  to manager [{}] exception {}",zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNTopicCountResponse topicCountResponse = (ClientMessageData.CNTopicCountResponse) response.getMessage();
        if (topicCountResponse!=null){
            count = topicCountResponse.getCount();
        }
        return count;
    }

    /**
     * Changes a topic's type; as in createTopic, the type is sent as its ordinal, and the argument
     * order here is zone before topic.
     */
    public boolean modifyTopicType(String addr, String clientId,String zoneName, String topicName, TopicType topicType,long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("modifyTopicType topicName [{}] zoneName [{}] topicType [{}]  to manager [{}] exception {}",topicName,zoneName,topicType,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Checks a zone through the CN_REQ_ZONE_MONITOR command; success returns true and the body is
     * ignored.
     */
    public boolean queryZoneExist(String addr, String clientId,String zoneName, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryZoneExist  zoneName [{}]  to manager [{}] exception {}",zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        return true;
    }

    /**
     * Returns the zone's update time as the int the server sends, or 0 when a success reply has no
     * body.
     */
    public int queryZoneUpdateTime(String addr, String clientId,String zoneName, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int updateTime = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryZoneUpdateTime  zoneName [{}]  to manager [{}] exception {}",zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNZoneQueryResponse zoneQueryResponse = (ClientMessageData.CNZoneQueryResponse)response.getMessage();
        if (zoneQueryResponse!=null){
            updateTime = zoneQueryResponse.getUpdateTime();
        }
        return updateTime;
    }
    /**
     * Counts zones on the server; no domain is set, and a bodiless success yields 0.
     */
    public int queryZoneCount(String addr, String clientId, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryZoneCount to manager [{}] exception {}",addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNZoneCountResponse zoneCountResponse = (ClientMessageData.CNZoneCountResponse)response.getMessage();
        if (zoneCountResponse!=null){
            count = zoneCountResponse.getCount();
        }
        return count;
    }

    /**
     * Asks for the brokers serving a topic mapping, using command 4 so getTopicPublishInfo reads
     * an SLTopicRouteResponse. When useProxy is 9 the topic or queue name is left out of the
     * request; any other value sends it. For example, useProxy 9 sends mode, put/get flag,
     * producer/consumer id, domain and the proxy flag only. The status code is not checked, so a
     * failure yields an empty TopicPublishInfo.
     */
    public TopicPublishInfo getTopicRouteInfoFromNameServer(String addr, String clientId, TopicMapping topicMapping,int useProxy, long timeoutMillis) throws JMSClientException,InterruptedException,
            RemotingTimeoutException,
            RemotingSendRequestException,
            RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        if (useProxy!= 9)buildMessage.setTopicOrQueue(topicMapping.getTopicOrQueue());
        buildMessage.setClientId(clientId);
        buildMessage.setPutGet(topicMapping.getPutGet());
        // The mapping's producer-or-consumer id is always sent in the producer id field, for both
        // put and get mappings.
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        buildMessage.setUseProxy(useProxy);
        // Must stay 4 to match the route case in getTopicPublishInfo; another value would return
        // an unfilled result.
        buildMessage.setCommandType(4);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
    }

    /**
     * Converts wire consumer entries into client ClientMsgInfo objects field by field, keeping the
     * order. A null or empty input gives a new empty list.
     */
    private List<ClientMsgInfo> getClientMsgInfoList(List<ClientMessageData.ClientMsgInfo> infoList) {
        List<ClientMsgInfo> clientMsgInfos = new ArrayList<>();
        if (infoList!=null&&!infoList.isEmpty()){
            for (ClientMessageData.ClientMsgInfo msgInfo:infoList){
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
     * Converts wire topic-broker entries, including cluster, domain, broker id, proxy flag,
     * producer id and queue name, into client TopicBrokerInfo objects in the same order. A null or
     * empty input yields an empty list.
     */
    private List<TopicBrokerInfo> getTopicBrokerInfoList(List<ClientMessageData.TopicBrokerInfo> infoList) {
        List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
        if (infoList!=null&&!infoList.isEmpty()){
            for (ClientMessageData.TopicBrokerInfo topicBrokerInfo:infoList){
                TopicBrokerInfo info = new TopicBrokerInfo();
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
     * Asks the name server to roll consumption back by time. The request is a
     * RollbackByTimeRequest built from the rollback description with the value 5, not a
     * BuildMessage. On success the brokers listed in the ack are returned. A success without a
     * body returns an empty TopicPublishInfo, and any other status throws JMSClientException
     * without logging.
     */
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(String addr, ConsumerRollBack rollBack,long timeoutMillis) throws JMSClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        RollbackByTimeRequest commonMessage = MessageUtils.buildRollBackMessage(rollBack, 5);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() !=response.getStatusCode()){
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }else {
            ClientMessageData.CNConsumeRollbackByTimeAck routeResponse = (ClientMessageData.CNConsumeRollbackByTimeAck) response.getMessage();
            if (routeResponse!=null){
                List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
            }
        }
        return topicPublishInfo;
    }

    /**
     * Sends the pattern in the topic field with the same command as queryTopicExist, then reads
     * the reply as a CNTopicQueryResponse and collects only the topic names, in server order. The
     * int timeout is widened to long for invokeSync.
     */
    public List<String> queryTopicByRegex(String addr, String clientId, String topicRegex,String zoneName, int timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, JMSClientException {
        List<String> topicResultList = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicRegex);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            // A failed status is logged with the pattern and zone before the exception, as in the
            // other admin calls.
            log.error("queryTopicByRegex topicRegex [{}] zoneName [{}]  to manager [{}] exception {}",topicRegex,zoneName,addr,"错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNTopicQueryResponse queryResponse = (ClientMessageData.CNTopicQueryResponse)response.getMessage();
        List<ClientMessageData.CNTopicZoneDataInfo> topicInfoList = queryResponse.getTopicInfoList();
        // CollectionUtils.isNotEmpty is false for both a null and an empty list, so either case
        // returns an empty name list.
        if (CollectionUtils.isNotEmpty(topicInfoList)){
            topicInfoList.forEach(o->topicResultList.add(o.getTopicName()));
        }
        return topicResultList;
    }

    /**
     * Looks up the broker serving a named service for a requestor or replier cluster. Note the
     * argument order: service name first and server address third. A null response or a missing
     * ack or broker returns an empty set, a non-success status throws JMSBrokerException, and
     * otherwise the set holds the one broker from the ack.
     */
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname, String clientId, String addr, String domain, ClientRegisterType registerType,long timeoutMillis) throws JMSBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList = new HashSet<>();
        BuildMessage buildMessage = new BuildMessage();
        // The command type decides both the request sent and which ack class is read below; see
        // getCommandTypeOfRegisterType for the mapping.
        int commandType = getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        if (response!=null){
            if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
                throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
            }else {
                // Logged as soon as the status is success, before the body is checked, so the log
                // line can appear even when the returned set is empty.
                log.info("query service [{}] exist to manager [{}] success",svcname,addr);
                switch (commandType){
                    case 9:
                        ClientMessageData.CNRouteRequestorAck cnRouteRequestorAck = (ClientMessageData.CNRouteRequestorAck)response.getMessage();
                        if (cnRouteRequestorAck!=null){
                            ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteRequestorAck.getBrokerInfo();
                            if (ackBrokerInfo!=null){
                                BrokerInfo brokerInfo = new BrokerInfo();
                                brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                                // The IPv6 field is filled by turning the IPv4 integer back into
                                // text with IpUtils.IntToIp; the ack's own IPv6 field is not read
                                // here, unlike in getBrokerInfo.
                                brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                                brokerInfo.setPort(ackBrokerInfo.getPort());
                                infoList.add(brokerInfo);
                            }
                        }
                        break;
                    // The replier branch repeats the requestor conversion on a CNRouteReplierAck;
                    // both must keep the same field mapping.
                    case 13:
                        ClientMessageData.CNRouteReplierAck cnRouteReplierAck = (ClientMessageData.CNRouteReplierAck)response.getMessage();
                        if (cnRouteReplierAck!=null){
                            ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteReplierAck.getBrokerInfo();
                            if (ackBrokerInfo!=null){
                                BrokerInfo brokerInfo = new BrokerInfo();
                                brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                                brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                                brokerInfo.setPort(ackBrokerInfo.getPort());
                                infoList.add(brokerInfo);
                            }
                        }
                        break;
                }
            }
        }
        return infoList;
    }

    /**
     * Maps a register type to the route command: REQUEST_CLUSTER gives 9, while REPLY_CLUSTER and
     * every other value give 13. A null registerType throws NullPointerException when the enum
     * switch runs.
     */
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType){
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
