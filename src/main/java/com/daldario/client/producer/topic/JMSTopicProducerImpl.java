/*
 * Topic-mode sending engine behind JMSTopicProducer. Each send maps onto an inherited
 * JMSProducerAbstract routine, either in SYNC or ONEWAY mode or as its async variant. It passes
 * itself as the JMSProducerInner, whose getters read every setting live from the owning
 * JMSTopicProducer. Batch sends validate first and then give the send only the time left over.
 * start does no protocol check of its own.
 */
package com.daldario.client.producer.topic;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.ModeType;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.producer.JMSProducerAbstract;
import com.daldario.client.producer.JMSProducerInner;
import com.daldario.client.producer.SendBatchCallback;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendFileCallback;
import com.daldario.client.producer.SendFileResult;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class JMSTopicProducerImpl extends JMSProducerAbstract implements JMSProducerInner {
	private static Logger log = LoggerFactory
			.getLogger(JMSTopicProducerImpl.class);
	
	/**
	 * 主题发布者
	 */
    private final JMSTopicProducer jmsTopicProducer;

	/**
	 * 主题模式发布者实现类
	 */
	public JMSTopicProducerImpl(final JMSTopicProducer jmsTopicProducer) {
		// Only a reference is stored; settings are read through it on demand, never cached here.
		this.jmsTopicProducer = jmsTopicProducer;
	}

	/**
	 * 启动消息发送者
	 * 
	 * @throws JMSClientException
	 */
	public void start() throws JMSClientException {
		// The client config is taken from the owning producer at the moment start is called.
		this.start(true, jmsTopicProducer.getClientConfig(), this);
	}

	/**
	 * 关闭消息发送者
	 */
	public void shutdown() {
		// The async sender executor is handed to the inherited shutdown together with this
		// instance.
		this.shutdown(true, this,this.getAsyncSenderExecutor());
	}

	
	
	//------------------------主题模式发送信息集-----------------
	/**
	 * 发送同步消息
	 */
	public SendResult send(Message msg, long timeout) throws JMSClientException, RemotingException,
			JMSBrokerException, InterruptedException {
		// SYNC mode with no callback; the SendResult is produced by sendDefaultImpl.
		return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout,
				this);
	}

	/**
	 * 发送不接受通知
	 */
	public SendResult sendOneway(Message message, long timeout)
			throws JMSBrokerException, RemotingException,
			JMSClientException, InterruptedException {
		// Same path as send but in ONEWAY mode.
		return this.sendDefaultImpl(message, CommunicationMode.ONEWAY, null, timeout,
				this);
	}

	/**
	 * 异步发送消息
	 */
	public void send(Message msg, SendCallback sendCallback, long timeout)
			throws JMSClientException, RemotingException, InterruptedException {
		// The outcome is reported to sendCallback by the inherited sendAsync; nothing is returned
		// here.
		this.sendAsync(msg, sendCallback, timeout, this);
	}

	/**
	 * 发送短文件信息
	 */
	public SendFileResult sendFile(FileMessage message, long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException, IOException {
		return this.sendFileDefaultImpl(message, CommunicationMode.SYNC,null, this, timeout);
	}

	/**
	 * 发送短文件消息
	 */
	public void sendFile(FileMessage message, SendFileCallback callback, long timeout)
			throws JMSClientException {
		this.sendFileAsync(message, callback, timeout, this);
	}

	/**
	 * 发送大文件信息
	 * 
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public SendFileResult sendMultiFile(FileMessage message, long timeout)
			throws Exception {
		// Only the large-file sync path is given the async sender executor.
		return this.sendMultiFileDefaultImpl(message, CommunicationMode.SYNC,null,
				this,this.getAsyncSenderExecutor(),timeout);

	}

	/**
	 * 发送大文件消息
	 * 
	 * @param callback
	 */
	public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout)
			throws Exception {
		this.sendMultiFileAsync(message, callback, timeout, this);
	}

	/**
	 * 发送信息集合#
	 */
	public SendBatchResult sendBatch(Collection<Message> msgs, long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// Validation time is subtracted from the budget. With timeout 3000 and a 5 ms check, 2995
		// ms is passed on; with timeout 0 and a 1 ms check, the call throws before sending.
		long beginStartTime = System.currentTimeMillis();
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		long costTime = System.currentTimeMillis() - beginStartTime;
		// Only a strictly smaller timeout throws; if the check costs exactly the timeout, 0 ms is
		// handed on.
		if (timeout < costTime) {
			throw new RemotingTooMuchRequestException("sendBatch call timeout");
		}
		return this.sendBatchDefaultImpl(msgs, CommunicationMode.SYNC, null,
				timeout - costTime, this);
	}

	/**
	 * 发送信息不等待回复 集合#
	 */
	public SendBatchResult sendBatchOneway(Collection<Message> msgs,
			long timeout) throws JMSClientException, RemotingException,
			JMSBrokerException, InterruptedException {
		// Same measure-validate-subtract sequence as sendBatch, ending in ONEWAY mode.
		long beginStartTime = System.currentTimeMillis();
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		long costTime = System.currentTimeMillis() - beginStartTime;
		if (timeout < costTime) {
			throw new RemotingTooMuchRequestException("sendBatch call timeout");
		}
		return this.sendBatchDefaultImpl(msgs, CommunicationMode.ONEWAY, null,
				timeout - costTime, this);
	}

	/**
	 * 异步发送消息 集合#
	 */
	public void sendBatch(Collection<Message> msgs,
			SendBatchCallback sendCallback, long timeout)
			throws JMSClientException, RemotingException, InterruptedException {
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		// No elapsed-time check on the async path, so sendBatchAsync receives the full timeout.
		this.sendBatchAsync(msgs, sendCallback, timeout, this);
	}

	public void setCallbackExecutor(final ExecutorService callbackExecutor) {
		// Needs getmQClientFactory() to return a factory, because its result is used straight
		// away; nothing is kept for a later start.
		this.getmQClientFactory().getJmsClientBaseApi()
				.getRemotingClient().setCallbackExecutor(callbackExecutor);
	}

	public JMSTopicProducer getJMSTopicProducer() {
		return jmsTopicProducer;
	}

	/**
	 * Forwarded to the fault strategy held by the inherited base class.
	 */
	public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable){
		this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
	}

	@Override
	public int getPutGet() {
		return this.getJMSTopicProducer().getPutGet();
	}

	@Override
	public String getProducerGroupName() {
		return jmsTopicProducer.getProducerGroup();
	}

	@Override
	public ModeType getModeType() {
		return jmsTopicProducer.getModeType();
	}

	@Override
	public String getDomain() {
		return jmsTopicProducer.getDomain();
	}

	@Override
	public int getRetryTimesWhenSendFailed() {
		return jmsTopicProducer.getRetryTimesWhenSendFailed();
	}

	@Override
	public String getProducerId() {
		return jmsTopicProducer.getProducerId();
	}

	@Override
	public void removeProducerTable(TopicBrokerInfo messageQueue) {
		// The removal is keyed by the owning producer's id together with the given
		// TopicBrokerInfo.
		this.getmQClientFactory().removeAndUnRegisterBroker(jmsTopicProducer.getProducerId(),messageQueue);
	}

	@Override
	public ProtocolType getProtocolType() {
		// Read live from the owner, so a protocol changed there shows up on the next call.
		return this.getJMSTopicProducer().getProtocolType();
	}

	@Override
	public int getMaxMessageSize() {
		return jmsTopicProducer.getMaxMessageSize();
	}



	@Override
	public int getUdpMaxMessageSize() {
		return jmsTopicProducer.getUdpMaxMessageSize();
	}

	@Override
	public String getNamesrvAddr() {
		return jmsTopicProducer.getNamesrvAddr();
	}

	@Override
	public int getRetryTimesWhenSendFileFailed() {
		return jmsTopicProducer.getRetryTimesWhenSendFileFailed();
	}

	@Override
	public BreakPointState getBreakPointTrans() {
		return jmsTopicProducer.getBreakPointTrans();
	}

	@Override
	public Integer getDefaultPersistence() {
		return jmsTopicProducer.getDefaultPersistence();
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return jmsTopicProducer.getClientRegisterType();
	}
}
