/*
 * Gives light clients a queue-based pull consumer by wrapping one TLQPairPullConsumer and
 * forwarding its methods. Unlike TLQLightPullConsumer, subscribing takes a queue name, and
 * pullMessage takes no pull type, offset or batch size, only an optional timeout. The constructor
 * tags the wrapped consumer with the LIGHT client type. Beyond that the wrapper keeps no state, so
 * configuration, lifecycle and acknowledgement all live in the wrapped object.
 */
package com.pelbevia.client.light.consumer.pair;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.pair.TLQPairPullConsumer;
import com.pelbevia.client.consumer.pair.TLQPairPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;

/**
 * 点对点模式拉取消息
 */
public class TLQLightPairPullConsumer {
	/**
	 * The single wrapped consumer. It is final, so this wrapper always drives the same one, and
	 * protected, so subclasses can reach it directly.
	 */
	protected final transient TLQPairPullConsumer tlqPairPullConsumer;
	
	public TLQLightPairPullConsumer() {
		// Falls back to the group name "DEFAULT_CONSUMER" when the caller gives none.
		this("DEFAULT_CONSUMER");
	}
	
	public TLQLightPairPullConsumer(String consumerGroup){
		tlqPairPullConsumer = new TLQPairPullConsumer(consumerGroup);
		// Marks the consumer as a LIGHT client before any setter or start can reach it through
		// this wrapper.
		tlqPairPullConsumer.setClientType(ClientType.LIGHT);
	}
	
	public String getConsumerGroup() {
		return tlqPairPullConsumer.getConsumerGroup();
	}
	
	public void setConsumerGroup(String consumerGroup) {
		tlqPairPullConsumer.setConsumerGroup(consumerGroup);
	}
	
	public long getConsumerPullTimeoutMillis() {
		return tlqPairPullConsumer.getConsumerPullTimeoutMillis();
	}
	
