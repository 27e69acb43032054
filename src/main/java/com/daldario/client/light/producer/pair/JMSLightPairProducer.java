/*
 * Wraps a single JMSPairProducer as a light one-to-one producer. Each public method forwards to
 * that instance and returns its result or exception unchanged. The constructors build the producer
 * and mark it ClientType.LIGHT. Sending comes in single, one-way, file and batch forms. The batch
 * overload without a timeout is the only place this class supplies an argument itself, taking the
 * producer's own batch timeout. All other settings live only in the wrapped producer and are read
 * back from it.
 */
package com.daldario.client.light.producer.pair;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendFileResult;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.pair.JMSPairProducer;
import com.daldario.client.producer.topic.JMSTopicProducer;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * 一对一轻量级消息生产者
 * 
 */
public class JMSLightPairProducer {

	/**
	 * Assigned once in the constructor and used by every method, so it is non-null after
	 * construction. It is skipped by default Java serialization because it is transient.
	 */
	protected final transient JMSPairProducer jmsPairProducer;
	private static Logger log = LoggerFactory.getLogger(JMSTopicProducer.class);

	public JMSLightPairProducer() {
		// With no argument the producer group is "DEFAULT_PRODUCER".
		this("DEFAULT_PRODUCER");
	}

	public JMSLightPairProducer(String producerGroup) {
		this.jmsPairProducer = new JMSPairProducer(producerGroup);
		// The producer is marked LIGHT right after creation. The wrapper offers no setter to
		// change the client type afterwards.
		this.jmsPairProducer.setClientType(ClientType.LIGHT);
	}

	/**
	 * 开启生产者
	 * @throws JMSClientException
	 * 
	 */
	public void start() throws JMSClientException {
		// Exceptions from the wrapped start propagate unchanged; no retry happens here.
		this.jmsPairProducer.start();
	}

	/**
	 * 关闭生产者
	 * 
	 */
	public void shutdown() {
		// Declares no checked exceptions, so any failure during shutdown is not reported to the
		// caller as a checked exception.
		this.jmsPairProducer.shutdown();
	}

