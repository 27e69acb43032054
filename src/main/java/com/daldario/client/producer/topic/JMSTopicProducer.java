/*
 * Public topic-mode producer that holds its own settings and defaults: group, generated id,
 * timeouts, size limits, break-point state, mode and register type. It forwards every start,
 * shutdown and send to a JMSTopicProducerImpl built in the constructor. The impl reads these
 * settings back through this object's getters on each call, so setters used after construction
 * affect later sends. Overloads without a timeout fill in sendMsgTimeout for single messages and
 * sendBatchMsgTimeout for batches. Connection-level values such as domain, name-server address and
 * protocol are inherited from ClientConfig.
 */
package com.daldario.client.producer.topic;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.SystemConfig;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.producer.JMSProducer;
import com.daldario.client.producer.SendBatchCallback;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendFileCallback;
import com.daldario.client.producer.SendFileResult;
import com.daldario.client.producer.SendResult;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class JMSTopicProducer extends ClientConfig implements JMSProducer{

	/**
	 * 主题发布者实现类
	 */
    protected final transient JMSTopicProducerImpl defaultMQProducerImpl;

    private static Logger log = LoggerFactory.getLogger(JMSTopicProducer.class);

	/**
	 * 主题生产者组名称
	 */
	private String producerGroup;


	/**
	 * 生产者Id
	 */
	private String producerId;
    
	/**
	 * Nothing in this class changes it, so getPutGet reports 0 unless a subclass says otherwise.
	 */
	private int putGet = 0;
	/**
	 * 同步发送消息的超时时间(毫秒)
	 */
	private int sendMsgTimeout = 3000;

	/**
	 * Milliseconds used by the batch overloads that take no timeout; the default is 3000 and
	 * setSendBatchMsgTimeout changes it.
	 */
	private int sendBatchMsgTimeout = 3000;
	
	/**
	 * 发送文件最大的重试次数
	 */
	private int retryTimesWhenSendFileFailed = 3;
	
	
	/**
	 * 压缩信息阈值 --当消息超过4k时 进行压缩
	 */	
	private int compressMsgBodyOverHowmuch = 1024 * 4;

	/**
	 * 最大支持消息大小 
	 * 默认为4M
	 */
	private int maxMessageSize = 1024 * 1024 * 4;
	
	/**
	 *  Udp传输模式下最大消息大小 
	 */
	private int udpMaxMessageSize = 1024;
	
	/**
	 * 断点传输状态 
	 * 是否支持断点传输
	 */
	private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;
	
	/**
	 * Topic模式类型
	 */
	private ModeType modeType = ModeType.TOPIC;
	
	/**
	 * 客户端注册类型
	 */
	private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
	
	
	/**
	 * 构造方法
	 */
	public JMSTopicProducer() {
		// Delegates so that the id and impl are set up exactly as for a named group, with the
		// group set to DEFAULT_PRODUCER.
		this("DEFAULT_PRODUCER");
	}

	
	/**
	 * 初始化消息发送者
	 * @param producerGroup 主题生产者组名称
	 */
	public JMSTopicProducer(final String producerGroup) {
		// Group and id are assigned before the impl is created, so the impl's back-reference sees
		// them from the start.
		this.producerGroup = producerGroup;
		// Generated once here, and there is no setter, so the id stays fixed for this instance;
		// the impl uses it when removing broker registrations.
		this.producerId = MessageIdUtils.getRandomUUID(16);
		// Passing this gives the impl its back-reference; the impl constructor only stores it, so
		// the rest of the settings can still be changed afterwards.
		this.defaultMQProducerImpl = new JMSTopicProducerImpl(this);
	}

	/**
	 * 启动消息发送者
	 * 
	 * @throws JMSClientException
	 */
	public void start() throws JMSClientException {
		// The impl's start reads the client config from this object at that moment, so configure
		// first.
		this.defaultMQProducerImpl.start();
	}

	/**
	 * 关闭消息发送者
	 */
	public void shutdown() {
		this.defaultMQProducerImpl.shutdown();
	}

	
	
	//------------------------主题模式发送信息集-----------------
	/**
	 * 发送同步消息，使用默认超时时间
	 */
	public SendResult send(Message msg) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// Uses the getter while sendOneway reads the field directly; both give the same
		// sendMsgTimeout.
		return defaultMQProducerImpl.send(msg, getSendMsgTimeout());
	}

	/**
	 * 发送同步消息
	 * 
	 * @param msg
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 */
	public SendResult send(Message msg, long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		return defaultMQProducerImpl.send(msg, timeout);
	}
	
	
	/**
	 * 发送信息不受服务器是否响应影响
     *
	 * @param msg
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 */
	public SendResult sendOneway(Message msg) throws JMSClientException,
			RemotingException, JMSBrokerException, InterruptedException {
		// The default sendMsgTimeout also bounds the one-way call.
		return defaultMQProducerImpl.sendOneway(msg, sendMsgTimeout);
	}

	/**
	 * 发送信息不受服务器是否响应影响
	 *
	 * @param msg
	 * @return
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 */
	public SendResult sendOneway(Message msg, long timeout)
			throws JMSClientException, RemotingException,
			JMSBrokerException, InterruptedException {
		return defaultMQProducerImpl.sendOneway(msg, timeout);
	}

	/**
	 * Same to {@link #send(Message)}.
	 * 
	 * @param msg
	 *            instance to send.
	 * @param sendCallback
	 *            callback to execute on sending completed, either success or
	 *            failure.
	 */
	public void send(Message msg, SendCallback sendCallback)
			throws JMSClientException, RemotingException, InterruptedException {
		// Async send with the default sendMsgTimeout; the result arrives through sendCallback.
		defaultMQProducerImpl.send(msg, sendCallback, sendMsgTimeout);
	}
	
	/**
	 * 异步发送消息
	 * 
	 */
	@Override
	public void send(Message msg, SendCallback sendCallback, long timeout)
			throws JMSClientException, RemotingException, InterruptedException {
		defaultMQProducerImpl.send(msg, sendCallback, timeout);
	}

	/**
	 * 发送短文件信息
	 */
	@Override
	public SendFileResult sendFile(FileMessage message, long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException, IOException {
		return defaultMQProducerImpl.sendFile(message, timeoutMillis);
	}

	/**
	 * 发送短文件消息
	 */
	@Override
	public void sendFile(FileMessage message, SendFileCallback callback, long timeoutMillis)
			throws JMSClientException {
		defaultMQProducerImpl.sendFile(message, callback, timeoutMillis);
	}

	/**
	 * 发送信息集合#
	 */
	public SendBatchResult sendBatch(final Collection<Message> msgs)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// The batch overloads without a timeout use sendBatchMsgTimeout, not sendMsgTimeout.
		return defaultMQProducerImpl.sendBatch(msgs,sendBatchMsgTimeout);
	}
	
	/**
	 * 发送信息集合#
	 */
	public SendBatchResult sendBatch(final Collection<Message> msgs,long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		return defaultMQProducerImpl.sendBatch(msgs,timeoutMillis);
	}
	
	
	/**
	 * 发送信息不等待回复 集合#
	 */
	public SendBatchResult sendBatchOneway(final Collection<Message> msgs)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// The one-way batch also falls back to sendBatchMsgTimeout.
		return defaultMQProducerImpl.sendBatchOneway(msgs,sendBatchMsgTimeout);
	}
	
	/**
	 * 发送信息不等待回复 集合#
	 */
	public SendBatchResult sendBatchOneway(final Collection<Message> msgs,long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		return defaultMQProducerImpl.sendBatchOneway(msgs,timeoutMillis);
	}

	
	/**
	 * 异步发送消息 集合#
	 */
	public void sendBatch(final Collection<Message> msgs, SendBatchCallback sendCallback)
			throws JMSClientException, RemotingException, InterruptedException {
		// The async batch with default timeout; validation still runs before the send in the impl.
		defaultMQProducerImpl.sendBatch(msgs, sendCallback,sendBatchMsgTimeout);
	}
	
	/**
	 * 异步发送消息 集合#
	 */
	public void sendBatch(final Collection<Message> msgs, SendBatchCallback sendCallback,
			long timeoutMillis) throws JMSClientException, RemotingException,
			InterruptedException {
		defaultMQProducerImpl.sendBatch(msgs, sendCallback,timeoutMillis);
	}
	

	/**
	 * The impl applies the executor at once to the current client factory's remoting client and
	 * keeps no copy for a later start.
	 */
	public void setCallbackExecutor(final ExecutorService callbackExecutor) {
		this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
	}

	/**
	 * The impl's shutdown and its large-file sync sends both use this executor through
	 * getAsyncSenderExecutor.
	 */
	public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
		this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
	}

	public BreakPointState getBreakPointTrans() {
		return breakPointTrans;
	}

	public void setBreakPointTrans(BreakPointState breakPointTrans) {
		this.breakPointTrans = breakPointTrans;
	}

	public String getProducerGroup() {
		return producerGroup;
	}

	public void setProducerGroup(String producerGroup) {
		this.producerGroup = producerGroup;
	}

	public int getRetryTimesWhenSendFileFailed() {
		return retryTimesWhenSendFileFailed;
	}

	public void setRetryTimesWhenSendFileFailed(int retryTimesWhenSendFileFailed) {
		this.retryTimesWhenSendFileFailed = retryTimesWhenSendFileFailed;
	}

	public int getSendMsgTimeout() {
		return sendMsgTimeout;
	}

	public void setSendMsgTimeout(int sendMsgTimeout) {
		this.sendMsgTimeout = sendMsgTimeout;
	}

	public int getCompressMsgBodyOverHowmuch() {
		return compressMsgBodyOverHowmuch;
	}

	public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
		this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	/**
	 * A value equal to SystemConfig.JMS_MAX_MSG_LEN is accepted; only a larger one throws, and the
	 * old value is then kept.
	 */
	public void setMaxMessageSize(int maxMessageSize) throws JMSClientException {
		
		if(maxMessageSize > SystemConfig.JMS_MAX_MSG_LEN){
			throw new JMSClientException("设置数据长度 ["+maxMessageSize+"] 超过TCP传输单条数据最大长度["+SystemConfig.JMS_MAX_MSG_LEN+"]",null);
		}
		this.maxMessageSize = maxMessageSize;
	}

	/**
	 * There is no setter, so the UDP limit stays at its 1024 default.
	 */
	public int getUdpMaxMessageSize() {
		return udpMaxMessageSize;
	}
	

	public ModeType getModeType() {
		return modeType;
	}

	/**
	 * modeType starts as TOPIC but can be replaced; the impl's getModeType reports whatever is set
	 * here.
	 */
	public void setModeType(ModeType modeType) {
		this.modeType = modeType;
	}

	public JMSTopicProducerImpl getDefaultMQProducerImpl() {
		return defaultMQProducerImpl;
	}

	/**
	 * The id has no setter; the value from construction is returned.
	 */
	public String getProducerId() {
		return producerId;
	}

	

	public int getSendBatchMsgTimeout() {
		return sendBatchMsgTimeout;
	}

	public int getPutGet() {
    	  return putGet;
      }

	public ClientRegisterType getClientRegisterType() {  
        return clientRegisterType;  
    } 
      
      public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
  		this.sendBatchMsgTimeout = sendBatchMsgTimeout;
  	}

    /**
     * Forwarded through the impl to the fault strategy of its base class.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable){
        defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }
}
