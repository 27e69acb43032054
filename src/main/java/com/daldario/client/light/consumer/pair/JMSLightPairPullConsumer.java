/*
 * Thin wrapper around one pair pull consumer, which it creates and marks as a light client. Every
 * method forwards to that consumer, so the consumer's own call order, validation and exceptions
 * apply unchanged. Callers configure it through the setters, then start it. They subscribe by
 * queue name or by queue plus an expression, pull messages or files, commit acknowledgements, and
 * shut it down. No state is kept here apart from the wrapped consumer.
 */
package com.daldario.client.light.consumer.pair;

import com.daldario.client.common.ClientType;
import com.daldario.client.common.ModeType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.consumer.pair.JMSPairPullConsumerImpl;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;

import java.io.IOException;

public class JMSLightPairPullConsumer {

	/**
	 * Set once in the constructor and never replaced; transient leaves it out of Java
	 * serialization of this wrapper.
	 */
	protected final transient JMSPairPullConsumer jmsPairPullConsumer;

	public JMSLightPairPullConsumer() { 
		// The no-argument form uses the literal group name "DEFAULT_CONSUMER".
		this("DEFAULT_CONSUMER");
	}
	
	public JMSLightPairPullConsumer(String consumerGroup) { 
		jmsPairPullConsumer = new JMSPairPullConsumer(consumerGroup);
		// The client type is set right after construction, so every later call sees the consumer
		// as LIGHT.
		jmsPairPullConsumer.setClientType(ClientType.LIGHT);
	}
	public String getConsumerGroup() {
		return jmsPairPullConsumer.getConsumerGroup();
	}
	public void setConsumerGroup(String consumerGroup) {
		jmsPairPullConsumer.setConsumerGroup(consumerGroup);
	}
	public long getConsumerPullTimeoutMillis() {
		return jmsPairPullConsumer.getConsumerPullTimeoutMillis();
	}
	public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
		jmsPairPullConsumer.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
	}
	public void start() throws JMSClientException {
		jmsPairPullConsumer.start();
	}
	public void shutdown() {
		jmsPairPullConsumer.shutdown();
	}
	public void subscribe(String queueName) throws JMSClientException {
		jmsPairPullConsumer.subscribe(queueName);
	}
	/**
	 * The expression string is passed on as given; parsing it and reporting any error happen in
	 * the wrapped consumer.
	 */
	public void subscribeBySql(String queueName, String expression) throws JMSClientException {
		jmsPairPullConsumer.subscribeBySql(queueName, expression);
	}
	public PullResult pullMessage() throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		return jmsPairPullConsumer.pullMessage();
	}
	/**
	 * This overload passes a timeout for this one pull to the consumer; the overload without one
	 * leaves the choice to the consumer.
	 */
	public PullResult pullMessage(long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		return jmsPairPullConsumer.pullMessage(timeout);
	}
	/**
	 * The path and timeout go straight through; writing the file and any IOException come from the
	 * wrapped consumer.
	 */
	public DownloadResult pullFileMessage(String path,long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
		return jmsPairPullConsumer.pullFileMessage(path,timeout);
	}
	/**
	 * An acknowledgement needs both the ack and the broker info of the queue the messages came
	 * from.
	 */
	public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo messageQueue) throws InterruptedException, JMSClientException {
		jmsPairPullConsumer.consumerCommitAck(consumerAck, messageQueue);
	}
	public String getConsumerId() {
		return jmsPairPullConsumer.getConsumerId();
	}
	public int getPutGet() {
		return jmsPairPullConsumer.getPutGet();
	}
	public int getRecvBufSize() {
		return jmsPairPullConsumer.getRecvBufSize();
	}
	public boolean isAutoCommit() {
		return jmsPairPullConsumer.isAutoCommit();
	}
	public void setAutoCommit(boolean autoCommit) {
		jmsPairPullConsumer.setAutoCommit(autoCommit);
	}
	public ModeType getModeType() {
		return jmsPairPullConsumer.getModeType();
	}
	/**
	 * Exposes the wrapped consumer's implementation object, so callers can reach it without going
	 * through this wrapper.
	 */
	public JMSPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
		return jmsPairPullConsumer.getDefaultMQPullConsumerImpl();
	}
	public ProtocolType getProtocolType() {
		return jmsPairPullConsumer.getProtocolType();
	}
	public void setProtocolType(ProtocolType protocolType) {
		jmsPairPullConsumer.setProtocolType(protocolType);
	}
	public String getClientId() {
		return jmsPairPullConsumer.getClientId();
	}
	public void setClientId(String clientId) {
		jmsPairPullConsumer.setClientId(clientId);
	}
	public ClientConfig getClientConfig() {
		// Returns the wrapped consumer itself, which is a ClientConfig; changes made through the
		// returned object act directly on this consumer.
		return jmsPairPullConsumer;
	}	
	public Integer getDefaultPersistence() {
		return jmsPairPullConsumer.getDefaultPersistence();
	}
	public void setDefaultPersistence(Integer defaultPersistence) {
		jmsPairPullConsumer.setDefaultPersistence(defaultPersistence);
	}
	public Integer getManagerReconnectCount() {
		return jmsPairPullConsumer.getManagerReconnectCount();
	}
	public void setManagerReconnectCount(Integer managerReconnectCount) {
		jmsPairPullConsumer.setManagerReconnectCount(managerReconnectCount);
	}
	public Integer getBrokerReconnectCount() {
		return jmsPairPullConsumer.getBrokerReconnectCount();
	}
	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		jmsPairPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
	}
	public int getUserProxy() {
		return jmsPairPullConsumer.getUserProxy();
	}
	/**
	 * Named without a set prefix, as on the wrapped consumer; it pairs with getUserProxy.
	 */
	public void userProxy(int userProxy) {
		jmsPairPullConsumer.userProxy(userProxy);
	}
	public String getConfigPath() {
		return jmsPairPullConsumer.getConfigPath();
	}
	public void setConfigPath(String configPath) {
		jmsPairPullConsumer.setConfigPath(configPath);
	}
	public String getNamesrvAddr() {
		return jmsPairPullConsumer.getNamesrvAddr();
	}
	/**
	 * Unlike most setters here, the name-server address and domain setters declare
	 * JMSClientException, so a value can be rejected at the moment it is set.
	 */
	public void setNamesrvAddr(String namesrvAddr) throws JMSClientException {
		jmsPairPullConsumer.setNamesrvAddr(namesrvAddr);
	}
	public int getClientCallbackExecutorThreads() {
		return jmsPairPullConsumer.getClientCallbackExecutorThreads();
	}
	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		jmsPairPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}
	public long getPullTimeDelayMillsWhenException() {
		return jmsPairPullConsumer.getPullTimeDelayMillsWhenException();
	}
	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		jmsPairPullConsumer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}
	public String getDomain() {
		return jmsPairPullConsumer.getDomain();
	}
	public void setDomain(String domain) throws JMSClientException {
		jmsPairPullConsumer.setDomain(domain);
	}
	public String getUsername() {
		return jmsPairPullConsumer.getUsername();
	}
	public void setUsername(String username) {
		jmsPairPullConsumer.setUsername(username);
	}
	public String getPassword() {
		return jmsPairPullConsumer.getPassword();
	}
	public void setPassword(String password) {
		jmsPairPullConsumer.setPassword(password);
	}
	public String getNamesrvRestfulAddr() {
		return jmsPairPullConsumer.getNamesrvRestfulAddr();
	}
	public void setNamesrvRestfulAddr(String namesrvRestfulAddr) {
		jmsPairPullConsumer.setNamesrvRestfulAddr(namesrvRestfulAddr);
	}
	public int getHeartbeatInterval() {
		return jmsPairPullConsumer.getHeartbeatInterval();
	}
	public void setHeartbeatInterval(int heartbeatInterval) {
		jmsPairPullConsumer.setHeartbeatInterval(heartbeatInterval);
	}
	public int getRetryTimesWhenSendFailed() {
		return jmsPairPullConsumer.getRetryTimesWhenSendFailed();
	}
	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		jmsPairPullConsumer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}
	/**
	 * Only a setter is forwarded for the speed limit; this wrapper has no matching getter.
	 */
	public void setSpeedLimit(int writeLimit) {
		jmsPairPullConsumer.setSpeedLimit(writeLimit);
	}
	
}