	/**
	 * 发送一对一消息
	 * @param msg 消息内容
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendResult send(Message msg) throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// Calls the wrapped single-argument send, so the timeout used is whatever that method
		// applies, not one chosen here.
		return this.jmsPairProducer.send(msg);
	}
	
	/**
	 * 发送一对一消息
	 * @param msg 消息内容
	 * @param timeout 超时标志位，单位ms
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendResult send(Message msg, long timeout) throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// The caller's timeout, in milliseconds per the existing comment, is forwarded unchanged.
		return this.jmsPairProducer.send(msg, timeout);
	}
	
	/**
	 * 单向发送一对一消息
	 * @param msg 消息内容
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException 
	 * 
	 */
	public SendResult sendOneway(Message msg) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// Even in one-way mode a SendResult is returned, exactly as the wrapped sendOneway
		// produces it.
		return this.jmsPairProducer.sendOneway(msg);
	}
	
	/**
	 * 单向发送一对一消息
	 * @param msg
	 * @param timeout
	 * @return
	 * @throws JMSBrokerException
	 * @throws RemotingException
	 * @throws JMSClientException
	 * @throws InterruptedException 
	 * 
	 */
	public SendResult sendOneway(Message msg, long timeout) throws JMSBrokerException, RemotingException, JMSClientException, InterruptedException {
		// Same one-way send with an explicit timeout passed through.
		return this.jmsPairProducer.sendOneway(msg, timeout);
	}

	
	/**
	 * 发送文件消息
	 * @param message 消息内容
	 * @param timeout 超时标志位，单位ms
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * @throws IOException
	 * 
	 */
	public SendFileResult sendFile(FileMessage message, long timeout) throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException, IOException {
		// Only a timed form exists for file messages. IOException is declared alongside the send
		// exceptions, so file errors reach the caller.
		return this.jmsPairProducer.sendFile(message, timeout);
	}
	
	/**
	 * 批量发送一对一消息
	 * @param messages 消息内容
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendBatchResult sendBatch(Collection<Message> messages) throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// The timeout is read from the wrapped producer's getSendBatchMsgTimeout at call time, so
		// changing that value on the producer changes the timeout used here. sendBatch(messages,
		// timeout) below skips this lookup.
		return this.jmsPairProducer.sendBatch(messages, this.jmsPairProducer.getSendBatchMsgTimeout());
	}
	
	/**
	 * 批量发送一对一消息（单向发送）
	 * @param messages 消息内容
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendBatchResult sendBatchOneway(Collection<Message> messages) throws JMSClientException, RemotingException,
			JMSBrokerException, InterruptedException {
		// Unlike sendBatch without a timeout, this calls the wrapped one-argument sendBatchOneway
		// and does not look up the batch timeout.
		return this.jmsPairProducer.sendBatchOneway(messages);
	}
	
	/**
	 * 批量发送一对一消息（单向发送）
	 * @param messages 消息内容
	 * @param timeout 超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendBatchResult sendBatchOneway(Collection<Message> messages, long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// The caller's timeout is passed straight through to the wrapped one-way batch send.
		return this.jmsPairProducer.sendBatchOneway(messages, timeout);
	}
	
	/**
	 * 批量发送一对一消息
	 * @param messages 消息内容
	 * @param timeout 超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// The explicit timeout overrides the value that sendBatch(messages) would read from
		// getSendBatchMsgTimeout.
		return this.jmsPairProducer.sendBatch(messages, timeout);
	}
	
	public ProtocolType getProtocolType() {
		return this.jmsPairProducer.getProtocolType();
	}

	public void setProtocolType(ProtocolType protocolType) {
		this.jmsPairProducer.setProtocolType(protocolType);
	}

	public String getClientId() {
		return this.jmsPairProducer.getClientId();
	}

	public void setClientId(String clientId) {
		this.jmsPairProducer.setClientId(clientId);
	}

	public ClientConfig getClientConfig() {
		// Delegates to the producer's own getClientConfig instead of returning the producer
		// itself, as the pull consumer wrapper does.
		return this.jmsPairProducer.getClientConfig();
	}

	public Integer getDefaultPersistence() {
		return this.jmsPairProducer.getDefaultPersistence();
	}

	public void setDefaultPersistence(Integer defaultPersistence) {
		this.jmsPairProducer.setDefaultPersistence(defaultPersistence);
	}

	public Integer getManagerReconnectCount() {
		return this.jmsPairProducer.getManagerReconnectCount();
	}
	
	public void setManagerReconnectCount(Integer managerReconnectCount) {
		this.jmsPairProducer.setManagerReconnectCount(managerReconnectCount);
	}

	public Integer getBrokerReconnectCount() {
		return this.jmsPairProducer.getBrokerReconnectCount();
	}

	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		this.jmsPairProducer.setBrokerReconnectCount(brokerReconnectCount);
	}

	public BreakPointState getBreakPointTrans() {
		return this.jmsPairProducer.getBreakPointTrans();
	}

	public void setBreakPointTrans(BreakPointState breakPointTrans) {
		// The break-point state is stored on the wrapped producer; nothing in this class reads it.
		this.jmsPairProducer.setBreakPointTrans(breakPointTrans);
	}

	public int getUserProxy() {
		return this.jmsPairProducer.getUserProxy();
	}

	public void userProxy(int userProxy) {
		// Named userProxy rather than setUserProxy; it is the setter paired with getUserProxy.
		this.jmsPairProducer.userProxy(userProxy);
	}

	public String getConfigPath() {
		return this.jmsPairProducer.getConfigPath();
	}

	public void setConfigPath(String configPath) {
		this.jmsPairProducer.setConfigPath(configPath);
	}

	public String getNamesrvAddr() {
		return this.jmsPairProducer.getNamesrvAddr();
	}

	public void setNamesrvAddr(String namesrvAddr) throws JMSClientException {
		// Declares JMSClientException, so the wrapped setter can fail here, unlike most setters in
		// this class.
		this.jmsPairProducer.setNamesrvAddr(namesrvAddr);
	}

	public int getClientCallbackExecutorThreads() {
		return this.jmsPairProducer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		this.jmsPairProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	public long getPullTimeDelayMillsWhenException() {
		return this.jmsPairProducer.getPullTimeDelayMillsWhenException();
	}

	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.jmsPairProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}

	public String getDomain() {
		return this.jmsPairProducer.getDomain();
	}

	public void setDomain(String domain) throws JMSClientException {
		// The same checked-exception contract as setNamesrvAddr applies.
		this.jmsPairProducer.setDomain(domain);
	}

	public String getUsername() {
		return this.jmsPairProducer.getUsername();
	}

	public void setUsername(String username) {
		this.jmsPairProducer.setUsername(username);
	}

	public String getPassword() {
		return this.jmsPairProducer.getPassword();
	}

	public void setPassword(String password) {
		// The password is held as a plain String in the wrapped producer and returned unchanged by
		// getPassword.
		this.jmsPairProducer.setPassword(password);
	}

	public String getNamesrvRestfulAddr() {
		return this.jmsPairProducer.getNamesrvRestfulAddr();
	}

	public void setNamesrvRestfulAddr(String namesrvRestfulAddr) {
		this.jmsPairProducer.setNamesrvRestfulAddr(namesrvRestfulAddr);
	}
	
	public int getHeartbeatInterval() {
		return this.jmsPairProducer.getHeartbeatInterval();
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.jmsPairProducer.setHeartbeatInterval(heartbeatInterval);
	}
	
	public int getRetryTimesWhenSendFailed() {
		return this.jmsPairProducer.getRetryTimesWhenSendFailed();
	}

	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		this.jmsPairProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}

	/**
	 * 用户设置最大消息体大小
	 * @param maxMessageSize
	 * 
	 */
	public void setMaxMessageSize(int maxMessageSize) {
		// Forwarded without any range check here; there is no matching getter in this wrapper.
		this.jmsPairProducer.setMaxMessageSize(maxMessageSize);
	}

	/**
	 * 用户设置客户端发送速度
	 * @param writeLimit
	 * 
	 */
	public void setSpeedLimit(int writeLimit) {
		// Forwarded unchanged to the wrapped producer's setSpeedLimit; this wrapper keeps no copy
		// of the limit.
		this.jmsPairProducer.setSpeedLimit(writeLimit);
	}

}
