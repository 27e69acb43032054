/*
 * Carries out the sends of a JMSClient through a shared client instance that owns the network
 * connections. start checks the mode settings and takes a client instance from JMSClientManager.
 * It registers the producer id there and, in direct mode, registers with the broker and starts
 * that mode's scheduled task. sendSync, sendOneway and sendAsync all end in sendDefaultImpl, which
 * checks state, validates and wraps the message, resolves a broker, then retries sendKernelImpl.
 * sendKernelImpl makes sure this producer is registered with the broker and calls the broker API
 * with the time left. Async sends run on a fixed thread pool whose tasks call the same path.
 */
package com.daldario.client.request;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.ServiceState;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.common.NettySystemConfig;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.SendRequestResult;
import com.daldario.client.request.inner.RequestProducer;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生产者netty客户端实现类
 */
public class JMSClientImpl  implements RequestProducer {
	private static Logger log = LoggerFactory.getLogger(JMSClientImpl.class);
	/**
	 * start only acts from CREATE_JUST, only RUNNING permits sends, and shutdown only acts in
	 * RUNNING.
	 */
	private ServiceState serviceState = ServiceState.CREATE_JUST;
	/**
	 * 市场客户端实例
	 * 负责管理netty连接
	 */
	private JMSClientInstance mQClientFactory;
	/**
	 * 上层JMS请求客户端类
	 */
	private JMSClient jmsClient;
	
	/**
	 * Bounded to 50000 tasks; when it is full and every thread is busy, submit throws
	 * RejectedExecutionException, which sendAsync turns into JMSClientException.
	 */
	private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue;
	private final ExecutorService defaultAsyncSenderExecutor;
	private ExecutorService asyncSenderExecutor;
	