	public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
		tlqPairPullConsumer.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
	}

	public void start() throws TLQClientException {
		tlqPairPullConsumer.start();
	}

	public void shutdown() {
		tlqPairPullConsumer.shutdown();
	}

	/**
	 * Takes a queue name where the topic consumer takes a topic name; the value is forwarded
	 * unchanged.
	 */
	public void subscribe(String queueName) throws TLQClientException {
		tlqPairPullConsumer.subscribe(queueName);
	}

	public void subscribeBySql(String queueName, String expression) throws TLQClientException {
		tlqPairPullConsumer.subscribeBySql(queueName, expression);
	}
	
	/**
	 * Takes no offset or count, so which messages come back is decided by the wrapped consumer;
	 * the overload below adds a timeout.
	 */
	public PullResult pullMessage() throws TLQClientException,
			RemotingException, TLQBrokerException, InterruptedException {
		return tlqPairPullConsumer.pullMessage();
	}
	
	public PullResult pullMessage(long timeout) throws TLQClientException,
			RemotingException, TLQBrokerException, InterruptedException {
		return tlqPairPullConsumer.pullMessage(timeout);
	}

	/**
	 * Forwards downloadffp as the download target. Unlike the plain message pulls, it can also
	 * throw IOException.
	 */
	public DownloadResult pullFileMessage(String downloadffp, long timeout)
			throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException, IOException {
		return tlqPairPullConsumer.pullFileMessage(downloadffp, timeout);
	}

	/**
	 * Still takes a TopicBrokerInfo in queue mode, yet this class has no method that returns one.
	 */
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo tbi)
			throws InterruptedException, TLQClientException {
		tlqPairPullConsumer.consumerCommitAck(consumerAck, tbi);
	}
	
	public String getConsumerId() {
		return tlqPairPullConsumer.getConsumerId();
	}
	
	public int getPutGet() {
		return tlqPairPullConsumer.getPutGet();
	}
	
	public int getRecvBufSize() {
		return tlqPairPullConsumer.getRecvBufSize();
	}
	
	/**
	 * This is the same flag that the topic consumer reads with getAutoCommit.
	 */
	public boolean isAutoCommit() {
		return tlqPairPullConsumer.isAutoCommit();
	}
	
	public void setAutoCommit(boolean autoCommit)  {
		tlqPairPullConsumer.setAutoCommit(autoCommit);
	}
	
	/**
	 * Read-only here: unlike the topic consumer, this wrapper offers no setModeType.
	 */
	public ModeType getModeType() {
		return tlqPairPullConsumer.getModeType();
	}
	
	/**
	 * Hands out the implementation behind the wrapped consumer, so callers can bypass this
	 * wrapper.
	 */
	public TLQPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
		return tlqPairPullConsumer.getDefaultMQPullConsumerImpl();
	}
	
	public ProtocolType getProtocolType() {
		return tlqPairPullConsumer.getProtocolType();
	}
	
	public void setProtocolType(ProtocolType protocolType)  {
		tlqPairPullConsumer.setProtocolType(protocolType);
	}
	
	public String getClientId()  {
		return tlqPairPullConsumer.getClientId();
	}
	
	public void setClientId(String clientId)  {
		tlqPairPullConsumer.setClientId(clientId);
	}

	public ClientConfig getClientConfig(){
		// Returns the wrapped consumer itself as a ClientConfig, so changes made through it affect
		// this consumer.
		return tlqPairPullConsumer;
	}

	public Integer getManagerReconnectCount(){
		return tlqPairPullConsumer.getManagerReconnectCount();
	}

	public void setManagerReconnectCount(Integer managerReconnectCount){
		tlqPairPullConsumer.setManagerReconnectCount(managerReconnectCount);
	}

	public Integer getBrokerReconnectCount(){
		return tlqPairPullConsumer.getBrokerReconnectCount();
	}

	public void setBrokerReconnectCount(Integer brokerReconnectCount){
		tlqPairPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
	}

	public int getUserProxy(){
		return tlqPairPullConsumer.getUserProxy();
	}

	public void userProxy(int userProxy){
		tlqPairPullConsumer.userProxy(userProxy);
	}

	public String getConfigPath(){
		return tlqPairPullConsumer.getConfigPath();
	}

	public void setConfigPath(String configPath){
		tlqPairPullConsumer.setConfigPath(configPath);
	}

	public String getNamesrvAddr(){
		return tlqPairPullConsumer.getNamesrvAddr();
	}

	/**
	 * This setter and setDomain can throw TLQClientException from the wrapped consumer; most other
	 * setters here cannot.
	 */
	public void setNamesrvAddr(String namesrvAddr) throws TLQClientException{
		tlqPairPullConsumer.setNamesrvAddr(namesrvAddr);
	}

	public int getClientCallbackExecutorThreads(){
		return tlqPairPullConsumer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads){
		tlqPairPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	public long getPullTimeDelayMillsWhenException() {
		return tlqPairPullConsumer.getPullTimeDelayMillsWhenException();
	}

	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		tlqPairPullConsumer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}

	public String getDomain(){
		return tlqPairPullConsumer.getDomain();
	}

	public void setDomain(String domain) throws TLQClientException{
		tlqPairPullConsumer.setDomain(domain);
	}

	public int getHeartbeatWorkInterval(){
		return tlqPairPullConsumer.getHeartbeatWorkInterval();
	}

	public void setHeartbeatWorkInterval(int heartbeatInterval){
		tlqPairPullConsumer.setHeartbeatWorkInterval(heartbeatInterval);
	}

	public int getRetryTimesWhenSendFailed() {
		return tlqPairPullConsumer.getRetryTimesWhenSendFailed();
	}

	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		tlqPairPullConsumer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}
	
	/**
	 * Credentials are write-only: both values go only to the wrapped consumer, and no getter is
	 * offered.
	 */
	public void setUsername(String username) {
		tlqPairPullConsumer.setUsername(username);
	}

	public void setPassword(String password) {
		tlqPairPullConsumer.setPassword(password);
	}
}
