/*
 * Gives light clients a topic pull consumer by wrapping one TLQPullConsumer and forwarding its
 * methods. The constructor creates that consumer for a group and tags it with the LIGHT client
 * type. After that the wrapper holds no state of its own, so configuration, lifecycle,
 * subscription, pulling and acknowledgement all live in the wrapped object. The wrapper adds no
 * checks, so any rule on call order among start, subscribe, pullMessage and shutdown is enforced,
 * if at all, by TLQPullConsumer.
 */
package com.pelbevia.client.light.consumer;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;
import java.util.Set;

public class TLQLightPullConsumer {
	/**
	 * The single wrapped consumer. It is final, so a wrapper always drives the same consumer, and
	 * protected, so subclasses can call it directly.
	 */
	protected final transient TLQPullConsumer defaultMQPullConsumer;
	
	public TLQLightPullConsumer() {
		// Falls back to the group name "DEFAULT_CONSUMER" when the caller gives none.
		this("DEFAULT_CONSUMER");
	}
	
	public TLQLightPullConsumer(String consumerGroup) {
		defaultMQPullConsumer = new TLQPullConsumer(consumerGroup);
		// Tags the consumer as a LIGHT client right after creation, before any setter or start can
		// reach it through this wrapper.
		defaultMQPullConsumer.setClientType(ClientType.LIGHT);
	}
	
	public String getConsumerGroup() {
		return defaultMQPullConsumer.getConsumerGroup();
	}
	
	public void setConsumerGroup(String consumerGroup) {
		// Replaces the group given to the constructor on the wrapped consumer; the wrapper does
		// not check whether the consumer has already started.
		defaultMQPullConsumer.setConsumerGroup(consumerGroup);
	}
	
	public long getConsumerPullTimeoutMillis() {
		return defaultMQPullConsumer.getConsumerPullTimeoutMillis();
	}
	
