/*
 * Request client that callers configure and then use to send request messages. The constructor
 * creates a JMSClientImpl and passes this object to it, so the impl reads this client's id, mode,
 * broker and retry settings at start and send time. setBrokerAddr must come before start, because
 * start rejects direct mode with an empty address and cluster mode with an empty domain. start,
 * shutdown and both request methods only delegate to the impl.
 */
package com.daldario.client.request;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.exception.RequestTimeoutException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.SendRequestResult;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送功能主类
 */
public class JMSClient extends ClientConfig implements JMSRequest {
	protected final transient JMSClientImpl jmsClientImpl;
	private static Logger log = LoggerFactory.getLogger(JMSClient.class);
	
	private String jmsClientGroup;
	
	private String jmsClientId;
	
	private ClientRegisterType clientRegisterType = ClientRegisterType.REQUEST;
	
	private String brokerAddr;
	
	private TopicBrokerInfo brokerInfo;
	
	private boolean clusterMode = false;
	
	/**
	 * Used only for SYNC sends: the default of 3 gives up to 4 attempts per request.
	 */
	private int retryTimesWhenSendFailed = 3;

	public JMSClient() {
		this("DEFAULT_CLIENT_GROUP");
	}

	public JMSClient(String jmsClientGroup) {
		this.jmsClientGroup = jmsClientGroup;
		// The random id from MessageIdUtils is the producer id used when registering with the
		// client instance and brokers; start fails if that id is already registered.
		this.jmsClientId = MessageIdUtils.getRandomUUID(16);
		this.jmsClientImpl = new JMSClientImpl(this);
	}

	@Override
	public void start() throws JMSClientException {
		this.jmsClientImpl.start(true,this);
	}

	@Override
	public void shutdown() {
		this.jmsClientImpl.shutdown();
	}

	@Override
	public SendRequestResult request(RequestMessage msg,long timeout)
			throws RequestTimeoutException, JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// A message whose replyModel is 1 is sent one-way, even through this blocking call.
		return this.jmsClientImpl.sendSync(msg,timeout);
	}

	@Override
	public void request(RequestMessage msg, RequestCallback requestCallback,long timeout)
			throws JMSClientException, RemotingException, InterruptedException, JMSBrokerException {
		// Returns once the send is queued; the result or any failure reaches requestCallback.
		this.jmsClientImpl.sendAsync(msg, requestCallback,timeout);
	}
	
	public String getJmsClientGroup() {
		return jmsClientGroup;
	}

	public void setJmsClientGroup(String jmsClientGroup) {
		this.jmsClientGroup = jmsClientGroup;
	}

	public String getJmsClientId() {
		return jmsClientId;
	}

	/**
	 * Derived from clusterMode on every call, so it follows the latest setBrokerAddr.
	 */
	public ClientRegisterType getClientRegisterType() {
		return isClusterMode() ? ClientRegisterType.REQUEST_CLUSTER : ClientRegisterType.REQUEST;
	}

	public String getBrokerAddr() {
		return brokerAddr;
	}

	/**
	 * In cluster mode the address is passed on as the name server address, brokerAddr becomes null
	 * and brokerInfo keeps its old value. In direct mode the address is normalized by Validators
	 * and resolved into brokerInfo, which direct-mode sends later use.
	 */
	public void setBrokerAddr(String brokerAddr,boolean clusterMode) throws JMSClientException {
		this.clusterMode = clusterMode;
		if(clusterMode==true) {
			super.setNamesrvAddr(brokerAddr);
			this.brokerAddr = null;
		} else {
			this.brokerAddr = Validators.getBrokerAddr(brokerAddr);
			this.brokerInfo = TopicBrokerInfo.getBrokerInfo(this.brokerAddr);
		}
	}

	public boolean isClusterMode() {
		return this.clusterMode;
	}

	@Override
	public int getRetryTimesWhenSendFailed() {
		return retryTimesWhenSendFailed;
	}

	public TopicBrokerInfo getBrokerInfo() {
		return brokerInfo;
	}
}
