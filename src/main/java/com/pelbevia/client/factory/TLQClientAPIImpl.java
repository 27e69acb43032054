package com.pelbevia.client.factory;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.RegisterResult;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BatchMessageRequest;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SendMessageRequest;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.InvokeCallback;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.MessageHeader;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingCommandException;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.udp.UdpRemotingClient;
import com.pelbevia.client.request.common.BrokerInfo;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.common.ServiceBrokerInfo;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.utils.Validators;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances are not bound to a single server: every public call takes the target address, so the
 * same object talks to name servers and brokers alike through the one transport it owns.
 */
public class TLQClientAPIImpl {

	private static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);
	//远程连接调用组件
	private final RemotingClient remotingClient;

	/**
	 * Holds the config given at construction; its protocol type is what decides between the UDP
	 * and Netty transports.
	 */
	private ClientConfig clientConfig;
	
	/**
	 * Counts consumer acks sent through submitConsumerAck so that only one in every hundred is
	 * logged; it is a plain long incremented once per ack.
	 */
	protected long consumerAckControlTimes = 0;

	/**
	 * The protocol type is copied from the client config into the Netty config before the
	 * transport is built, so the transport and this class agree on it; UDP yields a
	 * UdpRemotingClient and any other value a NettyRemotingClient.
	 */
	public TLQClientAPIImpl(final NettyClientConfig nettyClientConfig,ClientConfig clientConfig) {

		this.clientConfig = clientConfig;
		nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
		if (nettyClientConfig.getProtocolType() == ProtocolType.UDP) {
			remotingClient = new UdpRemotingClient(nettyClientConfig);	
		} else {
			remotingClient = new NettyRemotingClient(nettyClientConfig);
		}
	}


	public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
		remotingClient.registerProcessor(requestCode, processor);
	}


	public RemotingClient getRemotingClient() {
		return remotingClient;
	}


	/**
	 * Starts the transport created in the constructor; shutdown below stops the same object, and
	 * both simply delegate lifecycle to it.
	 */
	public void start() {
		this.remotingClient.start();

	}

	public void shutdown() {
		this.remotingClient.shutdown();
	}


	/**
	 * Returns the transport's channel for the address, opening a connection if the transport has
	 * none; the register methods call it only to read the local socket address they report to the
	 * server.
	 */
	public Channel getAndCreateConnection(String addr) throws InterruptedException, RemotingConnectException {
		return remotingClient.getAndCreateConnection(addr);
	}
	
	
	/**
	 * The manager and working register and unregister variants all delegate to
	 * registerOrUnRegisterClient and differ only in the command code they pass: 1 and 2 for the
	 * manager variants, 1001 and 1002 for the working ones, where the working variants send a null
	 * register type.
	 */
	public RegisterResult registerClientForManager(final String addr, final String clientId, final long timeoutMillis,
								   final long identifier, final String username,final String password,ClientRegisterType registerType) throws RemotingException,
			InterruptedException, TLQBrokerException {
		return registerOrUnRegisterClient(addr,clientId,timeoutMillis, 1,  identifier, username, password,registerType);
	}
	
	public RegisterResult unRegisterClientForManager(final String addr, final String clientId, final long timeoutMillis,
										 final long identifier, final String username,final String password,ClientRegisterType registerType) throws RemotingException,
			InterruptedException, TLQBrokerException {
		return registerOrUnRegisterClient(addr,clientId,timeoutMillis, 2,  identifier, username, password,registerType);
	}
	
	public RegisterResult registerClientForWorking(final String addr, final String clientId, final long timeoutMillis,
			final long identifier, final String username,final String password) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		return registerOrUnRegisterClient(addr,clientId,timeoutMillis,1001, identifier,username,password,null);
	}
	
	public RegisterResult unRegisterClientForWorking(final String addr, final String clientId, final long timeoutMillis,
			final long identifier, final String username,final String password) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		return registerOrUnRegisterClient(addr,clientId,timeoutMillis,1002, identifier,username,password,null);
	}

	/**
	 * Builds the consumer registration with MessageUtils, encodes it and waits synchronously for
	 * the reply. True is returned only when the status is success and the ack carries a client id;
	 * a success reply with no ack or no id gives false, and any other status throws
	 * TLQBrokerException with the broker's code and remark.
	 */
	public boolean registerConsumer(final String addr, final String clientId, final String groupName,
			final String topicOrQueue, final String consumerId, final String domain, final long timeoutMillis,
			final long identifier, final ModeType type, final SubscribeType subscribeType) throws RemotingException, TLQBrokerException,
			InterruptedException 
	{
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topicOrQueue,
													consumerId,domain,type,subscribeType,1005,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        
        // Status codes are compared against enum ordinals, so the declaration order of
        // ResponseCode constants has to match the numeric codes the server sends; reordering the
        // enum changes what counts as success here and everywhere else in this class.
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
        	log.info("consumer [{}] register to brokder [{}] success",consumerId,addr);
			ClientMessageData.CBRegisterConsumerAck ack = (ClientMessageData.CBRegisterConsumerAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}
	
	/**
	 * Same request, wait and reply check as registerConsumer, but the message carries a service
	 * name and the reply is read as the replier registration ack; success is again judged by a
	 * non-null client id in the ack.
	 */
	public boolean registerServer(final String addr, final String clientId, final String consumerId,
			final String svcname, final long timeoutMillis, final long identifier) throws RemotingException,
			InterruptedException, TLQBrokerException {
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId,consumerId, svcname,
				1017,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
        	log.info("TLQServer [{}] register to brokder [{}] success",consumerId,addr);
			ClientMessageData.CBRegisterReplierAck ack = (ClientMessageData.CBRegisterReplierAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}
	

	/**
	 * Reuses the consumer registration builder with a null subscribe type and its own command
	 * code, so unregistering must be given the same client, group, topic, consumer and domain
	 * identifiers that were used to register.
	 */
	public boolean unRegisterConsumer(final String addr, final String clientId, final String groupName,
			final String topic, final String consumerId, final String domain, final long timeoutMillis,
			final long identifier,final ModeType type) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topic,
				consumerId,domain,type,null,1006,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
        	log.info("consumer [{}] unregister to brokder [{}] success",consumerId,addr);
			ClientMessageData.CBUnRegisterConsumerAck ack = (ClientMessageData.CBUnRegisterConsumerAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;	
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}

	/**
	 * Registers a producer for one topic or queue in a domain under the given mode type; the reply
	 * is read as the producer registration ack and handled like the other register calls, true
	 * only when an id comes back.
	 */
	public boolean registerProducer(final String addr, final String clientId, String domain,ModeType modeType, final String topicOrQueue, final String producerId,
			final long identifier, final long timeoutMillis) throws RemotingException, InterruptedException,
			TLQBrokerException
	{
		CommonMessage commonMessage = MessageUtils.registerProducer(clientId, domain,modeType, topicOrQueue,
				producerId, 1003, identifier);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
			log.info("producer [{}] register to brokder [{}] success", producerId, addr);
			ClientMessageData.CBRegisterProducerAck ack = (ClientMessageData.CBRegisterProducerAck) response.getMessage();
			return ack != null && ack.getClientID() != null;
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * Sends the server unregistration with a null service name, so only the client id and consumer
	 * id identify what is being removed; the reply is checked like the other register calls.
	 */
	public boolean unRegisterServer(final String addr, final String clientId,
			final String consumerId, final long timeoutMillis,final long identifier) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId,consumerId,null,
				1018,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
			ClientMessageData.CBUnRegisterReplierAck ack = (ClientMessageData.CBUnRegisterReplierAck)response.getMessage();
        	log.info("TLQServer [{}] unregister to brokder [{}] success",consumerId,addr);
        	return ack != null && ack.getClientID() != null;	
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}

	/**
	 * Unregisters a producer by client id and producer id alone; no topic or domain is sent, and a
	 * non-success status throws TLQBrokerException rather than returning false.
	 */
	public boolean unRegisterProducer(final String addr, final String clientId, final String producerId,
			final long identifier, final long timeoutMillis) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		CommonMessage commonMessage = MessageUtils.unRegisterProducer(clientId,producerId,
				1004,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
        	log.info("producer [{}] unregister to brokder [{}] success",producerId,addr);
			ClientMessageData.CBUnRegisterProducerAck ack = (ClientMessageData.CBUnRegisterProducerAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}
	//向broker注册请求端
	public boolean registerClienter(final String addr, final String clientId,final String producerId,
			  final long identifier, final long timeoutMillis) throws RemotingException,
			InterruptedException, TLQBrokerException
	{
		// The same requestor builder serves both this registration and unRegisterClient; only the
		// command code differs, 1015 here and 1016 there, and the reply is read as the requestor
		// registration ack.
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId,producerId,
				1015,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
        	log.info("client [{}] register to brokder [{}] success",producerId,addr);
			ClientMessageData.CBRegisterRequestorAck ack = (ClientMessageData.CBRegisterRequestorAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}


	/**
	 * Shared body of the four client register and unregister variants. The connection is obtained
	 * before the message is built so that the local IP, packed into an int by IpUtils, and the
	 * local port can be written into it; if no channel comes back those two fields are left unset.
	 * A success reply's Client payload sets the flag when it carries a client id and supplies the
	 * balance mode parsed from its load-balance field.
	 */
	private RegisterResult registerOrUnRegisterClient(final String addr, final String clientId, final long timeoutMillis, int commandType,
													  final long identifier, final String username, final String password, ClientRegisterType registerType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setClientId(clientId);
		buildMessage.setCommandType(commandType);
		buildMessage.setIdentifier(identifier);
		buildMessage.setRegisterType(registerType);
		buildMessage.setUsername(username);
		buildMessage.setPassword(password);
		Channel channel = this.getAndCreateConnection(addr);
        if (channel != null) {
            InetSocketAddress insocket = (InetSocketAddress)channel.localAddress();//通道已建立，直接读取连接诶的信息
			buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
			buildMessage.setPort(insocket.getPort());
        }

		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {

			ClientMessageData.Client client = (ClientMessageData.Client)response.getMessage();
			RegisterResult registerResult = new RegisterResult();
			registerResult.setFlag(client != null && client.getClientId() != null);
			registerResult.setBalanceMode(BalanceMode.parseMode(client.getClientlbenable()));
			return registerResult;
		} else {
			throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
		}
	}


	/**
	 * Counterpart of registerClienter with command 1016; the reply is read as the requestor
	 * unregistration ack and any non-success status throws TLQBrokerException.
	 */
	public boolean unRegisterClient(final String addr, final String clientId, final String producerId,
			final long identifier,final long timeoutMillis) throws RemotingException,
			InterruptedException, TLQBrokerException 
	{
		CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId,producerId,
				1016,identifier);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
        	log.info("TLQClient [{}] unregister to brokder [{}] success",producerId,addr);
			ClientMessageData.CBUnRegisterRequestorAck ack = (ClientMessageData.CBUnRegisterRequestorAck)response.getMessage();
        	return ack != null && ack.getClientID() != null;	
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}

	
	/**
	 * Heartbeat to a manager with command 3; the returned TopicPublishInfo is filled by
	 * getTopicPublishInfo with the broker list and the node-changed flag from the ack, or stays
	 * empty when no ack body comes back.
	 */
	public TopicPublishInfo sendHearbeatForManager(final String addr,final String clientId, final long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException {
		return sendHearbeat(addr, clientId, timeoutMillis, 3);
	}

	/**
	 * REPLY_CLUSTER registrations heartbeat with command 14 and every other register type with
	 * command 10, which are exactly the two cases that getRequestReplyBrokInfo knows how to read.
	 */
	public ServiceBrokerInfo sendRequetstHearbeatForManager(final String addr, final String clientId, ClientRegisterType registerType,final long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException {
		return sendRequestHearbeatToManager(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)? 14:10);
	}


	private ServiceBrokerInfo sendRequestHearbeatToManager(final String addr, final String clientId, final long timeoutMillis,int commandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		return sendRequestReplyHearbeat(addr, clientId, timeoutMillis, commandType);
	}

	/**
	 * The heartbeat message carries only the command type and the client id; everything else in
	 * the BuildMessage keeps its defaults.
	 */
	private ServiceBrokerInfo sendRequestReplyHearbeat(final String addr, final String clientId, final long timeoutMillis, int commandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(commandType);
		buildMessage.setClientId(clientId);
		return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
	}

	/**
	 * Unlike the register calls, the reply's status code is not inspected here: the result is
	 * filled only when the ack body for the sent command type is present, so a rejected or
	 * body-less reply yields a ServiceBrokerInfo with an empty broker list rather than an
	 * exception.
	 */
	private ServiceBrokerInfo getRequestReplyBrokInfo(final String addr, final long timeoutMillis, BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

		CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, null);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();

		// 10: 请求端心跳, 14: 服务端心跳
		switch (commonMessage.getCommandType()) {
			// Each case returns as soon as it has copied the single broker, the domain and the
			// service name out of the ack; arrow cases do not fall through, so a null ack drops to
			// the final return of the still-empty object.
			case 10 -> {

				ClientMessageData.CNHeartbeatRequestorAck routeResponse = (ClientMessageData.CNHeartbeatRequestorAck) response.getMessage();
				if (routeResponse != null) {
					serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(routeResponse.getBrokerInfo()));
					serviceBrokerInfo.setDomain(routeResponse.getDomain());
					serviceBrokerInfo.setSrvName(routeResponse.getServiceName());
					return serviceBrokerInfo;
				}
			}
			case 14 -> {

				ClientMessageData.CNHeartbeatReplierAck heartbeatResponse = (ClientMessageData.CNHeartbeatReplierAck) response.getMessage();
				if (heartbeatResponse != null) {
					serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(heartbeatResponse.getBrokerInfo()));
					serviceBrokerInfo.setDomain(heartbeatResponse.getDomain());
					serviceBrokerInfo.setSrvName(heartbeatResponse.getServiceName());
					return serviceBrokerInfo;

				}
			}
			default -> {
			}
		}
		return serviceBrokerInfo;
	}

	/**
	 * Copies the IPv4 integer, the IPv6 string and the port field by field from the wire type into
	 * the client-side BrokerInfo; no conversion between the two address forms happens here.
	 */
	private BrokerInfo getBrokerInfo(ClientMessageData.BrokerInfo brokerInfo) {
		BrokerInfo info = new BrokerInfo();
		info.setIpaddr6(brokerInfo.getIpaddr6());
		info.setIpaddr(brokerInfo.getIpaddr());
		info.setPort(brokerInfo.getPort());
		return info;
	}


	/**
	 * Heartbeat to a working broker with command 1009; unlike the manager heartbeat it checks the
	 * status, throwing TLQBrokerException on failure, and otherwise only reports whether the ack
	 * echoed a client id.
	 */
	public boolean sendHearbeatForWorking(final String addr,final String clientId, final long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException 
	{
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(1009);
		buildMessage.setClientId(clientId);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
   	 	RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
   	 	assert response != null;
        if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
			ClientMessageData.TLQClientBrokerHeartbeatResponse brokerHeartbeatResponse = (ClientMessageData.TLQClientBrokerHeartbeatResponse)response.getMessage();
        	return brokerHeartbeatResponse != null && brokerHeartbeatResponse.getClientId() != null;	
        } else {
        	throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
        }                
	}


	/**
	 * Creates the empty result that getTopicPublishInfo fills in place and returns, so the caller
	 * always receives an object, never null.
	 */
	private TopicPublishInfo sendHearbeat(final String addr, final String clientId, final long timeoutMillis,int commandType) throws RemotingException, InterruptedException {
		TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(commandType);
		buildMessage.setClientId(clientId);
		return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
	}

	/**
	 * Shared by the heartbeat (command 3) and the route query (command 4), and it switches on the
	 * command type carried by the built message. The status code is not inspected; a missing ack
	 * body or any other command type leaves the passed TopicPublishInfo as it was, without broker
	 * infos.
	 */
	private TopicPublishInfo getTopicPublishInfo(String addr, long timeoutMillis, TopicPublishInfo topicPublishInfo, BuildMessage buildMessage) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		switch (commonMessage.getCommandType()) {
			case 3 -> {
				// 心跳 ack 处理
				ClientMessageData.TLQClientHeartbeatResponse heartbeatResponse = (ClientMessageData.TLQClientHeartbeatResponse) response.getMessage();
				// Only the heartbeat ack carries the node-changed flag, so a route query result
				// never has it set by this method.
				if(heartbeatResponse != null) {
					List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(heartbeatResponse.getMsgInfoList());
					topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
					topicPublishInfo.setIsNodeChanged(heartbeatResponse.getIsNodeChanged());
				}

			}
			case 4 -> {
				// 路由查询 ack 处理
				ClientMessageData.TLQTopicRouteResponse routeResponse = (ClientMessageData.TLQTopicRouteResponse) response.getMessage();
				if(routeResponse != null) {
					List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
					topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
				}
			}
			default -> {
			}
		}

		return topicPublishInfo;
	}

	/**
	 * Topic and zone administration calls all follow one shape: fill a BuildMessage with a command
	 * in the 6001 to 6011 range, send it synchronously, log the remark that
	 * ResponseCode.getStateCodeForRemark gives for the status, and turn any non-success status
	 * into TLQClientException. The topic type is sent as its enum ordinal, so reordering TopicType
	 * changes what the name server receives.
	 */
	public boolean createTopic(final String addr, final String clientId, final String topicName, final TopicType topicType,
							   final String domainName, final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6001);
		buildMessage.setClientId(clientId);
		buildMessage.setTopicOrQueue(topicName);
		buildMessage.setDomain(domainName);
		buildMessage.setTopicType(topicType.ordinal());
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("Create topic [{}] in domain [{}]----> NameServer[{}] [{}]",topicName,domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("create topic [{}] domainName [{}] TopicType [{}] to manager [{}] exception {}",topicName,domainName,topicType,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		// True is the only possible return value; every failure, including a rejected creation,
		// reaches the caller as an exception.
		return true;
	}

	/**
	 * The zone is identified only by the domain field of the message; no topic is set, and a
	 * non-success status throws after the error is logged.
	 */
	public boolean createZone(final String addr, final String clientId, final String domainName, final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6003);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("CreateDomain:[{}],---->NameServer:[{}],[{}]",domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("create domainName [{}]  to manager [{}] exception {}", domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}

	/**
	 * Deletes a topic within a domain with command 6002; like createTopic it logs the status
	 * remark first and then either returns true or throws TLQClientException.
	 */
	public boolean deleteTopic(final String addr, final String clientId, final String topicName, final String domainName, final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6002);
		buildMessage.setClientId(clientId);
		buildMessage.setTopicOrQueue(topicName);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("Delete topic [{}] in domain [{}]----> NameServe[{}] [{}]",topicName,domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("delete topic [{}] domainName [{}] to manager [{}] exception {}",topicName,domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}

	/**
	 * Deletes the zone named in the domain field with command 6004, using the same log, check and
	 * throw sequence as createZone.
	 */
	public boolean deleteZone(final String addr, final String clientId, final String domainName, final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6004);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("DeleteDomain:[{}],---->NameServer:[{}],[{}]",domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("delete domainName [{}]  to manager [{}] exception {}", domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}

	/**
	 * Asks for the consumers of a topic with command 6011. The status is checked before the body
	 * is read; a success reply without a consumer list body returns an empty list, never null, and
	 * each entry is converted by getClientMsgInfoList.
	 */
	public List<ClientMsgInfo> getConsumerInfoForTopic(final String addr, final String clientId, final String topicName,
													   final String domainName, final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		List<ClientMsgInfo> list = new ArrayList<>();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6011);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		buildMessage.setTopicOrQueue(topicName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("getConsumerInfoForTopic topicName [{}] domainName [{}]  to manager [{}] exception {}",topicName,domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}

		ClientMessageData.CNConsumerListResponse consumerListResponse = (ClientMessageData.CNConsumerListResponse) response.getMessage();
		if(consumerListResponse != null) {
			list = getClientMsgInfoList(consumerListResponse.getClientInfoList());
		}
		return list;
	}

	/**
	 * A null or empty wire list yields a new empty list; otherwise each wire entry becomes one
	 * ClientMsgInfo in the same order, with client id, consumer id, both address forms, state,
	 * port and last connection time copied across.
	 */
	private List<ClientMsgInfo>  getClientMsgInfoList(List<ClientMessageData.ClientMsgInfo> infoList) {
		List<ClientMsgInfo> clientMsgInfos = new ArrayList<>();
		if(infoList != null && !infoList.isEmpty()) {
			for(ClientMessageData.ClientMsgInfo msgInfo : infoList) {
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
	 * Existence is reported only through the status: success returns true and any other status
	 * throws TLQClientException, so this method never returns false and callers must treat the
	 * exception as the negative answer.
	 */
	public boolean queryTopicExist(final String addr, final String clientId, final String topicName, final String domainName,
							   final long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6005);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		buildMessage.setTopicOrQueue(topicName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("queryTopicExist topicName [{}] domainName [{}]  to manager [{}] exception {}",topicName,domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}


	/**
	 * Count starts at 0 and is replaced only when the success reply has a body, so 0 can mean
	 * either that the domain has no topics or that no payload came back.
	 */
	public int queryTopicCount(final String addr, final String clientId, final String domainName,
							   final long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException {
		int count = 0;
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6006);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("queryTopicCount domainName [{}]  to manager [{}] exception {}", domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}

		ClientMessageData.CNTopicCountResponse topicCountResponse = (ClientMessageData.CNTopicCountResponse) response.getMessage();
		if(topicCountResponse != null) {
			count = topicCountResponse.getCount();
		}
		return count;
	}

	/**
	 * Changes the type of an existing topic with command 6007; as in createTopic, the new type
	 * travels as its TopicType ordinal, and the status remark is logged before the status is
	 * checked.
	 */
	public boolean modifyTopicType(final String addr, final String clientId, final String domainName, final String topicName,
							   final TopicType topicType,final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6007);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		buildMessage.setTopicOrQueue(topicName);
		buildMessage.setTopicType(topicType.ordinal());
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("Modify Topic[{}] Type [{}] ----> NameServer[{}] [{}]",topicName,topicType,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("modifyTopicType topicName [{}] domainName [{}] topicType [{}]  to manager [{}] exception {}",topicName,domainName,topicType,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}

	/**
	 * Like queryTopicExist, a success status returns true and any other throws, so a missing zone
	 * is reported as a TLQClientException rather than as false.
	 */
	public boolean queryZoneExist(final String addr, final String clientId, final String domainName,
							  final long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6008);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("Query Domain[{}] Exist ----> NameServer[{}] [{}]", domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("queryZoneExist  domainName [{}]  to manager [{}] exception {}",domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		return true;
	}

	/**
	 * Reads the zone's update time from the CNZoneQueryResponse body; it stays 0 when a success
	 * reply carries no body, and a non-success status throws before the body is looked at.
	 */
	public int queryZoneUpdateTime(final String addr, final String clientId, final String domainName,
						   final long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException {
		int updateTime = 0;
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6009);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domainName);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("Query Domain[{}] Update Time ----> NameServer[{}] [{}]", domainName,addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));

		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("queryZoneUpdateTime  domainName [{}]  to manager [{}] exception {}",domainName,addr, "错误码statusCode :"+
					response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		ClientMessageData.CNZoneQueryResponse zoneQueryResponse = (ClientMessageData.CNZoneQueryResponse) response.getMessage();
		if(zoneQueryResponse != null) {
			updateTime = zoneQueryResponse.getUpdateTime();
		}
		return updateTime;
	}

	/**
	 * Counts zones with command 6010; only the client id is sent, and as with queryTopicCount the
	 * result stays 0 when the success reply carries no body.
	 */
	public int queryZoneCount(final String addr, final String clientId,final long timeoutMillis)
			throws RemotingException, InterruptedException, TLQClientException {
		int count = 0;
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6010);
		buildMessage.setClientId(clientId);
		CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

		assert response != null;
		log.info("Query Domain Count ----> NameServer[{}] [{}]", addr,
				ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
		if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
			log.error("queryZoneCount to manager [{}] exception {}", addr,
					"错误码statusCode :"+
							response.getStatusCode()+"，异常信息:"+response.getRemark());
			throw new TLQClientException(response.getStatusCode(), response.getRemark());
		}
		ClientMessageData.CNZoneCountResponse zoneCountResponse = (ClientMessageData.CNZoneCountResponse) response.getMessage();
		if(zoneCountResponse != null) {
			count = zoneCountResponse.getCount();
		}
		return count;
	}

	/**
	 * Validates before building anything: a blank address or a null ack throws TLQBrokerException
	 * with code 100. The ack is then sent oneway with command 1010, so no broker reply or status
	 * is checked and only errors raised by the send itself reach the caller.
	 */
	public void submitConsumerAck(final String addr, ConsumerAck consumerAck, final long timeoutMillis) throws RemotingException, TLQBrokerException, InterruptedException {
		if(Validators.isEmpty(addr)) {
			throw new TLQBrokerException(100,"工作节点地址不能为空!");
		}
		if(consumerAck == null) {
			throw new TLQBrokerException(100,"commit ack is null");
		}
		ConsumerAckRequest commonMessage = MessageUtils.bulidConsumerMessageAck(consumerAck,1010);
   	 	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
   	 	
   	 	remotingClient.invokeOneway(addr, request, timeoutMillis);
   	 	// 每 100 次 ack 记录一次日志
   	 	if(consumerAckControlTimes ++ % 100 ==0) {
			// The counter is tested before it is incremented, so the first ack (count 0) is
			// logged, then the 101st (count 100), the 201st and so on.
			log.info("队列/主题/文件:{} addr:{} 拉取消息回复ack请求:{}",consumerAck.getTopicOrQueue(),addr,consumerAck);
   	 	}
	}

	/**
	 * Copies the mode, topic or queue, put/get flag, producer or consumer id and domain from the
	 * mapping, plus the proxy flag, into a command 4 route query; the reply goes through the
	 * shared getTopicPublishInfo path, which for this command fills only the broker list.
	 */
	public TopicPublishInfo getTopicRouteInfoFromNameServer(final String addr, final String clientId, final TopicMapping topicMapping ,int useProxy,final long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setModeType(topicMapping.getModeType());
		buildMessage.setTopicOrQueue(topicMapping.getTopicOrQueue());
		buildMessage.setClientId(clientId);
		buildMessage.setPutGet(topicMapping.getPutGet());
		buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
		buildMessage.setDomain(topicMapping.getDomain());
		buildMessage.setUseProxy(useProxy);
		buildMessage.setCommandType(4);
		return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
	}
	
	
	/**
	 * Copies every field of each wire TopicBrokerInfo, including cluster, broker id, proxy flag,
	 * producer id and queue name, into a client-side TopicBrokerInfo; null or empty input gives an
	 * empty list, never null.
	 */
	private List<TopicBrokerInfo> getTopicBrokerInfoList(List<ClientMessageData.TopicBrokerInfo> infoList) {
		List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
		if(infoList != null && !infoList.isEmpty()) {
			for(ClientMessageData.TopicBrokerInfo topicBrokerInfo : infoList) {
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

	public void closeAddr(String addr) {
		remotingClient.closeChannel(addr);
	}
	/**
	 * pull消息回滚指定时间
	 */
	public TopicPublishInfo consumeRollbackByTimeToNameSrv(final String addr, ConsumerRollBack rollBack, final long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		// Builds a rollback-by-time request with command 5 and waits for the reply. On success the
		// reply's broker list fills the result, and a success reply without body gives an empty
		// TopicPublishInfo; any other status throws TLQClientException.
		TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
		RollbackByTimeRequest commonMessage = MessageUtils.bulidRollBackMessage(rollBack,5);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert  response != null;
		if(ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
			ClientMessageData.CNConsumeRollbackByTimeAck routeResponse = (ClientMessageData.CNConsumeRollbackByTimeAck)response.getMessage();
			if(routeResponse != null) {
				List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
				topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
			}
		} else {
			throw new TLQClientException(response.getStatusCode(),response.getRemark());
		}
		return topicPublishInfo;
	}
	
	/**
	 * Convenience overload with no callback, no retries, no broker id and no publish info. It
	 * suits ONEWAY and SYNC; with ASYNC over TCP it returns null and, having no callback, delivers
	 * the outcome nowhere.
	 */
	public SendResult sendMessage(final String addr, final TopicBrokerInfo brokerInfo,final Message msg,
								  final long timeoutMillis,
								  final TLQClientInstance instance,
								  CommunicationMode communicationMode,TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException {
		return this.sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance,0,null,null,producer);
	}



	/**
	 * Returns a reply to a requestor oneway with command 1519; the requestor id and reply body
	 * length are logged before the send, and no acknowledgement from the broker is awaited or
	 * checked.
	 */
	public void sendRequestRespnse(final String addr, final RequestorResp resp,
								   final long timeoutMillis) throws InterruptedException,
			RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException {

		log.info("RequestId:[{}],RequestMessageBodyLength:[{}],Broker:[{}]<-----",
				resp.getRequestorID(), resp.getBody().length,addr);

		Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
		commonMessage.setCommandType(1519);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		remotingClient.invokeOneway(addr, request, timeoutMillis);
	}

	/**
	 * Convenience overload with no callback and no retries, forwarding to the full
	 * sendRequestMessage below.
	 */
	public SendRequestResult sendRequestMessage(final String addr, TopicBrokerInfo brokerInfo,
												final RequestMessage msg,
												final long timeoutMillis,
												final TLQClientInstance instance,
												CommunicationMode communicationMode,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
		return this.sendRequestMessage(addr,brokerInfo,msg, timeoutMillis, communicationMode, null, instance, 0,producer);
	}
	/**
	 * Encodes the request with command 1019, tagged with the client id and the producer's id, then
	 * dispatches by mode. ONEWAY returns SEND_OK carrying the request's own body because no reply
	 * is awaited; ASYNC returns null and reports through the callback; SYNC waits for the
	 * replier's answer and returns its body.
	 */
	public SendRequestResult sendRequestMessage(final String addr, TopicBrokerInfo brokerInfo,
												final RequestMessage msg,
												final long timeoutMillis,
												CommunicationMode communicationMode,
												final RequestCallback sendCallback,
												final TLQClientInstance instance,
												final int retryTimesWhenSendFailed,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
		long beginStartTime = System.currentTimeMillis();
		String producerId = producer.getProducerId();
		Request commonMessage = MessageUtils.getRequestMessage(msg,instance.getClientId(),producerId);
		commonMessage.setCommandType(1019);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		switch (communicationMode) {
			case ONEWAY:
				remotingClient.invokeOneway(addr, request, timeoutMillis);
				SendRequestResult  sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
				return sendResult;

			case ASYNC:
				AtomicInteger times = new AtomicInteger();
				long costTimeAsync = System.currentTimeMillis() - beginStartTime;

				// The time spent building and encoding is charged against the caller's timeout:
				// with 3000 ms allowed and 40 ms already spent, the send gets 2960 ms, and if
				// encoding alone took longer than the timeout the call fails with
				// RemotingTooMuchRequestException before anything is sent.
				if (timeoutMillis < costTimeAsync) {
					throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
				}
				this.sendRequestMessageAsync(addr, brokerInfo,msg, timeoutMillis
						- costTimeAsync, request, sendCallback,retryTimesWhenSendFailed, times, instance,producer);

				// In ASYNC mode the outcome reaches the caller only through sendCallback, after
				// any retries.
				return null;
			case SYNC:

				long costTimeSync = System.currentTimeMillis() - beginStartTime;
				if (timeoutMillis < costTimeSync) {
					throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
				}
				return this.sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
			default:
				// An unknown mode trips the assertion when assertions are enabled; otherwise it
				// breaks out of the switch and the method returns null.
				assert false;
				break;

		}
		return null;
	}

	/**
	 * Registers a completion callback with the transport, which runs either with a response or
	 * after a send failure or timeout. A parsed result goes to sendCallback.onSuccess, with
	 * anything the callback throws discarded; every failure goes to onRequestExceptionImpl with
	 * the same encoded request and the shared attempt counter.
	 */
	private void sendRequestMessageAsync(final String addr,final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis,
										 final RemotingCommand request, final RequestCallback sendCallback,final int retryTimesWhenSendFailed, final AtomicInteger times,TLQClientInstance instance,RequestProducer producer
	)	throws InterruptedException, RemotingException
	{
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
			@Override
			public void operationComplete(ResponseFuture responseFuture) {
				long beginStartTime = System.currentTimeMillis();
				RemotingCommand response = responseFuture.getResponseCommand();
				// With no callback there is nobody to notify, so a received response is dropped
				// without being parsed.
				if (null == sendCallback && response != null) {

					return;
				}
				// cost measures only the time since this callback began, so the timeout handed to
				// a retry is nearly the whole budget this attempt was given.
				long cost = System.currentTimeMillis() - beginStartTime;
				if (response != null) {
					try {
						SendRequestResult sendResult = processSendRequestResponse(msg, response);
						assert sendResult != null;

						log.info("RequestId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]", msg.getRequestorID(), msg.getBody().length,msg.getSvcnames().iterator().next(),addr, response.getRemark());
						try {
							sendCallback.onSuccess(sendResult);

						} catch (Throwable e) {


						}
					} catch (Exception e) {
						// 重试
						boolean needRetry = false;
						// A broker rejection is retryable only for CB_REQUESTOR_NOT_REGISTER; the
						// broker is first removed from the client's registration table so that the
						// retry path registers the requestor again. Other exceptions go to the
						// callback as soon as onRequestExceptionImpl sees needRetry false.
						if (e instanceof TLQBrokerException){
							TLQBrokerException brokerException = (TLQBrokerException) e;
							if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
								instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(),brokerInfo);//移除,重新发现路由,重新注册
								needRetry = true;
							}
						}

						onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
					}
				} else {

					// A null response means no reply arrived: a failed write, a timeout and an
					// unexplained failure are each wrapped in TLQClientException with the future's
					// cause, and all three are marked retryable.
					if (!responseFuture.isSendRequestOK()) {
						TLQClientException ex = new TLQClientException("sendRequestMessageAsync request failed", responseFuture.getCause());
						onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else if (responseFuture.isTimeout()) {
						TLQClientException ex = new TLQClientException("sendRequestMessageAsync wait response timeout " + responseFuture.getTimeoutMillis() + "ms",
								responseFuture.getCause());
						onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else {
						TLQClientException ex = new TLQClientException("sendRequestMessageAsync unknow reseaon",responseFuture.getCause());
						onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					}
				}
			}
		});
	}

	/**
	 * Waits for the replier's answer, logs the request id, body length and first service name with
	 * the broker remark, and lets processSendRequestResponse decide the status or throw.
	 */
	private SendRequestResult sendRequestMessageSync(final String addr,
													 final RequestMessage msg,
													 final long timeoutMillis, final RemotingCommand request
	) 	throws RemotingException, TLQBrokerException, InterruptedException
	{
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		log.info("RequestId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]", msg.getRequestorID(), msg.getBody().length,msg.getSvcnames().iterator().next(),addr, response.getRemark());
		assert response != null;
		SendRequestResult sendRequestResult = this.processSendRequestResponse(msg, response);

		log.info("ServerId:[{}],ResponseMessageLength:[{}]<------Broker:[{}]",sendRequestResult.getRequestorID(), sendRequestResult.getBody().length,addr);

		return sendRequestResult;
	}

	/**
	 * A success status always yields a result: SEND_OK with the replier's id and data bytes when
	 * the ack has a requestor id, otherwise SEND_FAILED with an empty producer id and a null body.
	 * A non-success status throws TLQBrokerException carrying the broker's code, which the async
	 * path inspects to decide on a retry.
	 */
	private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response) throws TLQBrokerException {
		SendStatus sendStatus = SendStatus.SEND_OK;
		if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
			sendStatus = SendStatus.SEND_OK;
			ClientMessageData.CBRequestorResp messageAck = (ClientMessageData.CBRequestorResp)response.getMessage();
			String producerId = "";
			byte[] body = null;
			if(messageAck == null) {
				sendStatus = SendStatus.SEND_FAILED;
			}else if(messageAck.getRequestorID() == null){
				sendStatus = SendStatus.SEND_FAILED;
			} else {
				producerId = messageAck.getRequestorID();
				// The body stays null when the ack carries no data, even though the status is
				// SEND_OK.
				if (messageAck.getData() != null) {
					body = messageAck.getData().toByteArray();//服务端返回响应消息
				}
			}
			SendRequestResult sendResult = new SendRequestResult(sendStatus, producerId, body);
			return sendResult;
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * Each call counts one attempt on the shared counter, so the chain of retries ends once the
	 * count passes timesTotal. With timesTotal 2, the first failure raises the count to 1 and
	 * retries, the second to 2 and retries, and the third to 3, after which the exception goes to
	 * sendCallback.onException.
	 */
	private void onRequestExceptionImpl(final RequestMessage msg, final long timeoutMillis,
										final RemotingCommand request, final RequestCallback sendCallback,
										final TLQClientInstance instance,
										final int timesTotal, final AtomicInteger curTimes,
										final Exception e, boolean needRetry,RequestProducer producer
	)
	{
		int tmp = curTimes.incrementAndGet();
		if (needRetry && tmp <= timesTotal) {

			// A retry picks a fresh queue from the request's service names, resolves its broker
			// address, and registers the requestor there before resending; a failed registration
			// is raised as RemotingTooMuchRequestException and caught below as one more retryable
			// attempt.
			TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo(msg.getSvcnames());
			String addr = instance.findBrokerAddressInPublish(messageQueue);
			log.info("async request send msg by retry {} times, brokerAddr={}", tmp,addr);
			try {
				if(!producer.clientRegisterToBroker(messageQueue,producer)) {
					log.error("TLQClient [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
					throw new RemotingTooMuchRequestException("TLQClient [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
				}
				sendRequestMessageAsync(addr, messageQueue,msg, timeoutMillis, request, sendCallback,timesTotal, curTimes,instance,producer);
			} catch (InterruptedException e1) {
				// An interrupt stops retrying: needRetry is false, so the next call counts the
				// attempt and hands the exception to the callback.
				onRequestExceptionImpl(msg,timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, false,producer);
			} catch (RemotingConnectException e1) {

				// Connection and other remoting errors raised while preparing or sending the retry
				// are themselves retryable and consume another attempt from the same counter.
				onRequestExceptionImpl(msg,timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingTooMuchRequestException e1) {

				onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingException e1) {
				onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true,producer);
			}

		} else {
			try {
				// Anything the user's callback throws is discarded, so it cannot propagate out of
				// the completion callback that started this retry chain.
				sendCallback.onException(e);
			} catch (Exception e1) {

			}
		}
	}


	/**
	 * Encodes the whole batch with command 1011 and the producer's domain, then dispatches by
	 * mode. ONEWAY returns null here, unlike single-message sends which return a SEND_OK result;
	 * ASYNC returns null and reports through the callback; SYNC returns the parsed batch result.
	 */
	public SendBatchResult sendBatchMessage(final String addr, final String brokerId,
											final TopicBrokerInfo brokerInfo, final BatchMessage message, final long timeoutMillis,
											CommunicationMode communicationMode,
											final SendBatchCallback sendCallback, final TopicPublishInfo topicPublishInfo,
											final TLQClientInstance instance,
											final int retryTimesWhenSendFailed,TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException {
		long beginStartTime = System.currentTimeMillis();
		String  domian = producer.getDomain();
		BatchMessageRequest commonMessage = MessageUtils.bulidBatchMessage(message,1011,domian);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

		if(producer.getProtocolType() == ProtocolType.UDP) {
			// UDP producers are switched to ONEWAY whatever mode was requested, so over UDP a
			// batch never waits for or parses a reply.
			communicationMode = CommunicationMode.ONEWAY;
		}

		switch (communicationMode) {
			case ONEWAY:
				remotingClient.invokeOneway(addr, request, timeoutMillis);
				return null;
			case ASYNC:
				AtomicInteger times = new AtomicInteger();
				long costTimeAsync = System.currentTimeMillis() - beginStartTime;
				// Same timeout budget as the other send paths: time already spent encoding is
				// subtracted, and if it exceeds the timeout the send is refused before anything
				// goes out.
				if (timeoutMillis < costTimeAsync) {
					throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
				}
				this.sendBatchMessageAsync(addr, brokerId,brokerInfo, message, timeoutMillis
						- costTimeAsync, request, sendCallback, topicPublishInfo, instance,
						retryTimesWhenSendFailed, times,producer);
				return null;
			case SYNC:

				long costTimeSync = System.currentTimeMillis() - beginStartTime;
				if (timeoutMillis < costTimeSync) {
					throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
				}
				return this.sendBatchMessageSync(addr, message, timeoutMillis - costTimeSync, request);
			default:
				assert false;
				break;

		}
		return null;
	}

	/**
	 * Sends one file chunk synchronously under a caller-supplied command type, stamped with the
	 * instance's client id, and returns the raw response without checking its status, so callers
	 * must read the status code themselves.
	 */
	public RemotingCommand sendFileMessage(final String addr, final SplitFileMessage msg,final long timeoutMillis,
										   final TLQClientInstance instance, int commandType)
			throws RemotingException, InterruptedException {
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(commandType);
		buildMessage.setClientId(instance.getClientId());

		FileRequest fileRequest = MessageUtils.bulidFileMessage(msg,buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request,timeoutMillis);
		return response;
	}

	/**
	 * Encodes a single message with command 1007, tagged with the client id, producer id and
	 * producer domain, then branches first on the producer's transport protocol and then on the
	 * mode. brokerId names the broker used for fault tracking and as the retry default;
	 * topicPublishInfo, when present, lets a retry choose another queue.
	 */
	public SendResult sendMessage(final String addr, final TopicBrokerInfo brokerInfo, final Message msg,
								  final long timeoutMillis, CommunicationMode communicationMode,
								  final SendCallback sendCallback, final TLQClientInstance instance,
								  final int retryTimesWhenSendFailed,String brokerId //retryBrokerId
			, final TopicPublishInfo topicPublishInfo,TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException {
		long beginStartTime = System.currentTimeMillis();

		String  producerId = producer.getProducerId();
		String domain = producer.getDomain();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(1007);
		buildMessage.setClientId(instance.getClientId());//发送消息带上clientID
		buildMessage.setProducerId(producerId);
		buildMessage.setDomain(domain);
		SendMessageRequest commonMessage = MessageUtils.buildSendMessage(msg, buildMessage);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

		// Over UDP the server sends no ack, as the existing note says, so ONEWAY and SYNC both
		// send oneway and report SEND_OK at once with the message id.
		if(producer.getProtocolType() == ProtocolType.UDP) {
			switch (communicationMode) {
				case ONEWAY:
				case SYNC:

					remotingClient.invokeOneway(addr, request, timeoutMillis);
					//服务端不回复ack
					SendResult  sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
					return sendResult;

				// ASYNC over UDP also sends oneway and then calls the callback on the calling
				// thread, with SEND_OK and the broker id or with the send exception; the case
				// falls through to default and the method returns null.
				case ASYNC:
					try {

						remotingClient.invokeOneway(addr, request, timeoutMillis);
						if (sendCallback != null) {
							sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK, msg.getMsgId(),brokerId));
						}
					} catch (Exception e) {

						if (sendCallback != null) {
							sendCallback.onException(e);
						}
					}
				default:
					break;


			}
		} else {
			switch (communicationMode) {
				case ONEWAY:

					// ONEWAY over TCP reports SEND_OK with the message id as soon as the transport
					// accepts the write, without a reply.
					remotingClient.invokeOneway(addr, request, timeoutMillis);
					//服务端不回复ack
					SendResult  sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
					return sendResult;

				case ASYNC:
					// A fresh counter starts every ASYNC send at zero attempts; it is then shared
					// by sendMessageAsync and every retry of this message.
					AtomicInteger times = new AtomicInteger();
					long costTimeAsync = System.currentTimeMillis() - beginStartTime;

					if (timeoutMillis < costTimeAsync) {
						throw new RemotingTooMuchRequestException("sendMessage call timeout");
					}
					this.sendMessageAsync(addr, brokerInfo, msg, timeoutMillis
							- costTimeAsync, request, sendCallback,retryTimesWhenSendFailed, times,brokerId, topicPublishInfo, instance, producer);
					return null;
				case SYNC:

					long costTimeSync = System.currentTimeMillis() - beginStartTime;
					if (timeoutMillis < costTimeSync) {
						throw new RemotingTooMuchRequestException("sendMessage call timeout");
					}
					// SYNC passes the remaining budget to sendMessageSync, which parses the reply
					// and may throw for a non-success status.
					return this.sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
				default:
					assert false;
					break;

			}
		}
		return null;
	}

	/**
	 * Logs the message id, body length, topic or queue and broker remark, then hands the reply to
	 * processSendResponse, which returns SEND_FAILED when the ack is missing or echoes another
	 * message id and throws TLQBrokerException for a non-success status.
	 */
	private SendResult sendMessageSync(final String addr, final Message msg,
									   final long timeoutMillis,final RemotingCommand request
	) 	throws RemotingException, TLQBrokerException, InterruptedException
	{
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("MessageId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]", msg.getMsgId(), msg.getBody().length,msg.getTopicOrQueue(),addr, response.getRemark());
		return this.processSendResponse(msg, response);
	}

	/**
	 * Requires a non-empty batch, because the logged topic is taken from its first message through
	 * iterator().next() before the reply is parsed.
	 */
	private SendBatchResult sendBatchMessageSync(final String addr, final BatchMessage msg,
												 final long timeoutMillis,final RemotingCommand request
	) 	throws RemotingException, TLQBrokerException, InterruptedException
	{
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;
		log.info("BatchMessageId:[{}],MessageCollectionSize:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]", msg.getBatchId(),msg.getMessages().size(),
				msg.getMessages().iterator().next().getTopicOrQueue(),addr, response.getRemark());
		return this.processSendBatchResponse(msg, response);
	}

	/**
	 * Batch counterpart of sendMessageAsync: a reply is parsed by processSendBatchResponse,
	 * success tags the result with brokerId and reports a non-isolating latency to the producer's
	 * fault tracking, and every failure reports an isolating latency before onBatchExceptionImpl
	 * decides whether to resend.
	 */
	private void sendBatchMessageAsync(final String addr,final String brokerId,final TopicBrokerInfo brokerInfo,
									   final BatchMessage message, final long timeoutMillis,
									   final RemotingCommand request, final SendBatchCallback sendCallback,
									   final TopicPublishInfo topicPublishInfo, final TLQClientInstance instance,
									   final int retryTimesWhenSendFailed, final AtomicInteger times,TLQProducerInner producer)
			throws InterruptedException, RemotingException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
			@Override
			public void operationComplete(ResponseFuture responseFuture) {
				long beginStartTime = System.currentTimeMillis();
				RemotingCommand response = responseFuture.getResponseCommand();
				// Without a callback a received reply only updates the latency record; the batch
				// result itself is not parsed or checked.
				if (null == sendCallback && response != null) {


					// The reported latency is the time elapsed since the future's begin timestamp,
					// passed with the flag false for a reply and true for a failure.
					producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
					return;
				}

				long cost = System.currentTimeMillis() - beginStartTime;
				if (response != null) {
					try {
						SendBatchResult sendResult = processSendBatchResponse(message, response);
						assert sendResult != null;

						log.info("BatchMessageId:[{}],MessageCollectionSize:[{}] TopicOrQueue:[{}] ----->Broker:[{}],[{}]", message.getBatchId(),message.getMessages().size(),
								message.getMessages().iterator().next().getTopicOrQueue(),addr, response.getRemark());
						// The broker id set on the result is the one this attempt was sent to,
						// which after a retry may differ from the broker first chosen.
						sendResult.setBrokerId(brokerId);
						try {
							sendCallback.onSuccess(sendResult);
						} catch (Throwable e) {
						}

						producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
					} catch (Exception e) {
						// 重试
						boolean needRetry = false;
						if (e instanceof TLQBrokerException){
							TLQBrokerException brokerException = (TLQBrokerException) e;
							// A broker rejection is retryable only for CB_PRODUCER_NOT_REGISTER;
							// the broker is removed and unregistered for this producer so that the
							// retry path registers it again. Any other failure is still recorded
							// as a fault but is not retried.
							if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
								//重新注册producer
								instance.removeAndUnRegisterBroker(producer.getProducerId(),brokerInfo);//移除,重新发现路由,重新注册
								needRetry = true;
							}
						}
						producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
						onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
					}
				} else {
					// Every outcome without a reply counts as a fault for this broker and is
					// marked retryable, whether the write failed, the wait timed out or the reason
					// is unknown.
					producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
					if (!responseFuture.isSendRequestOK()) {

						TLQClientException ex = new TLQClientException("sendBatchMessageAsync request failed", responseFuture.getCause());
						onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else if (responseFuture.isTimeout()) {
						TLQClientException ex = new TLQClientException("sendBatchMessageAsync wait response timeout " + responseFuture.getTimeoutMillis() + "ms",
								responseFuture.getCause());
						onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else {
						TLQClientException ex = new TLQClientException("sendBatchMessageAsync unknow reseaon",responseFuture.getCause());
						onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					}
				}
			}
		});
	}

	/**
	 * Sends one encoded message asynchronously and settles its outcome in the completion callback:
	 * a parsed reply goes to sendCallback.onSuccess with the broker id attached, and any failure
	 * is recorded against the broker before onExceptionImpl decides on a retry with the same
	 * request and attempt counter.
	 */
	private void sendMessageAsync(final String addr, final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis,
								  final RemotingCommand request, final SendCallback sendCallback,
								  final int retryTimesWhenSendFailed, final AtomicInteger times,final String brokerId, final TopicPublishInfo topicPublishInfo,
								  final TLQClientInstance instance,final TLQProducerInner producer)
			throws InterruptedException, RemotingException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
			@Override
			public void operationComplete(ResponseFuture responseFuture) {
				long beginStartTime = System.currentTimeMillis();//开始时间
				//已经收到响应结果，或者超时
				RemotingCommand response = responseFuture.getResponseCommand();//服务端响应结果
				// With no callback a received reply only refreshes the broker's latency as
				// healthy; nothing is parsed and nobody is notified.
				if (null == sendCallback && response != null) {
					producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
					return;
				}

				long cost = System.currentTimeMillis() - beginStartTime;//耗时
				if (response != null) {
					try {
						SendResult sendResult = processSendResponse(msg, response);
						assert sendResult != null;

						log.info("MessageId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}],[{}]", msg.getMsgId(), msg.getBody().length,msg.getTopicOrQueue(),addr, response.getRemark());
						sendResult.setBrokerId(brokerId);
						try {
							sendCallback.onSuccess(sendResult);
							//用户自行处理
						} catch (Throwable e) {
						}

						// The success latency is recorded after the user callback returns, so time
						// spent inside the callback is included in the latency reported for this
						// broker.
						producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
					} catch (Exception e) {
						// 重试
						boolean needRetry = false;
						if (e instanceof TLQBrokerException){
							TLQBrokerException brokerException = (TLQBrokerException) e;
							// Only CB_PRODUCER_NOT_REGISTER makes a rejection retryable; the stale
							// registration is dropped first so that onExceptionImpl registers the
							// producer again before resending.
							if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
								//重新注册producer
								instance.removeAndUnRegisterBroker(producer.getProducerId(),brokerInfo);//移除,重新发现路由,重新注册
								needRetry = true;
							}
						}
						producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
						onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
					}
				} else {

					// A missing reply is always recorded as an isolating fault for the broker
					// before the cause is classified; all three causes below are retried.
					producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
					if (!responseFuture.isSendRequestOK()) {

						TLQClientException ex = new TLQClientException("sendMessageAsync request failed", responseFuture.getCause());
						onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else if (responseFuture.isTimeout()) {
						TLQClientException ex = new TLQClientException("sendMessageAsync wait response timeout " + responseFuture.getTimeoutMillis() + "ms",
								responseFuture.getCause());
						onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					} else {
						TLQClientException ex = new TLQClientException("sendMessageAsync unknow reseaon",responseFuture.getCause());
						onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true,producer);
					}
				}
			}
		});
	}

	/**
	 * Same retry ladder as onExceptionImpl, applied to batches: one attempt is counted per call, a
	 * retryable failure within budget re-selects, re-registers and resends the same request, and
	 * otherwise the exception goes to the batch callback. The topic used for re-registration comes
	 * from instance.getBatchMessageTopic over the batch's messages.
	 */
	private void onBatchExceptionImpl(final String brokerId, final BatchMessage msg, final long timeoutMillis,
									  final RemotingCommand request, final SendBatchCallback sendCallback,
									  final TopicPublishInfo topicPublishInfo, final TLQClientInstance instance,
									  final int timesTotal, final AtomicInteger curTimes, final Exception e,
									  boolean needRetry,TLQProducerInner producer) {
		int tmp = curTimes.incrementAndGet();
		if (needRetry && tmp <= timesTotal) {
			// Without publish info the retry is tracked under the failed broker id and no queue is
			// chosen, so the address lookup below receives a null queue.
			String retryBrokerName = brokerId;//by default, it will send to the same broker
			TopicBrokerInfo messageQueue = null;
			if (topicPublishInfo != null) {
				// With publish info the producer picks a queue, given the proxy setting and the
				// failed broker id, and the retry is tracked under that queue's broker id.
				TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo,instance.getClientConfig().getUserProxy(),brokerId);
				messageQueue = mqChosen;
				retryBrokerName = String.valueOf(mqChosen.getBrokerId());
			}
			String addr = instance.findBrokerAddressInPublish(messageQueue);
			log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", tmp, addr, retryBrokerName);
			try {
				String topicOrQueue = instance.getBatchMessageTopic(msg.getMessages());
				// The producer is registered on the chosen broker for the batch's topic before
				// resending; a failed registration becomes RemotingTooMuchRequestException and is
				// caught below as a retryable attempt.
				if(!producer.producerRegisterToBroker(messageQueue,producer,topicOrQueue)) {
					log.error("async producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
					throw new RemotingTooMuchRequestException("async producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
				}
				sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback,
						topicPublishInfo, instance,
						timesTotal, curTimes,producer);
			} catch (InterruptedException e1) {
				onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
			} catch (RemotingConnectException e1) {
				// A connection failure while retrying records a fixed 3000 ms isolating latency
				// against the broker id this call was given, not the newly chosen one, and stays
				// retryable.
				producer.updateFaultItem(brokerId, 3000L, true);
				onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingTooMuchRequestException e1) {

				onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingException e1) {
				producer.updateFaultItem(brokerId, 3000L, true);
				onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (TLQClientException ex) {
				// A TLQClientException while preparing the retry ends retrying: needRetry is
				// false, so the next call delivers it to the callback.
				onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, ex, false,producer);
			}

		} else {
			try {
				sendCallback.onException(e);
			} catch (Exception e1) {

			}
		}
	}

	/**
	 * Counts one attempt per call on the shared counter and resends the same encoded request while
	 * the failure is retryable and the count is within timesTotal; otherwise the exception goes to
	 * sendCallback.onException, with anything the callback throws discarded.
	 */
	private void onExceptionImpl(final String brokerId, final Message msg, final long timeoutMillis,
								 final RemotingCommand request, final SendCallback sendCallback,
								 final  TopicPublishInfo topicPublishInfo, final TLQClientInstance instance,
								 final int timesTotal, final AtomicInteger curTimes, final Exception e,
								 boolean needRetry,final TLQProducerInner producer) {
		int tmp = curTimes.incrementAndGet();
		if (needRetry && tmp <= timesTotal) {
			// Unless publish info allows a new choice, the retry keeps the broker id of the failed
			// attempt for fault tracking and logging.
			String retryBrokerName = brokerId;//by default, it will send to the same broker
			TopicBrokerInfo messageQueue = null;
			if (topicPublishInfo != null) {
				// The producer chooses the retry queue from the publish info, given the proxy
				// setting and the failed broker id; the chosen queue's broker id then labels the
				// resend.
				TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo,instance.getClientConfig().getUserProxy(),brokerId);
				messageQueue = mqChosen;
				retryBrokerName = String.valueOf(mqChosen.getBrokerId());
			}
			String addr = instance.findBrokerAddressInPublish(messageQueue);
			log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}", tmp, msg.getTopicOrQueue(), addr, retryBrokerName);
			try {
				// The producer is registered on the chosen broker for the message's topic before
				// resending; a failed registration becomes RemotingTooMuchRequestException and is
				// caught below as another retryable attempt.
				if(!producer.producerRegisterToBroker(messageQueue,producer,msg.getTopicOrQueue())) {
					log.error("async producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
					throw new RemotingTooMuchRequestException("async producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
				}
				sendMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback,timesTotal, curTimes,retryBrokerName,topicPublishInfo, instance,producer);
			} catch (InterruptedException e1) {
				// An interrupt stops retrying: needRetry is false, so the next call counts the
				// attempt and reports the exception to the callback.
				onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
			} catch (RemotingConnectException e1) {

				// Connection and general remoting failures record a fixed 3000 ms isolating
				// latency for the broker id this call was given, then retry if budget remains.
				producer.updateFaultItem(brokerId, 3000L, true);
				onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingTooMuchRequestException e1) {

				onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (RemotingException e1) {
				producer.updateFaultItem(brokerId, 3000L, true);
				onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
			} catch (TLQClientException e1) {
				// A TLQClientException while preparing the retry is not retried and reaches the
				// callback on the next call.
				onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
			}

		} else {
			try {
				sendCallback.onException(e);
			} catch (Exception e1) {

			}
		}
	}


	/**
	 * On a success status the result is SEND_OK only when the ack exists and echoes this batch's
	 * id, otherwise SEND_FAILED; the batch id is returned as a string. A non-success status throws
	 * so the async path can inspect its code.
	 */
	private SendBatchResult  processSendBatchResponse(BatchMessage msg, RemotingCommand response) throws TLQBrokerException {
		SendStatus sendStatus = SendStatus.SEND_OK;
		if(ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
			sendStatus = SendStatus.SEND_OK;
			ClientMessageData.CBClientBatchPushMsgAck messageAck = (ClientMessageData.CBClientBatchPushMsgAck)response.getMessage();
			if(messageAck == null) {
				sendStatus = SendStatus.SEND_FAILED;
			} else if(msg.getBatchId() != messageAck.getBatchID()) {
				sendStatus = SendStatus.SEND_FAILED;
			}
			SendBatchResult sendResult = new SendBatchResult(sendStatus, String.valueOf(msg.getBatchId()));
			return sendResult;
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}


	/**
	 * A success status never throws here: sending id A and receiving an ack for B yields a
	 * SEND_FAILED result for A. Only a non-success status throws TLQBrokerException, whose code
	 * the async path checks for a retryable rejection.
	 */
	private SendResult processSendResponse(Message msg, RemotingCommand response) throws TLQBrokerException {
		SendStatus sendStatus = SendStatus.SEND_OK;
		if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
			sendStatus = SendStatus.SEND_OK;
			ClientMessageData.MessageAck messageAck = (ClientMessageData.MessageAck)response.getMessage();
			if(messageAck == null) {
				sendStatus = SendStatus.SEND_FAILED;
			} else if(!msg.getMsgId().equals(messageAck.getMsgID())) {
				sendStatus = SendStatus.SEND_FAILED;
			}
			SendResult sendResult = new SendResult(sendStatus, msg.getMsgId());
			return sendResult;
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * Pulls use command 1008 for buffered and file messages alike; ONEWAY is rejected by assertion
	 * and returns null, ASYNC returns null and reports through pullCallback, and SYNC returns the
	 * parsed result.
	 */
	public PullResult pullMessage(final String addr, final PullMessageRequest pullMessageRequest, final long timeoutMillis,
								  CommunicationMode communicationMode,
								  final PullCallback pullCallback) throws RemotingException, TLQBrokerException, InterruptedException {
		PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, 1008);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

		switch (communicationMode) {
			case ONEWAY:
				assert false;
				return null;
			case ASYNC:
				this.pullMessageAsync(addr, request, timeoutMillis, pullCallback);
				return null;
			case SYNC:
				return this.pullMessageSync(addr, request, timeoutMillis);
			default:
				assert false;
				break;
		}
		return null;
	}

	/**
	 * Sends the same pull command as pullMessage; only the reply parsing differs, going through
	 * processPullFileResponse so the result carries file data and metadata.
	 */
	public PullFileResult pullFileMessage(final String addr, final PullMessageRequest pullMessageRequest, final long timeoutMillis,
										  CommunicationMode communicationMode,
										  final PullFileCallback pullFileCallback) throws RemotingException, TLQBrokerException, InterruptedException {
		PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, 1008);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

		switch (communicationMode) {
			case ONEWAY:
				assert false;
				return null;
			case ASYNC:
				this.pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
				return null;
			case SYNC:
				return this.pullFileMessageSync(addr, request, timeoutMillis);
			default:
				assert false;
				break;
		}
		return null;
	}

	/**
	 * Requests a file range with command 1013 and waits for it; processDownloadFileResponse turns
	 * the reply into a DownloadResponse or throws.
	 */
	public DownloadResponse downloadFileMessage(final String addr, final DownloadRequest downloadRequest, final long timeoutMillis)
			throws RemotingException, TLQBrokerException, InterruptedException{
		DownloadFileRequest commonMessage = MessageUtils.bulidDownloadMessage(downloadRequest, 1013);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

		return this.processDownloadFileResponse (response);
	}

	/**
	 * Pulls are not retried here: every outcome reaches pullCallback, and an exception thrown by
	 * onSuccess is caught and passed to onException, so both may be called for one pull.
	 */
	private void pullMessageAsync(final String addr, final RemotingCommand request,
								  final long timeoutMillis, final PullCallback pullCallback) throws RemotingException, InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
			@Override
			public void operationComplete(ResponseFuture responseFuture) {
				RemotingCommand response = responseFuture.getResponseCommand();
				if (response != null) {
					log.info("Broker:[{}]----> [{}]",addr,response.getRemark());
					try {
						PullResult pullResult = processPullResponse(response);
						assert pullResult != null;
						pullCallback.onSuccess(pullResult);
					} catch (Exception e) {
						pullCallback.onException(e);
					}
				} else {
					// Each error message names the address and includes the request, with the
					// future's cause attached, so a failed pull can be traced to what was sent.
					if (!responseFuture.isSendRequestOK()) {
						pullCallback.onException(new TLQClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
					} else if (responseFuture.isTimeout()) {
						pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
								responseFuture.getCause()));
					} else {
						pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
								responseFuture.getCause()));
					}
				}
			}
		});
	}


	/**
	 * File counterpart of pullMessageAsync with the same outcome handling, parsing the reply
	 * through processPullFileResponse and reporting to the file callback.
	 */
	private void pullFileMessageAsync(final String addr, final RemotingCommand request,
									  final long timeoutMillis, final PullFileCallback pullCallback) throws RemotingException, InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
			@Override
			public void operationComplete(ResponseFuture responseFuture) {
				RemotingCommand response = responseFuture.getResponseCommand();
				if (response != null) {
					try {
						PullFileResult pullResult = processPullFileResponse(response);
						assert pullResult != null;
						pullCallback.onSuccess(pullResult);

					} catch (Exception e) {

						pullCallback.onException(e);
					}
				} else {
					if (!responseFuture.isSendRequestOK()) {
						pullCallback.onException(new TLQClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
					} else if (responseFuture.isTimeout()) {
						pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
								responseFuture.getCause()));
					} else {
						pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
								responseFuture.getCause()));
					}
				}
			}
		});
	}

	/**
	 * The command type is checked before the status: a file response (1512) on this buffer path
	 * gives NO_NEW_MSG, and any type other than 1508 throws with code -1. A success status turns
	 * each buffer into a MessageExt; CB_INVALID_ARGUMENT and CB_MESSAGE_NOT_FOUND both map to
	 * NO_NEW_MSG without an exception, and any other status throws.
	 */
	private PullResult processPullResponse(RemotingCommand response) throws TLQBrokerException, RemotingCommandException {
		if(response == null) {
			throw new TLQBrokerException(0, "拉取Buff消息响应为空");
		}

		// 1512 为文件消息响应, 1508 为 buff 消息响应
		if (response.getCommandType() == 1512) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullResult(pullStatus);
		}
		if(response.getCommandType() != 1508) {
			throw new TLQBrokerException(-1, "没有buff消息！commandType 【" + response.getCommandType() + "】");
		}

		if(ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()  ) {
			// The status stays NO_NEW_MSG for an empty message list, yet the ids, queue id and
			// offsets from the reply are still returned with it.
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			ClientMessageData.CBBrokerPushMsg pushMsg = (ClientMessageData.CBBrokerPushMsg)response.getMessage();
			if(pushMsg == null) {
				throw new TLQBrokerException(0, "拉取Buff消息响应消息体为空");
			}
			List<MessageExt> messageExtList = new ArrayList<>();
			if(pushMsg.getMessagesList().size() > 0) {
				pullStatus = PullStatus.FOUND;
 				List<ClientMessageData.MessageBuffer> bufferList = pushMsg.getMessagesList();
				for(ClientMessageData.MessageBuffer messageBuffer : bufferList ) {
					MessageExt messageExt = new MessageExt();
					messageExt.setBody(messageBuffer.getData().toByteArray());
					messageExt.setMsgId(messageBuffer.getMsgHeader().getMsgID());
					Map<String,Object> properties = null;
					//有自定义属性，就反序列化
					if(messageBuffer.getMsgAttr() != null && !messageBuffer.getMsgAttr().getAttrData().isEmpty()) {
						properties = (Map<String,Object>)(MessageUtils.ByteToObject(messageBuffer.getMsgAttr().getAttrData().toByteArray()));
						messageExt.setAttr(properties);
					}

					// Header values are stored as strings under fixed property keys; for example a
					// header priority of 4 becomes PRIORITY = "4".
					messageExt.getProperties().put("EXPIRY",String.valueOf(messageBuffer.getMsgHeader().getExpiry()));
					messageExt.getProperties().put("PERSISTENCE",String.valueOf(messageBuffer.getMsgHeader().getPersistence()));
					messageExt.getProperties().put("PRIORITY",String.valueOf(messageBuffer.getMsgHeader().getPriority()));
					messageExt.getProperties().put("DELAYTIME",String.valueOf(messageBuffer.getMsgHeader().getDelayTime()));

					messageExt.setTopicOrQueue(messageBuffer.getMsgHeader().getTopicName());
					messageExt.setTime(messageBuffer.getMsgHeader().getTime());
					messageExt.setSrcNode(messageBuffer.getMsgHeader().getSrcNode());
					messageExt.setProofIndex(messageBuffer.getMsgHeader().getProofIndex());
					messageExt.setConsumeQueueOffset(messageBuffer.getMsgHeader().getConsumeQueueOffset());
					messageExt.setQueueID(messageBuffer.getMsgHeader().getQueueID());
					messageExt.setCluster(messageBuffer.getMsgHeader().getCluster());
					messageExt.setDomain(messageBuffer.getMsgHeader().getDomain());
					messageExt.setBrokerId(messageBuffer.getMsgHeader().getBrokerId());
					messageExt.setCommitLogOffset(messageBuffer.getMsgHeader().getCommitLogOffset());

					messageExtList.add(messageExt);
					log.info("MessageId:[{}],MessageBodySize:[{}],Domain:[{}],TopicOrQueue:[{}]",messageBuffer.getMsgHeader().getMsgID(),messageBuffer.getData().size(),messageBuffer.getMsgHeader().getDomain(),messageBuffer.getMsgHeader().getTopicName());
				}
			}
			return new PullResult(pullStatus,pushMsg.getClientID(),pushMsg.getConsumerID(),pushMsg.getGroupName(),
					pushMsg.getTopic(),pushMsg.getQueueID(),pushMsg.getMinConsumeQueueOffset(),pushMsg.getMaxConsumeQueueOffset(),
					pushMsg.getConsumeHistoryOffset(),pushMsg.getDomain(),pushMsg.getStatusCode(),messageExtList);
		} else if(ResponseCode.CB_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullResult(pullStatus);
		} else if(ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullResult(pullStatus);
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * A success reply without body throws, and an empty data field leaves the returned data null
	 * rather than an empty array; any non-success status throws TLQBrokerException with the
	 * broker's code.
	 */
	private DownloadResponse processDownloadFileResponse(RemotingCommand response) throws TLQBrokerException, RemotingCommandException {
		if(response == null) {
			throw new TLQBrokerException(0, "下载文件消息响应为空");
		}
		if( ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()  ) {
			ClientMessageData.CBDownloadResponse fileResponse = (ClientMessageData.CBDownloadResponse)response.getMessage();
			if(fileResponse == null) {
				throw new TLQBrokerException(0, "下载文件消息响应消息体为空");
			}

			DownloadResponse downloadResponse = new DownloadResponse();
			byte[] data = null;
			if(fileResponse.getData() != null  && !fileResponse.getData().isEmpty()){
				data = fileResponse.getData().toByteArray();
			}
			downloadResponse.setMsgId(fileResponse.getMsgID());
			downloadResponse.setConsumereId(fileResponse.getConsumerID());
			downloadResponse.setBeginFileOffset(fileResponse.getBeginFileOffset());
			downloadResponse.setEndFileOffset(fileResponse.getEndFileOffset());
			downloadResponse.setFileId(fileResponse.getFileID());
			downloadResponse.setData(data);
			log.info("FileId:[{}],MessageBodySize:[{}],[{}]",fileResponse.getFileID(),fileResponse.getData().size(),response.getRemark());
			return downloadResponse;
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * The order differs from the buffer path: CB_MESSAGE_NOT_FOUND is checked before the command
	 * type, then a buffer response (1508) gives NO_NEW_MSG and any type other than 1512 throws
	 * with code -1. A success reply yields FOUND only when it carries data bytes; header and
	 * attributes are converted by MessageUtils and the file metadata and offsets are passed
	 * through.
	 */
	private PullFileResult processPullFileResponse(RemotingCommand response) throws TLQBrokerException, RemotingCommandException {
		if(response == null) {
			throw new TLQBrokerException(0, "拉取文件消息响应为空");
		}

		if(ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullFileResult(pullStatus);
		}

		// 1508 为 buff 消息响应, 1512 为文件消息响应
		if(response.getCommandType() == 1508) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullFileResult(pullStatus);
		}
		if(response.getCommandType() != 1512) {
			throw new TLQBrokerException(-1, "commandType 【" + response.getCommandType() + "】"+response.getRemark());
		}
		if( ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()  ) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			ClientMessageData.CBConsumeFileResponse fileResponse = (ClientMessageData.CBConsumeFileResponse)response.getMessage();
			if(fileResponse == null) {
				throw new TLQBrokerException(0, "拉取文件消息响应为空");
			}
			byte[] data = null;
			if(fileResponse.getData() != null  && !fileResponse.getData().isEmpty()){
				data = fileResponse.getData().toByteArray();
				pullStatus = PullStatus.FOUND;
			}

			Map<String,Object> attr = null;
			if(fileResponse.getMsgAttr() != null && !fileResponse.getMsgAttr().getAttrData().isEmpty()) {
				attr = MessageUtils.transforAttr(fileResponse.getMsgAttr());
			}

			MessageHeader messageHeader = MessageUtils.transforMessageHeader(fileResponse.getMsgHeader());

			log.info("FileId: [{}],MessageId:[{}],MessageBodySize:[{}]",fileResponse.getFileID(),messageHeader.getMsgID(),fileResponse.getData().size());
			return new PullFileResult( pullStatus,
					messageHeader,
					attr,
					fileResponse.getFileAttr(),
					fileResponse.getHash(),
					fileResponse.getFileName(),
					fileResponse.getRealFileSize(),
					fileResponse.getOriginalSize(),
					fileResponse.getFileID(),
					messageHeader.getMsgID(),
					data,
					fileResponse.getMinConsumeQueueOffset(),
					fileResponse.getMaxConsumeQueueOffset(),
					fileResponse.getConsumeHistoryOffset());

		} else if(ResponseCode.CB_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
			// An invalid-argument status is treated as nothing to consume rather than as an error.
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullFileResult(pullStatus);
		} else if(ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
			PullStatus pullStatus = PullStatus.NO_NEW_MSG;
			return new PullFileResult(pullStatus);
		} else {
			throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
		}
	}

	/**
	 * Waits for the pull reply, turns a null response into TLQBrokerException with code 0, logs
	 * the broker remark and leaves the rest to processPullResponse.
	 */
	private PullResult pullMessageSync(
			final String addr,
			final RemotingCommand request,
			final long timeoutMillis
	) throws RemotingException, InterruptedException, TLQBrokerException {
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(response == null) {
			throw new TLQBrokerException(0, "拉取消息响应为空");
		}
		log.info("Broker:[{}]-----> [{}] ", addr,response.getRemark());
		return this.processPullResponse(response);
	}

	/**
	 * Same as pullMessageSync for file pulls, with the reply parsed by processPullFileResponse.
	 */
	private PullFileResult pullFileMessageSync(
			final String addr,
			final RemotingCommand request,
			final long timeoutMillis
	) throws RemotingException, InterruptedException, TLQBrokerException {
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(response == null) {
			throw new TLQBrokerException(0, "拉取文件消息响应为空");
		}
		log.info("Broker:[{}]-----> [{}] ",addr,response.getRemark());
		return this.processPullFileResponse(response);
	}

	/**
	 * Sends the client's topic list with command 7; the success reply lists the topics the name
	 * server reports as deleted, each rebuilt with its hash position, zone name and topic name. A
	 * null response or a success reply without body returns an empty list, and any other status
	 * throws.
	 */
	public List<CNTopicZoneInfo> getUpdateTopicForNameServer(List<CNTopicZoneInfo> infoList,final String addr, final String clientId,
														 final long timeoutMillis)
			throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
			RemotingConnectException, TLQBrokerException {
		List<CNTopicZoneInfo> result = new ArrayList<>();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(7);
		buildMessage.setClientId(clientId);
		TopicUpdateRequest commonMessage = MessageUtils.bulidTopicUpdateRequest(buildMessage, infoList);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(response != null ) {
			if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
				throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
			}
			log.info("update topic [{}] delete to manager [{}] success",infoList,addr);
			//返回已删除主题列表
			ClientMessageData.CNIsTopicDeleteResponse topicDeleteResponse = (ClientMessageData.CNIsTopicDeleteResponse) response.getMessage();
			if(topicDeleteResponse != null) {
				for(ClientMessageData.CNTopicZoneInfo topicZoneInfo : topicDeleteResponse.getTopicIdxInfoList()) {
					CNTopicZoneInfo  info = new CNTopicZoneInfo();
					info.setHashPos(topicZoneInfo.getHashPos());
					CNTopicZoneDataInfo dataInfo = new CNTopicZoneDataInfo();
					dataInfo.setZoneName(topicZoneInfo.getTopicInfo().getZoneName());
					dataInfo.setTopicName(topicZoneInfo.getTopicInfo().getTopicName());
					info.setTopicInfo(dataInfo);
					result.add(info);
				}
			}
		}
		return result;
	}

	/**
	 * Sends the topics to check with command 6; the success reply lists the topics the name server
	 * reports as existing, converted the same way as in getUpdateTopicForNameServer, with an empty
	 * list for a null response or missing body.
	 */
	public List<CNTopicZoneInfo> getTopicListOfServer(List<CNTopicZoneDataInfo> dataInfoList,final String addr, final String clientId,
														 final long timeoutMillis)
			throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
			RemotingConnectException, TLQBrokerException {
		List<CNTopicZoneInfo> infoList = new ArrayList<>();
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setCommandType(6);
		buildMessage.setClientId(clientId);

		TopicExistRequest commonMessage = MessageUtils.bulidTopicPullRequest(buildMessage, dataInfoList);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(response != null ) {
			if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
				throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
			}
			log.info("query topic [{}] exist to manager [{}] success",dataInfoList,addr);
			ClientMessageData.CNIsTopicExistResponse topicExistResponse = (ClientMessageData.CNIsTopicExistResponse) response.getMessage();
			if(topicExistResponse != null) {
				for(ClientMessageData.CNTopicZoneInfo topicZoneInfo : topicExistResponse.getTopicIdxInfoList()) {
					CNTopicZoneInfo  info = new CNTopicZoneInfo();
					info.setHashPos(topicZoneInfo.getHashPos());
					CNTopicZoneDataInfo dataInfo = new CNTopicZoneDataInfo();
					dataInfo.setZoneName(topicZoneInfo.getTopicInfo().getZoneName());
					dataInfo.setTopicName(topicZoneInfo.getTopicInfo().getTopicName());
					info.setTopicInfo(dataInfo);
					infoList.add(info);
				}
			}
		}
		return infoList;
	}

	/**
	 * REPLY_CLUSTER registers with command 12 and every other register type with 8; unregistering
	 * below uses 15 and 11. Both pass a null service name.
	 */
	public RegisterResult registerRequestForManager(final String addr, final String clientId, final long timeoutMillis,
									final long identifier,ClientRegisterType registerType) throws RemotingException, InterruptedException,
			TLQBrokerException
	{
		return registerOrUnRegisterRequest(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER)?  12:8, identifier,registerType,null);
	}

	public RegisterResult unregisterRequestForManager(final String addr, final String clientId, final long timeoutMillis,
										  final long identifier,ClientRegisterType registerType) throws RemotingException, InterruptedException,
			TLQBrokerException
	{
		return registerOrUnRegisterRequest(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER)?  15:11, identifier,registerType,null);
	}

	/**
	 * Reports the local IP and port like registerOrUnRegisterClient, builds through
	 * bulidRequestReplyMessage, and on success sets the flag from whichever ack type matches the
	 * command. A command outside 8, 11, 12 and 15 leaves the flag at RegisterResult's default, and
	 * a non-success status throws.
	 */
	private RegisterResult registerOrUnRegisterRequest(final String addr, final String clientId, final long timeoutMillis,
														   int commandType, final long identifier, ClientRegisterType registerType, String srvName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {

		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setClientId(clientId);
		buildMessage.setCommandType(commandType);
		buildMessage.setIdentifier(identifier);
		buildMessage.setRegisterType(registerType);

		Channel channel = this.getAndCreateConnection(addr);
		if (channel != null) {
			InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();//通道已建立，直接读取连接诶的信息
			buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
			buildMessage.setPort(insocket.getPort());
		}

		CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, srvName);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(ResponseCode.CB_SUCCESS.ordinal() ==  response.getStatusCode()) {
			RegisterResult registerResult = new RegisterResult();
			// 8/11: 请求端注册/注销, 12/15: 服务端注册/注销
			switch (commandType) {
				case 8 -> {
					ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck = (ClientMessageData.CNRegisterRequestorAck) response.getMessage();
					registerResult.setFlag(cnRegisterRequestorAck != null && cnRegisterRequestorAck.getRequestorID() != null);
				}
				case 12 -> {
					ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck = (ClientMessageData.CNRegisterReplierAck) response.getMessage();
					registerResult.setFlag(cnRegisterReplierAck != null && cnRegisterReplierAck.getReplierID() != null);
				}
				case 11 -> {
					ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck = (ClientMessageData.CNUnRegisterRequestorAck) response.getMessage();
					registerResult.setFlag(cnUnRegisterRequestorAck != null && cnUnRegisterRequestorAck.getRequestorid() != null);
				}
				case 15 -> {
					ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck = (ClientMessageData.CNUnRegisterReplierAck) response.getMessage();
					registerResult.setFlag(cnUnRegisterReplierAck != null && cnUnRegisterReplierAck.getReplierId() != null);
				}
				default -> {
				}
			}
			return registerResult;
		} else {
			throw new TLQBrokerException(response.getStatusCode(),response.getRemark());
		}
	}

	/**
	 * Route lookup for request/reply: the register type picks command 13 or 9, and the single
	 * broker in the ack becomes one BrokerInfo whose IPv6 field is filled with the string
	 * IpUtils.IntToIp gives for the IPv4 integer. Results collect in a HashSet, so equal entries
	 * merge; a null response or missing ack gives an empty set, and a non-success status throws.
	 */
	public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(final String svcname, final String clientId, final String addr,
														   final String domain,ClientRegisterType registerType,final long timeoutMillis)
			throws TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

		Set<BrokerInfo> infoList = new HashSet<>();
		BuildMessage buildMessage = new BuildMessage();
		int commandType = getCommandTypeOfRegisterType(registerType);
		buildMessage.setCommandType(commandType);
		buildMessage.setClientId(clientId);
		buildMessage.setDomain(domain);
		CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,svcname);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		if(response != null ) {
			if (ResponseCode.CB_SUCCESS.ordinal() != response.getStatusCode()) {
				throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
			}
			log.info("query service [{}] exist to manager [{}] success",svcname,addr);
			switch (commandType) {
				case 13 -> {
					ClientMessageData.CNRouteReplierAck cnRouteReplierAck = (ClientMessageData.CNRouteReplierAck) response.getMessage();
					if (cnRouteReplierAck != null) {
						ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteReplierAck.getBrokerInfo();
						if (ackBrokerInfo != null) {
							BrokerInfo brokerInfo = new BrokerInfo();
							brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
							brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
							brokerInfo.setPort(ackBrokerInfo.getPort());
							infoList.add(brokerInfo);
						}
					}
				}
				case 9 -> {
					ClientMessageData.CNRouteRequestorAck cnRouteRequestorAck = (ClientMessageData.CNRouteRequestorAck) response.getMessage();
					if (cnRouteRequestorAck != null) {
						ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteRequestorAck.getBrokerInfo();
						if (ackBrokerInfo != null) {
							BrokerInfo brokerInfo = new BrokerInfo();
							brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
							brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
							brokerInfo.setPort(ackBrokerInfo.getPort());
							infoList.add(brokerInfo);
						}
					}
				}
				default -> {
				}
			}
		}
		return infoList;
	}

	// 13: 查询服务端路由, 9: 查询请求端路由
	private int getCommandTypeOfRegisterType(ClientRegisterType registerType) {

		// REQUEST_CLUSTER maps to 9; REPLY_CLUSTER and every other value map to 13, so an
		// unrecognised register type queries the server-side route.
		return switch (registerType) {
			case REPLY_CLUSTER -> 13;
			case REQUEST_CLUSTER -> 9;
			default -> 13;
		};
	}


}
