/*
 * Sends messages and files for a JMSPairProducer by handing each call to an inherited
 * JMSProducerAbstract routine, either in SYNC or ONEWAY mode or as its async variant, and passing
 * itself as the JMSProducerInner. Every setting those routines need is read live from the wrapped
 * producer through the getters at the bottom, so changes there apply to the next call. start
 * rejects UDP before the inherited start runs, then re-applies any callback executor that was set
 * earlier. Batch sends validate first, and they fail if validation alone used up the timeout.
 */
package com.daldario.client.producer.pair;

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

public class JMSPairProducerImpl extends JMSProducerAbstract implements JMSProducerInner {

	private static Logger log = LoggerFactory
			.getLogger(JMSPairProducerImpl.class);
	/**
	 * 队列模式生产者
	 */
	private final JMSPairProducer defaultMQProducer;

	/**
	 * Keeps the last executor given to setCallbackExecutor, even after it has been applied, so
	 * start can push it to the remoting client again.
	 */
	private ExecutorService pendingCallbackExecutor;

	/**
	 * The producer is only referenced; the getters below read its current values, not a snapshot
	 * taken here.
	 */
	public JMSPairProducerImpl(final JMSPairProducer defaultMQProducer) {
		this.defaultMQProducer = defaultMQProducer;
	}

	/**
	 * 启动消息发送者
	 * 
	 * @throws JMSClientException
	 */
	public void start() throws JMSClientException {
		// The protocol check comes before the inherited start, so a UDP-configured producer fails
		// with code 10008 without starting anything.
		if (getProtocolType() == ProtocolType.UDP) {
			throw new JMSClientException(10008, "UDP模式下 暂时不支持队列发送信息!");
		}
		// Passing this lets the inherited start read group, id, size limits and retry counts
		// through the JMSProducerInner getters below.
		this.start(true, defaultMQProducer.getClientConfig(), this);
		// Re-applies an executor that was set before start; setCallbackExecutor stores it again
		// and reaches the remoting client if a client factory now exists.
		if (this.pendingCallbackExecutor != null) {
			this.setCallbackExecutor(this.pendingCallbackExecutor);
		}
	}

	/**
	 * 关闭消息发送者
	 */
	public void shutdown() {
		// The async sender executor is handed to the inherited shutdown together with this
		// producer.
		this.shutdown(true, this, this.getAsyncSenderExecutor());
	}

