/*
 * Wraps a single JMSTopicPullConsumer as a light topic pull client. Each public method forwards
 * its arguments unchanged to that one instance and returns its result or exception as is. The
 * constructors build the wrapped consumer and tag it ClientType.LIGHT. Only the final reference is
 * kept here, so every setting, subscription and connection lives in the wrapped consumer, and the
 * getters read back its current state. This class enforces no call order between the setters,
 * start, subscribe, the pull methods, consumerCommitAck and shutdown; any order they need is up to
 * the wrapped consumer.
 */
package com.daldario.client.light.consumer.topic;

import com.daldario.client.common.ClientType;
import com.daldario.client.common.ModeType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.QueryOffsetsResult;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.topic.JMSTopicPullConsumer;
import com.daldario.client.consumer.topic.JMSTopicPullConsumerImpl;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * 主题轻量级消息消费者
 * 
 */
public class JMSLightTopicPullConsumer {

	/**
	 * Assigned once in the constructor and read by every method, so it is non-null after
	 * construction. Marked transient, so default Java serialization skips it.
	 */
	protected final transient JMSTopicPullConsumer defaultMQPullConsumer;

	public JMSLightTopicPullConsumer() {
		// With no argument the group is "DEFAULT_CONSUMER". Because the group is stored in the
		// wrapped consumer, setConsumerGroup can still replace it later.
		this("DEFAULT_CONSUMER");
	}

	public JMSLightTopicPullConsumer(String consumerGroup) {
		// The consumer is created first and then marked LIGHT. This is the only place the client
		// type is set, and the wrapper exposes no setter for it.
		this.defaultMQPullConsumer = new JMSTopicPullConsumer(consumerGroup);
		this.defaultMQPullConsumer.setClientType(ClientType.LIGHT);
	}

	public String getConsumerGroup() {
		return this.defaultMQPullConsumer.getConsumerGroup();
	}

	public void setConsumerGroup(String consumerGroup) {
		this.defaultMQPullConsumer.setConsumerGroup(consumerGroup);
	}

	public long getConsumerPullTimeoutMillis() {
		return this.defaultMQPullConsumer.getConsumerPullTimeoutMillis();
	}

