/*
 * Wraps one remoting client shared by producers and consumers. The constructor copies the protocol
 * type and speed limit from the client config into the Netty config, then picks a UDP or Netty
 * transport from that protocol type. Callers start the wrapper, open connections, register or
 * unregister with a manager address, take pulled messages, and shut it down. Registration builds a
 * message that carries the local socket address of the connection and sends it synchronously. Any
 * nonzero speed limit the server returns is applied to the same transport.
 */
package com.daldario.client.factory;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.MessageUtils;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.message.BuildMessage;
import com.daldario.client.remoting.InvokePullCallback;
import com.daldario.client.remoting.RemotingClient;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.netty.MessageEncoderUtils;
import com.daldario.client.remoting.netty.NettyRemotingClient;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.remoting.udp.UdpRemotingClient;
import com.daldario.client.request.common.RequestMessage;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * 
 * @desc  生产者与消费者连接管理器客户端API基础组件
 *
 */
public class JMSClientBaseApi{
	private Logger log = LoggerFactory.getLogger(JMSClientBaseApi.class);	
	private final RemotingClient remotingClient;
	private ClientConfig clientConfig;
	/**
	 * The passed Netty config is changed before the transport is chosen, so the protocol check
	 * below sees the client config's protocol type rather than the value the Netty config held
	 * before.
	 */
	public JMSClientBaseApi(NettyClientConfig nettyClientConfig,ClientConfig clientConfig){
		this.clientConfig = clientConfig;
		nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
		nettyClientConfig.setSpeedLimit(this.clientConfig.getSpeedLimit());
		if(nettyClientConfig.getProtocolType()==ProtocolType.UDP){
			this.remotingClient = new UdpRemotingClient(nettyClientConfig);
		}else{
			this.remotingClient = new NettyRemotingClient(nettyClientConfig);			
		}
	}
	public RemotingClient getRemotingClient() {
		return remotingClient;
	}
	/**
	 * Start and shutdown go straight to the single transport, so they act on every connection this
	 * wrapper has opened.
	 */
	public void start() {
		this.remotingClient.start();
	}
	public void shutdown() {
		this.remotingClient.shutdown();
	}
	/**
	 * 根据地址创建 连接通道
	 */
	public Channel getAndCreateConnection(String addr) throws InterruptedException, RemotingConnectException {	
		return this.remotingClient.getAndCreateConnection(addr);
	}	
	
	protected boolean registerOrUnRegisterClient(String addr,String clientId,long timeoutMillis,
			int commandType,long identifier,String username,String password,ClientRegisterType registerType) throws InterruptedException, RemotingTimeoutException,RemotingSendRequestException, RemotingConnectException{
		BuildMessage buildMessage = new BuildMessage();
		buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);		
        // The connection is opened before sending so the message can carry the local IP and port;
        // if no channel comes back, the message goes out without them.
        Channel channel = this.getAndCreateConnection(addr);
        if(channel!=null){
        	InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
        	// The IP is converted to an int through IpUtils before it is stored, so the message
        	// carries the address as a number and not as text.
        	buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
        	buildMessage.setPort(insocket.getPort());
        }
		CommonMessage commonMessage = MessageUtils.buildManagerRegisterRequest(buildMessage, username, password);
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		// The request goes to the same address, so the transport can use the channel opened above.
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		// Success is the status code equal to the ordinal of BN_SUCCESS, so reordering the
		// ResponseCode constants changes which status counts as success.
		if(ResponseCode.BN_SUCCESS.ordinal()==response.getStatusCode()){
			ClientMessageData.Client client = (ClientMessageData.Client) response.getMessage();
			if(client==null){
				return false;
			}
			long speedJudgeSize = client.getSpeedJudgeSize();
			log.info("JMSClient [{}] get speedLimit {}kb/s from server.",clientId,speedJudgeSize);
			// A zero speed judge size keeps the current limit; any other value is cast to int and
			// replaces the transport's limit.
			if(speedJudgeSize!=0){
				this.remotingClient.setSpeedLimit((int) speedJudgeSize);
			}
			// The call counts as successful only when the server returns a client whose client id
			// is not null.
			return client.getClientId()!=null;
		}else{
			// Every non-success status surfaces as an InterruptedException whose message is the
			// status code in brackets followed by the remark.
			throw new InterruptedException("["+response.getStatusCode()+"]"+response.getRemark());
		}
	}
	public void closeAddr(String addr) {
		this.remotingClient.closeChannel(addr);
	}
	
	public List<RequestMessage> takeMessages(int batchSize, long timeoutMillis) {
		return this.remotingClient.takeMessages(batchSize,timeoutMillis);
	}
	/**
	 * This overload delivers the batch to the callback instead of returning a list.
	 */
	public void takeMessages(int batchSize, InvokePullCallback pullCallback,long timeoutMillis) {
		 this.remotingClient.takeAsyncMessages(batchSize,pullCallback,timeoutMillis);
	}
}