	//------------------------队列模式发送信息集-----------------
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
	public SendResult send(Message msg, long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// Synchronous send: SYNC mode with no callback, and the SendResult comes back from
		// sendDefaultImpl.
		return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null,
				timeoutMillis, this);
	}

	/**
	 * 发送单向消息
	 *
	 * @param msg
	 * @return
	 * @throws JMSBrokerException
	 * @throws RemotingException
	 * @throws JMSClientException
	 * @throws InterruptedException
	 */
	public SendResult sendOneway(Message msg, long timeoutMillis)
			throws JMSBrokerException, RemotingException,
			JMSClientException, InterruptedException {
		// Takes the same path as the synchronous send but in ONEWAY mode; the returned SendResult
		// is whatever sendDefaultImpl produces for that mode.
		return this.sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeoutMillis,
				this);
	}

	/**
	 * 异步发送消息
	 * 
	 */
	public void send(Message msg, SendCallback sendCallback, long timeoutMillis)
			throws JMSClientException, RemotingException, InterruptedException {
		// Returns without a result; the outcome is delivered to sendCallback by the inherited
		// sendAsync.
		this.sendAsync(msg, sendCallback, timeoutMillis, this);
	}

	/**
	 * 发送短文件信息
	 */
	public SendFileResult sendFile(FileMessage message, long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException, IOException {
		return this.sendFileDefaultImpl(message, CommunicationMode.SYNC,
				null, this, timeoutMillis);
	}

	/**
	 * 发送短文件消息
	 * @param message
	 * @param callback
	 */
	public void sendFile(FileMessage message, SendFileCallback callback, long timeoutMillis)
			throws JMSClientException {
		this.sendFileAsync(message,callback,timeoutMillis,this);
	}


	/**
	 * 发送大文件信息
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public SendFileResult sendMultiFile(FileMessage message,long timeoutMillis) throws Exception {
		// Only the large-file path is also given the async sender executor; the short-file sync
		// path is not.
		return this.sendMultiFileDefaultImpl(message, CommunicationMode.SYNC,
				null, this, this.getAsyncSenderExecutor(), timeoutMillis);

	}


	/**
	 * 发送大文件消息
	 * @param callback
	 */
	public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeoutMillis) throws Exception {
		this.sendMultiFileAsync(message,callback,timeoutMillis,this);
	}

	
	/**
	 * 发送信息集合#
	 */
	public SendBatchResult sendBatch(Collection<Message> msgs,long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// Validation time is measured so the call can give up before any network work. With
		// timeoutMillis 3000 and a 5 ms check it goes on; with timeoutMillis 0 and a 1 ms check it
		// throws.
		long beginStartTime = System.currentTimeMillis();
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		long costTime = System.currentTimeMillis() - beginStartTime;
		// Only a strictly smaller timeout throws, so a check costing exactly timeoutMillis still
		// goes on.
		if (timeoutMillis < costTime) {
		throw new RemotingTooMuchRequestException("sendBatch call timeout");
		}
		// Here the full timeoutMillis is handed on, not the time left after validation.
		return this.sendBatchDefaultImpl(msgs, CommunicationMode.SYNC, null,
				timeoutMillis, this);
	}

	/**
	 * 发送信息不等待回复 集合#
	 */
	public SendBatchResult sendBatchOneway(Collection<Message> msgs,long timeoutMillis)
			throws JMSClientException, RemotingException, JMSBrokerException,
			InterruptedException {
		// Same validation and elapsed-time rule as sendBatch, with the batch then sent in ONEWAY
		// mode.
		long beginStartTime = System.currentTimeMillis();
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		long costTime = System.currentTimeMillis() - beginStartTime;
		if (timeoutMillis < costTime) {
		throw new RemotingTooMuchRequestException("sendBatch call timeout");
		}
		return this.sendBatchDefaultImpl(msgs, CommunicationMode.ONEWAY, null,
				timeoutMillis, this);
	}
	
	/**
	 * 异步发送消息 集合#
	 */
	public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback,
			long timeoutMillis) throws JMSClientException, RemotingException,
			InterruptedException {
		// 首先validate
		Validators.checkBatchMessage(msgs, this);
		// No elapsed-time check on the async path; anything checkBatchMessage raises surfaces
		// before sendBatchAsync is reached.
		this.sendBatchAsync(msgs, sendCallback, timeoutMillis, this);
	}
	
	/**
	 * The executor is set on the shared remoting client, so it takes effect for everything using
	 * that client. If the client factory does not exist yet, the executor is kept and applied
	 * when start() runs.
	 */
	public void setCallbackExecutor(final ExecutorService callbackExecutor) {
		this.pendingCallbackExecutor = callbackExecutor;
		if (this.getmQClientFactory() == null) {
			return;
		}
		this.getmQClientFactory().getJmsClientBaseApi()
				.getRemotingClient().setCallbackExecutor(callbackExecutor);
	}

	public JMSPairProducer getDefaultMQProducer() {
		return defaultMQProducer;
	}

	/**
	 * Forwarded to the fault strategy held by the inherited base class.
	 */
	public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable){
		this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
	}

	@Override
	public int getPutGet() {
		return this.getDefaultMQProducer().getPutGet();
	}

	@Override
	public String getProducerGroupName() {
		return defaultMQProducer.getProducerGroup();
	}

	@Override
	public ModeType getModeType() {
		return defaultMQProducer.getModeType();
	}

	@Override
	public String getDomain() {
		return defaultMQProducer.getDomain();
	}

	@Override
	public int getRetryTimesWhenSendFailed() {
		return defaultMQProducer.getRetryTimesWhenSendFailed();
	}

	@Override
	public String getProducerId() {
		return defaultMQProducer.getProducerId();
	}

	@Override
	public void removeProducerTable(TopicBrokerInfo messageQueue) {
		// The removal is keyed by the wrapped producer's id together with the given
		// TopicBrokerInfo.
		this.getmQClientFactory().removeAndUnRegisterBroker(defaultMQProducer.getProducerId(),messageQueue);
	}

	/**
	 * Read on every call, so start checks the protocol configured at that moment.
	 */
	@Override
	public ProtocolType getProtocolType() {
		return this.getDefaultMQProducer().getProtocolType();
	}

	/**
	 * Both size limits come from the wrapped producer; the UDP limit is reported separately from
	 * the general one.
	 */
	@Override
	public int getMaxMessageSize() {
		return defaultMQProducer.getMaxMessageSize();
	}


	@Override
	public int getUdpMaxMessageSize() {
		return defaultMQProducer.getUdpMaxMessageSize();
	}

	@Override
	public String getNamesrvAddr() {
		return defaultMQProducer.getNamesrvAddr();
	}

	@Override
	public int getRetryTimesWhenSendFileFailed() {
		return defaultMQProducer.getRetryTimesWhenSendFileFailed();
	}

	@Override
	public BreakPointState getBreakPointTrans() {
		return defaultMQProducer.getBreakPointTrans();
	}

	@Override
	public Integer getDefaultPersistence() {
		return defaultMQProducer.getDefaultPersistence();
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return defaultMQProducer.getClientRegisterType();
	}

}