	public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
		// Stored on the wrapped consumer only. No method here reads it, and the pullMessage
		// overload without a timeout does not pass it explicitly.
		this.defaultMQPullConsumer.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
	}

	/**
	 * 开启消费者
	 * @throws JMSClientException
	 * 
	 */
	public void start() throws JMSClientException {
		// A JMSClientException thrown by the wrapped start reaches the caller unchanged; nothing
		// is caught or retried here.
		this.defaultMQPullConsumer.start();
	}

	/**
	 * 查询指定Topic的Broker信息
	 * @return
	 * 
	 */
	public Set<TopicBrokerInfo> getTopicBrokerInfoList() {
		// Returns the Set produced by the wrapped consumer as it is, without copying or filtering
		// it in this method.
		return this.defaultMQPullConsumer.getTopicBrokerInfoList();
	}

	/**
	 * 关闭消费者
	 * 
	 */
	public void shutdown() {
		// Declares no checked exceptions, unlike start.
		this.defaultMQPullConsumer.shutdown();
	}

	/**
	 * 订阅消息主题
	 * @param topicName 主题名称
	 * @throws JMSClientException
	 * 
	 */
	public void subscribe(String topicName) throws JMSClientException {
		this.defaultMQPullConsumer.subscribe(topicName);
	}

	/**
	 * 根据SQL表达式订阅消息
	 * @param topicName 主题名称
	 * @param expression sql语句描述
	 * @throws JMSClientException
	 * 
	 */
	public void subscribeBySql(String topicName, String expression) throws JMSClientException {
		// The SQL expression is forwarded without any parsing or checking here. Only the wrapped
		// consumer can reject it, through the declared JMSClientException.
		this.defaultMQPullConsumer.subscribeBySql(topicName, expression);
	}

	/**
	 * 拉取topic消息
	 * @param pullType 拉取类型
	 * @param consumerOffset 拉消息的偏移量
	 * @param maxNums 拉消息的数量
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public PullResult pullMessage(final PullType pullType, final long consumerOffset,
			final int maxNums) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// This overload calls the wrapped three-argument pullMessage. The timeout that applies is
		// therefore whatever that method uses, not a value chosen in this class.
		return this.defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums);
	}

	/**
	 * 拉取topic消息
	 * @param pullType 拉取类型
	 * @param consumerOffset 拉消息的偏移量
	 * @param maxNums 拉消息的数量
	 * @param timeout 超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public PullResult pullMessage(final PullType pullType, final long consumerOffset,
			final int maxNums, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// Same pull as above, but with the caller's timeout passed straight through as the fourth
		// argument.
		return this.defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
	}

	/**
	 * 查询指定时间范围内的优先消息偏移量
	 * @param startTimeStamp 开始时间戳
	 * @param endTimeStamp 结束时间戳
	 * @param timeout 超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * 
	 */
	public QueryOffsetsResult queryPriorityOffsets(final long startTimeStamp, final long endTimeStamp, final long timeout) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// The timestamps go through as given, with no check here that startTimeStamp is not after
		// endTimeStamp.
		return this.defaultMQPullConsumer.queryPriorityOffsets(startTimeStamp, endTimeStamp, timeout);
	}
	
	/**
	 * 拉取两个时间戳范围内的一条优先消息
	 * @param startTimeStamp 开始时间戳
	 * @param endTimeStamp 结束时间戳
	 * @param timeout 超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * 
	 */
	public PullResult pullOnePriorMessage(final long startTimeStamp, final long endTimeStamp,
            final long timeout) throws JMSClientException, RemotingException, InterruptedException,
            ExecutionException {
        // Unlike pullMessage, this declares ExecutionException and not JMSBrokerException,
        // matching the wrapped method's signature.
        return this.defaultMQPullConsumer.pullOnePriorMessage(startTimeStamp,endTimeStamp,timeout);
    }

    /**
     * 独占拉取主题消息
     * @param logicTime 预留标志位
     * @param noMessageWaitTimeMs 没有消息的等待时间，单位ms
     * @param timeout 拉取超时时间
     * @return
     * @throws JMSClientException
     * @throws RemotingException
     * @throws InterruptedException
     * @throws JMSBrokerException 
     * @throws ExecutionException 
     * 
     */
	public PullResult pullOwnershipMessage(int logicTime, final long noMessageWaitTimeMs, final long timeout) throws JMSClientException, RemotingException,
			InterruptedException, ExecutionException, JMSBrokerException {
		// logicTime, noMessageWaitTimeMs and timeout are forwarded in that order. Two of them are
		// long, so passing them in the wrong order still compiles.
		return this.defaultMQPullConsumer.pullOwnershipMessage(logicTime, noMessageWaitTimeMs, timeout);
	}

	/**
	 * 以文件方式拉取主题消息
	 * @param path 文件保存路径
	 * @param pullType 拉取类型
	 * @param consumerOffset 拉消息的偏移量
	 * @param timeout 拉取超时时间
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 * @throws IOException
	 * 
	 */
	public DownloadResult pullFileMessage(final String path, final PullType pullType, final long consumerOffset,
			final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
		// Returns a DownloadResult instead of a PullResult, and adds IOException to the pull
		// exceptions. Errors from handling the file at path therefore reach the caller unchanged.
		return this.defaultMQPullConsumer.pullFileMessage(path, pullType, consumerOffset, timeout);
	}

	/**
	 * 获取拉消息消费者的实现实例
	 * @return
	 * 
	 */
	public JMSTopicPullConsumerImpl getdefaultMQPullConsumer() {
		// Hands out the implementation object held inside the wrapped consumer. Calls made on it
		// bypass this wrapper entirely.
		return this.defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
	}

	/**
	 * 消费者确认消息
	 * @param consumerAck
	 * @param messageQueue
	 * @throws InterruptedException
	 * @throws JMSClientException
	 * 
	 */
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, JMSClientException {
		// Declares only InterruptedException and JMSClientException, so broker and remoting
		// failures during the ack are not surfaced as checked exceptions here.
		this.defaultMQPullConsumer.consumerCommitAck(consumerAck, messageQueue);
	}

	/**
	 * 获取消费者id
	 * @return
	 * 
	 */
	public String getConsumerId() {
		return this.defaultMQPullConsumer.getConsumerId();
	}
	
	/**
	 * The wrapper exposes PutGet, RecvBufSize and ModeType as read-only; it has no setters for
	 * them.
	 */
	public int getPutGet() {
		return this.defaultMQPullConsumer.getPutGet();
	}

	public int getRecvBufSize() {
		return this.defaultMQPullConsumer.getRecvBufSize();
	}

	public ModeType getModeType() {
		return this.defaultMQPullConsumer.getModeType();
	}

	public SubscribeType getSubscribeType() {
		return this.defaultMQPullConsumer.getSubscribeType();
	}

	public void setSubscribeType(SubscribeType subscribeType) {
		// A change made here is visible to later subscribe and pull calls only through the wrapped
		// consumer's state.
		this.defaultMQPullConsumer.setSubscribeType(subscribeType);
	}

	public ProtocolType getProtocolType() {
		return this.defaultMQPullConsumer.getProtocolType();
	}

	public void setProtocolType(ProtocolType protocolType) {
		this.defaultMQPullConsumer.setProtocolType(protocolType);
	}

	public String getClientId() {
		return this.defaultMQPullConsumer.getClientId();
	}

	public void setClientId(String clientId) {
		this.defaultMQPullConsumer.setClientId(clientId);
	}

	public ClientConfig getClientConfig() {
		// Returns the wrapped consumer itself, typed as ClientConfig, rather than a separate
		// object. Changes made through the returned reference act on the same consumer this
		// wrapper uses.
		return this.defaultMQPullConsumer;
	}

	public Integer getDefaultPersistence() {
		return this.defaultMQPullConsumer.getDefaultPersistence();
	}

	public void setDefaultPersistence(Integer defaultPersistence) {
		this.defaultMQPullConsumer.setDefaultPersistence(defaultPersistence);
	}

	public Integer getManagerReconnectCount() {
		return this.defaultMQPullConsumer.getManagerReconnectCount();
	}
	
	public void setManagerReconnectCount(Integer managerReconnectCount) {
		this.defaultMQPullConsumer.setManagerReconnectCount(managerReconnectCount);
	}

	public Integer getBrokerReconnectCount() {
		return this.defaultMQPullConsumer.getBrokerReconnectCount();
	}
	
	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		this.defaultMQPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
	}

	public int getUserProxy() {
		return this.defaultMQPullConsumer.getUserProxy();
	}

	public void userProxy(int userProxy) {
		// Named userProxy rather than setUserProxy; it is the setter paired with getUserProxy.
		this.defaultMQPullConsumer.userProxy(userProxy);
	}

	public String getConfigPath() {
		return this.defaultMQPullConsumer.getConfigPath();
	}

	public void setConfigPath(String configPath) {
		this.defaultMQPullConsumer.setConfigPath(configPath);
	}

	public String getNamesrvAddr() {
		return this.defaultMQPullConsumer.getNamesrvAddr();
	}

	public void setNamesrvAddr(String namesrvAddr) throws JMSClientException {
		// Unlike most setters here it declares JMSClientException, so setting the address can
		// fail; setDomain below has the same contract.
		this.defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
	}

	public int getClientCallbackExecutorThreads() {
		return this.defaultMQPullConsumer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		this.defaultMQPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	public long getPullTimeDelayMillsWhenException() {
		return this.defaultMQPullConsumer.getPullTimeDelayMillsWhenException();
	}

	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.defaultMQPullConsumer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}

	public String getDomain() {
		return this.defaultMQPullConsumer.getDomain();
	}

	public void setDomain(String domain) throws JMSClientException {
		this.defaultMQPullConsumer.setDomain(domain);
	}

	public String getUsername() {
		return this.defaultMQPullConsumer.getUsername();
	}

	public void setUsername(String username) {
		this.defaultMQPullConsumer.setUsername(username);
	}

	public String getPassword() {
		return this.defaultMQPullConsumer.getPassword();
	}

	public void setPassword(String password) {
		// The password is held as a plain String in the wrapped consumer, and getPassword returns
		// it unchanged.
		this.defaultMQPullConsumer.setPassword(password);
	}

	public String getNamesrvRestfulAddr() {
		return this.defaultMQPullConsumer.getNamesrvRestfulAddr();
	}

	public void setNamesrvRestfulAddr(String namesrvRestfulAddr) {
		this.defaultMQPullConsumer.setNamesrvRestfulAddr(namesrvRestfulAddr);
	}
	
	public int getHeartbeatInterval() {
		return this.defaultMQPullConsumer.getHeartbeatInterval();
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.defaultMQPullConsumer.setHeartbeatInterval(heartbeatInterval);
	}
	
	public int getRetryTimesWhenSendFailed() {
		return this.defaultMQPullConsumer.getRetryTimesWhenSendFailed();
	}

	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		this.defaultMQPullConsumer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}
	
	public boolean getAutoCommit() {
		return this.defaultMQPullConsumer.getAutoCommit();
	}
	
	public void setAutoCommit(boolean autoCommit) {
		// Stored on the wrapped consumer; this wrapper never reads it when acknowledging messages.
		this.defaultMQPullConsumer.setAutoCommit(autoCommit);
	}
	
	public void setResumeTimeInterval(long resumeTimeInterval) {
		this.defaultMQPullConsumer.setResumeTimeInterval(resumeTimeInterval);
	}

	public long getResumeTimeInterval() {
		return this.defaultMQPullConsumer.getResumeTimeInterval();
	}

	/**
	 * 根据回滚到的时间点拉取消息
	 * @param timeStamp
	 * @return
	 * @throws JMSClientException
	 * @throws JMSBrokerException
	 * @throws RemotingException
	 * @throws InterruptedException
	 * 
	 */
	public PullResult pullMessageRollBackTime(final long timeStamp) throws JMSClientException, JMSBrokerException, RemotingException, InterruptedException {
		// The timestamp is forwarded as is, with no range check here.
		return this.defaultMQPullConsumer.pullMessageRollBackTime(timeStamp);
	}
	
	/**
	 * 用户设置客户端速度限制
	 * @param writeLimit
	 * 
	 */
	public void setSpeedLimit(int writeLimit) {
		// Forwarded to the wrapped consumer's setSpeedLimit even though this is a pull client; the
		// parameter keeps the name writeLimit.
		this.defaultMQPullConsumer.setSpeedLimit(writeLimit);
	}

	/**
     * 跟pullMessage的区别在于消息异常(超时、客户端异常、broker异常、网络异常等)时会触发消息的独占，以指数形式延长消息的消费间隔
     * @param pullType 拉取类型
     * @param consumerOffset 消息偏移量
     * @param maxNums 拉取消息的个数
     * @param timeout 超时标志位，单位ms
     * @return PullResult
     * @throws JMSBrokerException
     * @throws InterruptedException
     * @throws RemotingException
     * @throws JMSClientException
     * 
     */
	public PullResult pullMessageExclusiveExpiry(final PullType pullType, final long consumerOffset, final int maxNums,
			final int timeout) throws JMSBrokerException, RemotingException, JMSClientException, InterruptedException {
		// timeout is an int here, while the other pull methods take a long, so the largest value
		// is Integer.MAX_VALUE milliseconds.
		return this.defaultMQPullConsumer.pullMessageExclusiveExpiry(pullType, consumerOffset, maxNums, timeout);
	}

	/**
	 * 设置ssl证书类型：-1 不启用  0、单向验证  1、双向验证
	 * @param sslFlag
	 * 
	 */
	public void setSslFlag(int sslFlag) {
		// The SSL settings are write-only through this wrapper; it exposes no getters for them.
		this.defaultMQPullConsumer.setSslFlag(sslFlag);
	}

	/**
	 * 设置CA证书FileName
	 * @param caFileName
	 * 
	 */
	public void setSslCAFileName(String caFileName) {
		this.defaultMQPullConsumer.setSslCAFileName(caFileName);
	}

	/**
	 * 设置证书FileName
	 * @param certFileName
	 * 
	 */
	public void setSslCertFileName(String certFileName) {
		this.defaultMQPullConsumer.setSslCertFileName(certFileName);
	}

	/**
	 * 设置证书密码
	 * @param certFilePwd
	 * 
	 */
	public void setSslCertPwd(String certFilePwd) {
		this.defaultMQPullConsumer.setSslCertPwd(certFilePwd);
	}

	/**
	 * 设置路由策略 0：短轮循， 1：长轮循
	 * @param ruleFlag
	 * 
	 */
	public void setRuleFlag(int ruleFlag) {
		// Forwarded without checking that ruleFlag is 0 or 1.
		this.defaultMQPullConsumer.setRuleFlag(ruleFlag);
	}

}