	public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
		defaultMQPullConsumer.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
	}

	public void start() throws TLQClientException {
		defaultMQPullConsumer.start();
	}

	public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException {
		return defaultMQPullConsumer.getTopicBrokerInfoList();
	}

	/**
	 * Declares no checked exception, unlike start, so it can run in cleanup code without a try
	 * block.
	 */
	public void shutdown() {
		defaultMQPullConsumer.shutdown();
	}

	public void subscribe(String topicName) throws TLQClientException {
		defaultMQPullConsumer.subscribe(topicName);
	}
	
	/**
	 * Works like subscribe, but also passes the expression string along with the topic unchanged.
	 */
	public void subscribeBySql(String topicName, String expression) throws TLQClientException {
		defaultMQPullConsumer.subscribeBySql(topicName, expression);
	}

	/**
	 * Passes pullType, consumerOffset and maxNums unchanged. This overload takes no timeout
	 * argument, so any wait limit is left to the wrapped consumer; the overload below adds an
	 * explicit timeout.
	 */
	public PullResult pullMessage(PullType pullType, long consumerOffset,
			int maxNums) throws TLQClientException, RemotingException, TLQBrokerException,
			InterruptedException {
		return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums);
	}

	public PullResult pullMessage(PullType pullType,
			long consumerOffset, int  maxNums, long timeout) throws TLQClientException,
			RemotingException, TLQBrokerException, InterruptedException {
		return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
	}

	/**
	 * Forwards a file pull into path. Unlike the plain message pulls, it can also throw
	 * IOException.
	 */
	public DownloadResult pullFileMessage(String path, PullType pullType,
			long consumerOffset, long timeout)
			throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException, IOException {
		return defaultMQPullConsumer.pullFileMessage(path, pullType, consumerOffset, timeout);
	}
	
	/**
	 * Hands out the implementation object behind the wrapped consumer, so callers can act on it
	 * without going through this wrapper.
	 */
	public TLQPullConsumerImpl getdefaultMQPullConsumer() {
		return defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
	}

	/**
	 * The wrapper keeps no record of acks; the ConsumerAck and its TopicBrokerInfo go straight to
	 * the wrapped consumer.
	 */
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo tbi)
			throws InterruptedException, TLQClientException {
		defaultMQPullConsumer.consumerCommitAck(consumerAck, tbi);
	}
	
	public String getConsumerId() {
		return defaultMQPullConsumer.getConsumerId();
	}
	
	public int getPutGet() {
		return defaultMQPullConsumer.getPutGet();
	}
	
	public int getRecvBufSize() {
		return defaultMQPullConsumer.getRecvBufSize();
	}

	public ModeType getModeType(){
		return defaultMQPullConsumer.getModeType();
	}

	public void setModeType(ModeType modeType){
		defaultMQPullConsumer.setModeType(modeType);
	}

	public SubscribeType getSubscribeType(){
		return defaultMQPullConsumer.getSubscribeType();
	}

	public void setSubscribeType(SubscribeType subscribeType){
		defaultMQPullConsumer.setSubscribeType(subscribeType);
	}

	public ProtocolType getProtocolType(){
		return defaultMQPullConsumer.getProtocolType();
	}

	public void setProtocolType(ProtocolType protocolType){
		defaultMQPullConsumer.setProtocolType(protocolType);
	}

	public String getClientId(){
		return defaultMQPullConsumer.getClientId();
	}

	public void setClientId(String clientId){
		defaultMQPullConsumer.setClientId(clientId);
	}
	
	public ClientConfig getClientConfig(){
		// Returns the wrapped consumer itself, typed as ClientConfig, so settings changed through
		// the result also change this consumer.
		return defaultMQPullConsumer;
	}

	public Integer getManagerReconnectCount(){
		return defaultMQPullConsumer.getManagerReconnectCount();
	}

	public void setManagerReconnectCount(Integer managerReconnectCount){
		defaultMQPullConsumer.setManagerReconnectCount(managerReconnectCount);
	}

	public Integer getBrokerReconnectCount(){
		return defaultMQPullConsumer.getBrokerReconnectCount();
	}

	public void setBrokerReconnectCount(Integer brokerReconnectCount){
		defaultMQPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
	}

	public int getUserProxy(){
		return defaultMQPullConsumer.getUserProxy();
	}

	public void userProxy(int userProxy){
		defaultMQPullConsumer.userProxy(userProxy);
	}

	public String getConfigPath(){
		return defaultMQPullConsumer.getConfigPath();
	}

	public void setConfigPath(String configPath){
		defaultMQPullConsumer.setConfigPath(configPath);
	}

	public String getNamesrvAddr(){
		return defaultMQPullConsumer.getNamesrvAddr();
	}

	/**
	 * Unlike most setters here, this one and setDomain can throw TLQClientException from the
	 * wrapped consumer, so callers must handle it.
	 */
	public void setNamesrvAddr(String namesrvAddr) throws TLQClientException{
		defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
	}

	public int getClientCallbackExecutorThreads(){
		return defaultMQPullConsumer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads){
		defaultMQPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	public long getPullTimeDelayMillsWhenException() {
		return defaultMQPullConsumer.getPullTimeDelayMillsWhenException();
	}

	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		defaultMQPullConsumer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}

	public String getDomain(){
		return defaultMQPullConsumer.getDomain();
	}

	public void setDomain(String domain) throws TLQClientException{
		defaultMQPullConsumer.setDomain(domain);
	}

	public int getHeartbeatWorkInterval(){
		return defaultMQPullConsumer.getHeartbeatWorkInterval();
	}

	public void setHeartbeatWorkInterval(int heartbeatWorkInterval){
		defaultMQPullConsumer.setHeartbeatWorkInterval(heartbeatWorkInterval);
	}

	public int getRetryTimesWhenSendFailed() {
		return defaultMQPullConsumer.getRetryTimesWhenSendFailed();
	}

	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		defaultMQPullConsumer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}
	
	/**
	 * Forwards the auto-commit flag unchanged; the pair consumer exposes the same flag through
	 * isAutoCommit instead.
	 */
	public boolean getAutoCommit() {
		return defaultMQPullConsumer.getAutoCommit();
	}
	
	public void setAutoCommit(boolean autoCommit)  {
		defaultMQPullConsumer.setAutoCommit(autoCommit);
	}

	/**
	 * Of the two light pull wrappers, only this one exposes the MD5 check flag.
	 */
	public boolean isCheckFileMD5(){
		return defaultMQPullConsumer.isCheckFileMD5();
	}

	public void setCheckFileMD5(boolean checkFileMD5){
		defaultMQPullConsumer.setCheckFileMD5(checkFileMD5);
	}
	
	/**
	 * Username and password are write-only here: both go only to the wrapped consumer, and this
	 * class offers no getter for either.
	 */
	public void setUsername(String username) {
		defaultMQPullConsumer.setUsername(username);
	}

	public void setPassword(String password) {
		defaultMQPullConsumer.setPassword(password);
	}
}