	public JMSClientImpl(JMSClient jmsClient) {
		this.asyncSenderThreadPoolQueue = new LinkedBlockingQueue<Runnable>(50000);
		// Core and maximum size are both the processor count, so the pool is fixed in size and the
		// keep-alive never removes core threads.
		this.defaultAsyncSenderExecutor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                this.asyncSenderThreadPoolQueue,
                new ThreadFactory() {
                    private AtomicInteger threadIndex = new AtomicInteger(0);


                    @Override
                    public Thread newThread(Runnable r) {
                        // Thread numbers start at 1 because incrementAndGet runs before the first
                        // use.
                        return new Thread(r, "AsyncRequestSenderFileExecutor_" + this.threadIndex.incrementAndGet());
                    }
                });
		this.jmsClient = jmsClient;
	}
	
	public void start(boolean startFactory, ClientConfig clientConfig) throws JMSClientException {
		switch (serviceState) {
		case CREATE_JUST:
			// Direct mode needs setBrokerAddr called first, since the broker info it resolves is
			// the only route in that mode.
			if(jmsClient.isClusterMode()==false && Validators.isEmpty(jmsClient.getBrokerAddr())) {
				log.error("请求应答直连模式工作节点地址不能为空!");
				throw new JMSClientException("直连模式工作节点地址不能为空!",null);
			}
			if(jmsClient.isClusterMode()) {
				if(Validators.isEmpty(jmsClient.getDomain())) {
					throw new JMSClientException("集群模式下domain不能为空!",null);
				}
				// checkDomain may throw for a malformed domain before any state changes.
				Validators.checkDomain(jmsClient.getDomain());
			}
			log.info("the JMSClient [{}] start beginning.",
					this.jmsClient.getJmsClientId());
			// Set before the instance lookup, so if the lookup or the factory start throws, the
			// state stays START_FAILED and later start calls are rejected.
			this.serviceState = ServiceState.START_FAILED;
			this.mQClientFactory = JMSClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, jmsClient.getClientRegisterType());
			boolean registerOK = mQClientFactory.registerRequestProducer(this.jmsClient.getJmsClientId(), this);
			if (!registerOK) {
				// Only a duplicate producer id puts the state back to CREATE_JUST, so start can be
				// called again.
				this.serviceState = ServiceState.CREATE_JUST;
				throw new JMSClientException("The JMSClient requestId [" + this.jmsClient.getJmsClientId()
						+ "] has been created before, specify another name please.", null);
			}
			if (startFactory) {
				mQClientFactory.start();
			}
			log.info("the JMSClient [{}] start OK. ",
					this.jmsClient.getJmsClientId());
			this.serviceState = ServiceState.RUNNING;
			break;
		case RUNNING:
		case START_FAILED:
		case SHUTDOWN_ALREADY:
			throw new JMSClientException("The JMSClient service state not OK, maybe started once, "
					+ this.serviceState, null);
		default:
			break;
		}
		// For REQUEST the producer registers with its fixed broker right away; a null brokerInfo
		// makes registerClientToBroker throw.
		if(ClientRegisterType.REQUEST.equals(jmsClient.getClientRegisterType())) {
			// 直连模式首次注册到broker
			boolean register = this.registerClientToBroker(this.tryGetBrokerInfo(new ArrayList<String>()),this);
			if(register==false) {
				throw new JMSClientException("The JMSClient requestId[" + this.jmsClient.getJmsClientId()
						+ "] register to broker failed.", null);
			}
			this.mQClientFactory.startRequestWorkScheduledTask(jmsClient.getBrokerAddr());
		} else {
			// Here the type is REQUEST_CLUSTER, because JMSClient.getClientRegisterType returns
			// only REQUEST or REQUEST_CLUSTER. So the cluster task starts only when
			// jmsRequestResponseMode is false.
			if(NettySystemConfig.jmsRequestResponseMode==false || 
					ClientRegisterType.REQUEST_CLUSTER.equals(jmsClient.getClientRegisterType())==false) {
				this.mQClientFactory.startRequestClusterWorkScheduledTask(getProducerId());
			}
		}
	}

	/**
	 * 获取请求的路由信息
	 */
	private TopicBrokerInfo tryGetBrokerInfo(List<String> srvNameList) {
		// There are three routes. Direct mode returns the fixed brokerInfo. Cluster mode with
		// jmsRequestResponseMode asks the instance for its route broker. Any other case picks a
		// broker from the given service names on each call.
		if(ClientRegisterType.REQUEST.equals(jmsClient.getClientRegisterType())) {
			return jmsClient.getBrokerInfo();
		} else {
			if(NettySystemConfig.jmsRequestResponseMode && 
					ClientRegisterType.REQUEST_CLUSTER.equals(jmsClient.getClientRegisterType())) {
				return this.mQClientFactory.tryToFindRouteBrokerInfo();
			} else {
				// 常规请求路由模式，每次请求都要确定一个路由信息
				return this.mQClientFactory.tryToFindServiceBrokerInfo(srvNameList);
			}
		}
	}
	
	/**
	 * A route refresh happens only in cluster mode with jmsRequestResponseMode; otherwise this
	 * returns null and the caller keeps its current broker.
	 */
	private TopicBrokerInfo tryUpdateBrokerInfo() {
		if(NettySystemConfig.jmsRequestResponseMode && 
				ClientRegisterType.REQUEST_CLUSTER.equals(jmsClient.getClientRegisterType())) {
			return this.mQClientFactory.tryToUpdateRouteBrokerInfo();
		}
		return null;
	}

	/**
	 * Unregisters the producer locally and from every broker before stopping the pool and the
	 * instance; tasks already submitted may still run after the pool is shut down.
	 * SHUTDOWN_ALREADY blocks any later start.
	 */
	public void shutdown() {
		switch (this.serviceState) {
		case RUNNING:
			this.mQClientFactory.unregisterRequestProducer(this.getProducerId());
			this.unRegisterClientAllBroker(this.getProducerId());
			this.defaultAsyncSenderExecutor.shutdown();
			this.mQClientFactory.shutdown();
			log.info("the JMSClient [{}] shutdown OK",this.getProducerId());
			this.serviceState = ServiceState.SHUTDOWN_ALREADY;
			break;
		default:
			break;
		}
	}
	
	public SendRequestResult sendSync(RequestMessage msg,long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		if(msg.getReplyModel()==1) {
			return this.sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeout,this);
		} else {
			return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout,this);
		}
	}

	public SendRequestResult sendOneway(RequestMessage msg,long timeout)
			throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		return this.sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeout,this);
	}

	/**
	 * Uses the default pool unless asyncSenderExecutor has been set.
	 */
	public ExecutorService getAsyncSenderExecutor() {
		return null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor;
	}

	public void sendAsync(final RequestMessage msg,final RequestCallback sendCallback,final long timeout) throws JMSClientException {
		// Taken at submission, so time waiting in the queue counts against the timeout.
		final long beginStartTime = System.currentTimeMillis();
		ExecutorService executor = this.getAsyncSenderExecutor();
		final RequestProducer producerInner = this;
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					long costTime = System.currentTimeMillis() - beginStartTime;
                    // For example, with timeout 3000 and a task that starts 3200 ms after
                    // submission, 3000 > 3200 is false, so the callback gets an exception and
                    // nothing is sent.
                    if (timeout > costTime) {
                        try {
							sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout,producerInner);
						} catch (Exception e) {
							// Every failure, including a state or validation error, goes to the
							// callback and not to the caller.
							sendCallback.onException(e);
						}
                    } else {
                    	sendCallback.onException(
                                new RemotingTooMuchRequestException("DEFAULT ASYNC Request send call timeout")
                        );
                    }
				}
			});
		} catch (RejectedExecutionException e) {
			throw new JMSClientException("request executor rejected ",e);
		}
	}
	
	protected SendRequestResult sendDefaultImpl(RequestMessage msg, 
			CommunicationMode communicationMode, 
			RequestCallback sendCallback,
			long timeout,
			RequestProducer producerInner) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
		// The state is checked first, so no message is wrapped or stamped unless the client is
		// RUNNING.
		this.makeSureStateOK();
		Validators.checkRequestMessage(msg,producerInner);
		
		// Wrapping happens once, before the retry loop, so every attempt resends the same wrapped
		// body.
		this.wrapMessageBody(msg);
		this.setMessageInfo(msg,producerInner);
		
		// The broker is resolved once per call from the message's service names; null leads to the
		// JMSClientException below.
		TopicBrokerInfo brokerInfo = this.tryGetBrokerInfo(msg.getSvcnames());
		if(brokerInfo!=null) {
			/*****************************异常重试逻辑**************************************/
			int timesTotal = (communicationMode == CommunicationMode.SYNC) ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
			int times = 0;
			SendRequestResult sendResult = null;
			for (; times < timesTotal; times++) {
				long beginTimestampPrev = System.currentTimeMillis();
				long endTimestamp = beginTimestampPrev;
				try {
					sendResult = this.sendKernelImpl(msg, brokerInfo, communicationMode, sendCallback,timeout,producerInner);
					endTimestamp = System.currentTimeMillis();
					switch (communicationMode) {
					case ASYNC:
						return sendResult;
					case ONEWAY:
						return sendResult;
					case SYNC:
						// A SYNC result is returned only when it is SEND_OK.
						if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
							return sendResult;
						}
					// A null or non-OK SYNC result falls through here, and the loop tries again at
					// once.
					default:
						break;
					}
				} catch (RemotingException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1,
							(endTimestamp - beginTimestampPrev), brokerInfo), e);
					// In cluster mode with jmsRequestResponseMode the route is refreshed, so later
					// attempts register with and send to the new broker; otherwise brokerInfo is
					// unchanged.
					TopicBrokerInfo topicBrokerInfo = this.tryUpdateBrokerInfo();
					if(topicBrokerInfo!=null)
						brokerInfo = topicBrokerInfo;
					// Retries have no delay; the last attempt's exception reaches the caller.
					if (times + 1 >= timesTotal)
						throw e;
				} catch (JMSClientException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1,
							(endTimestamp - beginTimestampPrev), brokerInfo), e);
					if (times + 1 >= timesTotal)
						throw e;
				} catch (JMSBrokerException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1,
							(endTimestamp - beginTimestampPrev), brokerInfo), e);
					// A requestor-not-registered reply drops this broker from the registration
					// table, so the next attempt's clientRegisterToBroker registers again. Any
					// other broker error, or this one on the last attempt, is thrown at once.
					if(ResponseCode.CB_REQUESTOR_NOT_REGISTER.ordinal()==e.getResponseCode()) {
						this.mQClientFactory.removeClientRegisterBrokerTableBroker(producerInner.getProducerId(),brokerInfo);
						if (times + 1 < timesTotal)
							continue;
					}
					throw e;
				} catch (InterruptedException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1,
							(endTimestamp - beginTimestampPrev), brokerInfo), e);
					// Interruption is never retried.
					throw e;
				}
			}
			// Reached when every SYNC attempt returned null or a non-OK status; that last result
			// is returned, not thrown.
			return sendResult;
		} else {
			throw new JMSClientException("broker节点信息为空",null);
		}
	}
	
	private void wrapMessageBody(RequestMessage msg) {
		// Outside jmsRequestResponseMode the body is sent unchanged.
		if(NettySystemConfig.jmsRequestResponseMode==false) {
			return;
		}
		// 包装消息
		// 2字节 key
		// 128字节 value
		// 消息体
		byte[] body = msg.getBody();
		ByteBuffer key = ByteBuffer.allocate(2);
		ByteBuffer value = ByteBuffer.allocate(128);
		// The buffers start zero-filled, so a shorter key or value is padded with zero bytes; a
		// key over 2 bytes or a value over 128 bytes throws BufferOverflowException. getBytes uses
		// the platform default charset.
		key.put(msg.getTypeKey().getBytes());
		value.put(msg.getTypeValue().getBytes());
		// 128 + 1 + 1 is the 130-byte header (2 + 128), so a 10-byte body becomes a 140-byte body
		// that starts at offset 130.
		ByteBuffer allocate = ByteBuffer.allocate(body.length + 128 + 1 + 1);
		allocate.put(key.array());
		allocate.put(value.array());
		allocate.put(body);
		msg.setBody(allocate.array());
	}

	/**
	 * Stamps the producer id and the instance's client id on each attempt's message, so the broker
	 * can tell which requestor sent it.
	 */
	protected void setMessageInfo(RequestMessage msg,RequestProducer producerInner) {
		if (msg != null) {
			msg.setRequestorID(producerInner.getProducerId());
			msg.setClientID(this.mQClientFactory.getClientId());
		}
	}

	private SendRequestResult sendKernelImpl(final RequestMessage msg, 
			final TopicBrokerInfo mq,
			final CommunicationMode communicationMode, 
			RequestCallback sendCallback,
			long timeout,
			RequestProducer producerInner)
			throws RemotingException, JMSBrokerException, InterruptedException, JMSClientException {
		long beginStartTime = System.currentTimeMillis();
		// The address comes from a fresh tryGetBrokerInfo lookup on the message's service names,
		// while mq is the broker used for registration and passed to the broker API.
		String brokerAddr = IpUtils.getAddr(this.tryGetBrokerInfo(msg.getSvcnames()));
		if (brokerAddr != null) {
			// Only SYNC fails on a failed registration; ASYNC and ONEWAY go ahead and send.
			if(this.clientRegisterToBroker(mq,producerInner)==false && communicationMode==CommunicationMode.SYNC) {
				log.error("JMSClient [" + producerInner.getProducerId()+ "] register broker [" + brokerAddr + "] fail !");
				throw new RemotingTooMuchRequestException(
						"JMSClient [" + producerInner.getProducerId()+ "] register broker [" + brokerAddr + "] fail !");
			}
			try {
				SendRequestResult sendResult = null;
				switch (communicationMode) {
				case ASYNC:
					// The time spent on registration is taken from the budget. For example,
					// timeout 3000 with registration taking 200 ms passes 2800. Each retry starts
					// a new budget from the full timeout.
					long costTimeAsync = System.currentTimeMillis() - beginStartTime;
					if (timeout < costTimeAsync) {
						throw new RemotingTooMuchRequestException("request sendKernelImpl call timeout");
					} 
					// The async call also takes the callback and an attempt count of retries plus
					// one.
					sendResult = this.mQClientFactory.getJmsClientBrokerApi().sendRequestMessage(
							brokerAddr,
		                    mq,
		                    msg,
		                    timeout - costTimeAsync,
		                    communicationMode,
		                    sendCallback,
		                    this.mQClientFactory,
		                    producerInner.getRetryTimesWhenSendFailed() + 1,
		                    producerInner
		                    );
					break;
				case ONEWAY:
				case SYNC:
					long costTimeSync = System.currentTimeMillis() - beginStartTime;
					if (timeout < costTimeSync) {
						throw new RemotingTooMuchRequestException("request sendKernelImpl call timeout");
					} 
					sendResult = this.mQClientFactory.getJmsClientBrokerApi().sendRequestMessage(
							brokerAddr,
		                    mq,
		                    msg,
		                    timeout - costTimeSync,
		                    this.mQClientFactory,
		                    communicationMode,
		                    producerInner
							);
					break;
				default:
					assert false;
					break;
				}
				return sendResult;
			} catch (RemotingException e) {
				throw e;
			} catch (JMSBrokerException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}
		} else {
			throw new JMSClientException("The broker info not exist",null);
		}
	}
	
	@Override
	public synchronized boolean clientRegisterToBroker(TopicBrokerInfo brokerInfo,RequestProducer producerInner) {
		if(mQClientFactory.checkClientIsRegister(brokerInfo,producerInner.getProducerId())) {
			return true;
		} else {
			if(mQClientFactory.registerClientRemoteWithLock(brokerInfo,producerInner.getProducerId())) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	private void makeSureStateOK() throws JMSClientException {
		if (this.serviceState != ServiceState.RUNNING) {
			throw new JMSClientException(
					"The JMSClient service state not OK, " + this.serviceState, null);
		}
	}

	private void unRegisterClientAllBroker(String producerId) {
		this.mQClientFactory.unRegisterClientAllBroker(producerId);
	}

	/**
	 * Same check-then-register as clientRegisterToBroker, but a null brokerInfo throws; start uses
	 * this for direct mode.
	 */
	private boolean registerClientToBroker(TopicBrokerInfo brokerInfo,RequestProducer producer) throws JMSClientException {
		boolean register = false;
		if(brokerInfo==null) {
			throw new JMSClientException("No route info of this JMSClient [" + producer.getProducerId() + "]", null);
		} else {
			if(this.mQClientFactory.checkClientIsRegister(brokerInfo,producer.getProducerId())==false) {
				register = this.mQClientFactory.registerClientRemoteWithLock(brokerInfo,producer.getProducerId());
			} else {
				register = true;
			}
		}
		return register;
	}

	@Override
	public String getProducerId() {
		return this.jmsClient.getJmsClientId();
	}

	@Override
	public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo() {
		return this.jmsClient.getBrokerInfo();
	}
	
	@Override
	public int getRetryTimesWhenSendFailed() {
		return jmsClient.getRetryTimesWhenSendFailed();
	}
}
