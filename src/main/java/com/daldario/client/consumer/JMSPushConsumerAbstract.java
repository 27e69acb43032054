/*
 * Base for a push-style consumer that actually runs a scheduled pull loop. start runs once from
 * CREATE_JUST: it gets the shared client instance, validates the consumer, and picks a concurrent
 * or orderly consume service from the listener type. It then registers the consumer locally and on
 * every routed broker, triggers rebalancing and starts the pull service. pullMessage handles one
 * PullRequest: it checks drop, state, pause and cache limits, then issues an asynchronous pull
 * whose callback feeds messages to the consume service and requeues the same request. shutdown
 * tears all of this down, but only from RUNNING.
 */
package com.daldario.client.consumer;

import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.FilterAPI;
import com.daldario.client.common.ServiceState;
import com.daldario.client.common.SystemConfig;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.ConsumerRelationInfo;
import com.daldario.client.consumer.common.ProcessQueue;
import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.consumer.listener.MessageListenerConcurrently;
import com.daldario.client.consumer.listener.MessageListenerOrderly;
import com.daldario.client.consumer.rebalance.RebalanceImpl;
import com.daldario.client.consumer.rebalance.RebalancePushImpl;
import com.daldario.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.daldario.client.consumer.service.ConsumeMessageOrderlyService;
import com.daldario.client.consumer.service.PullAPIWrapper;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;

/**
 * 本机消费客户端
 * 
 * 
 */
public abstract class JMSPushConsumerAbstract {

	//异常时暂停时间
	protected long pullTimeDelayMillsWhenException = 3 * 1000;
	//阈值满时间
	protected final static long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50;
	//暂停时间
	protected final static long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000;
	//拉取消息的超时时间
	protected final static long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000 * 30; 
	private static Logger log = LoggerFactory.getLogger(JMSPushConsumerAbstract.class);

	/**
	 * Volatile because pullMessage and consumerCommitAck read it without locking, while the
	 * synchronized start and shutdown write it.
	 */
	protected volatile ServiceState serviceState = ServiceState.CREATE_JUST;
	/**
	 * Created in the constructor, but it receives its client instance and consumer only in start,
	 * after local registration succeeds.
	 */
	protected final RebalanceImpl rebalanceImpl;

	/**
	 * Shared client instance obtained in start; it is null until then, and pullMessage and the
	 * broker registration steps depend on it.
	 */
	protected JMSClientInstance mQClientFactory;

	/**
	 * Must be set through registerMessageListener before start; checkConfig rejects null and any
	 * type other than the orderly or concurrent listener.
	 */
	protected MessageListener messageListenerInner;

	protected PullAPIWrapper pullAPIWrapper;

	/**
	 * Checked on each pullMessage; while true, every request is deferred by
	 * PULL_TIME_DELAY_MILLS_WHEN_SUSPEND, which is 1000 ms.
	 */
	protected volatile boolean pause = false;

	/**
	 * Set in start from the listener type; when true, pullMessage holds off pulling while the
	 * process queue still has temp messages.
	 */
	protected boolean consumeOrderly = false;

	protected ConsumeMessageService consumeMessageService;

	/**
	 * Counts deferrals from both the count and the size checks; a warning is logged when the
	 * pre-increment value is a multiple of 1000, that is on the 1st, 1001st and 2001st deferral
	 * and so on.
	 */
	protected long queueFlowControlTimes = 0;
	
	/**
	 * Created only in start, so executePullRequestLater, executePullRequestImmediately and
	 * executeTaskLater need start to have reached that point.
	 */
	private PullMessageService pullMessageService;

	public JMSPushConsumerAbstract() {
		this.rebalanceImpl = new RebalancePushImpl();
	}
	
	 /****************************************************************************************************
      *                                     SUBSCRIPTION CALL                                             *
     *****************************************************************************************************/
	/**
	 * 订阅主题、队列
	 * @param topicOrQueue
	 * @throws JMSClientException 
	 */
	public void subscribe(String topicOrQueue) throws JMSClientException{ 
		// The topic is validated before a subscription is built, so an invalid name throws without
		// touching rebalanceImpl.
		Validators.checkTopic(topicOrQueue);
		
		SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue);
		
		this.rebalanceImpl.setSubscriptionInner(subscriptionData);
	}
	 
	/**
	 *  按表达式订阅主题、队列
	 * @param topicOrQueue
	 * @param expression
	 * @throws JMSClientException 
	 */
    public void subscribeBySql(String topicOrQueue, String expression) throws JMSClientException {
    	Validators.checkTopic(topicOrQueue);
        // Same as subscribe, except that the subscription is built from the expression as well as
        // the topic or queue.
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topicOrQueue);
        this.rebalanceImpl.setSubscriptionInner(subscriptionData);
    }
	
	 /****************************************************************************************************
     *                                     PULL CALL                                             *
    *****************************************************************************************************/
	protected void makeSureStateOK() throws JMSClientException {
		// Only RUNNING passes; every other state throws.
		if (this.serviceState != ServiceState.RUNNING) {
			throw new JMSClientException("The consumer service state not OK, "
					+ this.serviceState,null);
		}
	}
	/**
	 * 拉取消息处理
	 * @param pullRequest
	 */
	public void pullMessage(final PullRequest pullRequest,final JMSConsumerPushInner consumer) {
		
		final ProcessQueue processQueue = pullRequest.getProcessQueue();
		// A dropped queue ends its pull loop here, because the request is returned without being
		// rescheduled.
		if (processQueue.isDropped()) {
			log.info("the pull request[{}] is dropped.", pullRequest.toString());
			return;
		}
		
		try {
			this.makeSureStateOK();
		} catch (JMSClientException e) {
			log.warn("pullMessage exception, consumer state not ok", e);
			// If the consumer is not running, the request is retried after
			// pullTimeDelayMillsWhenException, which is 3000 ms by default.
			this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
			return;
		}

		if (this.isPause()) {
			log.warn(
					"consumer was paused, execute pull request later. consumerId={}, group={}",
					consumer.getConsumerId(), consumer.getConsumerGroupName());
			//休息1s再来
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
			return;
		}

		//缓存的消息总数
		long cachedMessageCount = processQueue.getMsgCount().get();
		//缓存的消息总大小(MiB)
		long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);

		// Flow control by count: with a threshold of 1000, a queue holding 1001 cached messages is
		// retried after 50 ms without pulling.
		if (cachedMessageCount > consumer.getPullThresholdForQueue()) {
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
			//1000次打印一次日志
			if ((queueFlowControlTimes++ % 1000) == 0) {
				log.warn(
						"the cached message count exceeds the threshold {}, so do flow control,  count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
						consumer.getPullThresholdForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest,
						queueFlowControlTimes);
			}
			return;
		}

		// Size is in whole MiB by integer division, so 1.5 MiB cached counts as 1; with a
		// threshold of 1, this check trips only from 2 MiB.
		if (cachedMessageSizeInMiB > consumer.getPullThresholdSizeForQueue()) {
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
			//1000次打印一次日志
			if ((queueFlowControlTimes++ % 1000) == 0) {
				log.warn(
						"the cached message size exceeds the threshold {} MiB, so do flow control, count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
						consumer.getPullThresholdSizeForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest,
						queueFlowControlTimes);
			}
			return;
		}

		// Concurrent consumers always pull here; an orderly consumer waits in 50 ms steps until
		// the process queue has no temp messages left.
		if (!this.consumeOrderly || !pullRequest.getProcessQueue().hasTempMessage()) {
			//消费模式topic/queue
			final String topicOrQueue = JMSClientInstance.getTopicOrQueue(pullRequest.getMessageQueue());

			//订阅关系
			SubscriptionData subscriptionData = consumer.getSubscriptionInner();
			// A missing or unsubscribed subscription keeps the request alive by retrying it after
			// the exception delay instead of dropping it.
			if (null == subscriptionData || subscriptionData.isUnSubscribe()) {
				this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
				log.warn("find the consumer's subscription is unSubscribe, {}",pullRequest);
				return;
			} 
			
			//注册消费
			if(!this.mQClientFactory.consumerRegisterToBroker(pullRequest.getMessageQueue(), consumer)){
				// Registration with the queue's broker must succeed before each pull; on failure,
				// the pull is retried after the exception delay.
				this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
				log.warn("consumer [" + consumer.getConsumerId()+ "] register broker ["+pullRequest.getMessageQueue()+"] fail !");
				return;
			}
			
			
			// Runs when the asynchronous pull completes; each branch that continues the loop
			// requeues the same PullRequest object, whose nextOffset was advanced on FOUND.
			PullCallback pullCallback = new PullCallback() {
				@Override
				public void onSuccess(PullResult pullResult) {
					// A null result, and any status other than FOUND or NO_NEW_MSG, requeues
					// nothing here, so the loop for this queue stops at this point.
					if (pullResult != null) {
						switch (pullResult.getPullStatus()) {
						case FOUND:
							if (pullResult.getMsgFoundList() != null && !pullResult.getMsgFoundList().isEmpty()) {
								//任务队列
								pullRequest.setMessageQueue(pullRequest.getMessageQueue());

								//根据本次拉取的消息，更新北次缓存在客户端的数据，比如最大、最小偏移量、最大最小时间戳,消息队列缓存消息总大小
								ConsumerRelationInfo info = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
								// Relation info is looked up by the consumerId carried in the
								// result, which start stored through setConsumerRelationTable.
								pullAPIWrapper.processPullResult(pullResult,info);
								//更新下次拉取时offset
								long nextOffset = consumer.getConsumerNextOffset(pullRequest.getMessageQueue(),pullResult,pullRequest.getNextOffset());
								// The offset is advanced before filtering, so messages removed by
								// the filter are not pulled again.
								pullRequest.setNextOffset(nextOffset);
								//消息数
								consumer.processPullResult(pullResult,pullRequest.getMessageQueue());
								// Filtered after the ack, so dropped messages are acknowledged too; an emptied batch is not consumed.
								pullAPIWrapper.processFilterPullResult(pullResult, subscriptionData);
								// If filtering removed every message, nothing is put in the
								// process queue or submitted, but the loop still continues below.
								if (!pullResult.getMsgFoundList().isEmpty()) {
								//消费消息数
								boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());
								// The return value of putMessage is passed through to the consume
								// service as dispatchToConsume.
								consumeMessageService.submitConsumeRequest(pullResult.getMsgFoundList(),processQueue, pullRequest.getMessageQueue(),dispatchToConsume,pullResult,mQClientFactory);
								}
								
								//是否间隔拉取
								if (consumer.getPullInterval() > 0) {
									// A positive pullInterval, which checkConfig bounds to 0
									// through 65535 ms, spaces out pulls; 0 pulls again at once.
									executePullRequestLater(pullRequest,consumer.getPullInterval());
								} else {
									//立即拉取
									executePullRequestImmediately(pullRequest);
								}
							} else {
								//立即拉取
								executePullRequestImmediately(pullRequest);
							}
							break;
						case NO_NEW_MSG:
							
							// When there are no new messages, the broker is asked again after 2000
							// ms.
							executePullRequestLater(pullRequest,2000L);
							break;
						default:
							break;
						}
					}
				}

				@Override
				public void onException(Throwable e) {
					if (e instanceof JMSBrokerException) {
						JMSBrokerException brokerException = (JMSBrokerException)e;
						// The broker's response code is compared with the enum's ordinal, so the
						// ResponseCode constants must keep their declared order.
						if(ResponseCode.BN_CONSUMER_NOT_REGISTER.ordinal()== brokerException.getResponseCode()){
							//消费者未在该broker注册，移除本地的注册信息
							mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),pullRequest.getMessageQueue());
						}
					}
					log.warn("execute the pull request exception", e);
					// Every failure, including the not-registered case, is retried after the
					// exception delay.
					executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
				}
			};

			try {
				// Asynchronous pull with a 30 s timeout; checkConfig bounds the batch size to 1
				// through JMS_MAX_PULL_NUM.
				this.pullAPIWrapper.pullKernelImpl(pullRequest.getMessageQueue(), 
						pullRequest.getNextOffset(), this.mQClientFactory.getClientId(),consumer.getConsumerGroupName(), 
						topicOrQueue,consumer.getDomain(),consumer.getConsumerId(),consumer.getPullBatchSize(),
						consumer.getRecvBufSize(),CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,CommunicationMode.ASYNC,pullCallback);
			} catch (Exception e) {
				log.error("pullKernelImpl exception", e);
				// A synchronous failure to send keeps the loop going by retrying after the
				// exception delay.
				this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
			}
		} else {
			//50毫秒后重试
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
		}
	}


	/**
	 * 单条消息处理完成，向服务端确认消费方式、消费状态处理
	 * @param consumerAck
	 * @param brokerInfo
	 * @throws InterruptedException 
	 * @throws JMSClientException 
	 */
	public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo brokerInfo) throws InterruptedException, JMSClientException {
		// The state is checked before the null check, so on a stopped consumer a null ack raises
		// JMSClientException rather than InterruptedException.
		this.makeSureStateOK();
		if(consumerAck == null){
			throw new InterruptedException("consumerAck is null");
		}
		this.mQClientFactory.consumerAck(brokerInfo, consumerAck);
	}
	
	 /****************************************************************************************************
     *                                     EVENT CALL                                             *
    *****************************************************************************************************/
	/**
	 * 关闭消费者
	 * @param consumer
	 */
	public synchronized void shutdown(final JMSConsumerPushInner consumer) {
		// Only RUNNING is torn down; any other state returns without doing anything, so repeated
		// calls have no further effect.
		switch (this.serviceState) {
		case RUNNING:

			// Consumption is stopped before pulling; then the consumer is unregistered locally
			// and, for TCP, on every broker, before the client instance itself is shut down.
			this.consumeMessageService.shutdown();
			this.pullMessageService.shutdown(true);
			
			//注销消费者
			this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());
			//如果是TCP长连接协议
			if(consumer.getProtocolType() == ProtocolType.TCP ){
				//通过TCP长连接，给Broker发生注销消息
				this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
			}
			this.mQClientFactory.shutdown();
			log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
			rebalanceImpl.destroy();
			// This is a terminal state: start rejects SHUTDOWN_ALREADY, so a shut-down consumer
			// cannot be started again.
			this.serviceState = ServiceState.SHUTDOWN_ALREADY;
	
			break;
		default:
			break;
		}
	}
	
	private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(JMSConsumerPushInner consumer) {
		SubscriptionData subTable = consumer.getSubscriptionInner();
		// Resolves the brokers that serve the consumer's subscription; the result drives the
		// per-broker registration in start.
		return this.mQClientFactory.getTopicBrokerInfo(subTable, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),
				consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
	}

	public synchronized void start(ClientConfig clientConfig,final JMSConsumerPushInner consumer) throws JMSClientException {
		switch (this.serviceState) {
		case CREATE_JUST:
			// Checked before any state change, so a missing name-server address leaves the state
			// CREATE_JUST and start may be called again.
			if(Validators.isEmpty(clientConfig.getNamesrvAddr())){
				throw new JMSClientException("管理节点地址不能为空!",null);
			}
			log.info("the push consumer [{}] start beginning.", consumer.getConsumerId());
			// If a step before RUNNING throws, such as getOrCreateMQClientInstance or checkConfig,
			// the state stays START_FAILED and any later start call is rejected; only a failed
			// local registration resets it.
			this.serviceState = ServiceState.START_FAILED;

			this.mQClientFactory = JMSClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,consumer.getClientRegisterType());
			// Runs after the client instance is obtained, because it validates that instance's
			// client id.
			this.checkConfig(consumer);
			//兼容pull模式
			Validators.checkConsumerPullMode(consumer);
			this.pullAPIWrapper = new PullAPIWrapper(
					mQClientFactory,
					consumer.getConsumerGroupName());

			// checkConfig has already rejected any other listener type, so one of these branches
			// always assigns consumeMessageService.
			if (this.getMessageListenerInner() instanceof MessageListenerConcurrently) {
				this.consumeOrderly = false;
				this.consumeMessageService =
						new ConsumeMessageConcurrentlyService(consumer, (MessageListenerConcurrently) this.getMessageListenerInner());
			} else if (this.getMessageListenerInner() instanceof MessageListenerOrderly) {
				this.consumeOrderly = true;
				this.consumeMessageService =
						new ConsumeMessageOrderlyService(consumer, (MessageListenerOrderly) this.getMessageListenerInner());
			}

			//注册本机消费客户端到管理节点
			boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
			// A duplicate consumerId resets the state to CREATE_JUST and stops the consume service
			// just created, so start can be retried with another id.
			if (!registerOK) {
				this.serviceState = ServiceState.CREATE_JUST;
				this.consumeMessageService.shutdown();
				throw new JMSClientException("The push consumer consumerId[" + consumer.getConsumerId()
						+ "] has been created before, specify another name please.",null);
			}

			this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);
			this.rebalanceImpl.setConsumerInner(consumer);
			this.pullMessageService = new PullMessageService(this.mQClientFactory);

			this.mQClientFactory.start();
			//设置消费者与客户端关系表
			this.mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(consumer.getSubscriptionInner().getTopicOrQueue(),
					consumer.getDomain(),this.mQClientFactory.getClientId(), consumer.getConsumerGroupName()));
			log.info("the push consumer [{}] start OK.", consumer.getConsumerId());
			// RUNNING is set before broker registration, so the shutdown in the catch below
			// performs a full teardown.
			this.serviceState = ServiceState.RUNNING;
			break;
		case RUNNING:
		case START_FAILED:
		case SHUTDOWN_ALREADY:
			throw new JMSClientException("The PushConsumer service state not OK, maybe started once, "
					+ this.serviceState,null);
		default:
			break;
		}
		try {
			Set<TopicBrokerInfo> brokerInfoSet = this.updateTopicSubscribeInfoWhenSubscriptionChanged(consumer);
		
			// The pull type is checked for consistency only when the subscription spans more than
			// one broker.
			if (brokerInfoSet.size() > 1) {
				Validators.checkPullMessageType(brokerInfoSet, consumer.getPullType());
			}
		
			boolean register = registerConsumerAllBroker(brokerInfoSet,consumer.getSubscriptionInner().getTopicOrQueue(),consumer);
			if(register){
				// Pulling starts only after registration reports success; rebalancing is triggered
				// before the pull service and the scheduled tasks start.
				this.mQClientFactory.rebalanceImmediately();
				this.pullMessageService.start();
				this.mQClientFactory.startWorkScheduledTask();
			}else{
				throw new JMSClientException("The consumer consumerId[" + consumer.getConsumerId()
				+ "] register failed.",null);
			}
		} catch (JMSClientException e) {
			// A failed registration shuts the consumer down, so it is not left running.
			this.shutdown(consumer);
			throw e;
		}
	}
	private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet,String topicSet,JMSConsumerPushInner consumer) throws JMSClientException{
		boolean register = false;
		// A null or empty broker set means no route; it throws, and start then shuts the consumer
		// down.
		if(brokerInfoSet != null && !brokerInfoSet.isEmpty()){
			
			for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
				//检测是否已经注册
				if(!this.mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())){
					// register is overwritten for each broker, so the value returned is the
					// outcome for the last broker iterated.
					register = this.mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(),brokerInfo,consumer.getConsumerId(),consumer.getModeType(),consumer.getDomain(),
							JMSClientInstance.getTopicOrQueue(brokerInfo),consumer.getSubscribeType(),consumer.getRuleFlage());
				}else{
					register =true;
				}
				
			}
			return register;
		}else{
			throw new JMSClientException("No route info of this topic [" + topicSet + "]",null);
		}
	}
	
	protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
		this.pullMessageService.executePullRequestLater(pullRequest, timeDelay);
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void executePullRequestImmediately(final PullRequest pullRequest) {
		this.pullMessageService.executePullRequestImmediately(pullRequest);
	}

	public void executeTaskLater(final Runnable r, final long timeDelay) {
		this.pullMessageService.executeTaskLater(r, timeDelay);
	}

	public void registerMessageListener(MessageListener messageListener)  {
		this.messageListenerInner = messageListener;
	}

	protected void checkConfig(final JMSConsumerPushInner consumer) throws JMSClientException{
		Validators.checkGroup(consumer.getConsumerGroupName());
		Validators.checkConsumerId(consumer.getConsumerId());
		//客户端id检测
		Validators.checkClientId(this.mQClientFactory.getClientId());


		if (null == consumer.getSubscriptionInner() || Validators.isEmpty(consumer.getSubscriptionInner().getTopicOrQueue())) {
			throw new JMSClientException("订阅信息 is null",null);
		}

		if (null == this.getMessageListenerInner()) {
			throw new JMSClientException("messageListener is null",null);
		}

		boolean orderly = this.getMessageListenerInner() instanceof MessageListenerOrderly;
		boolean concurrently = this.getMessageListenerInner() instanceof MessageListenerConcurrently;
		if (!orderly && !concurrently) {
			throw new JMSClientException(
					"messageListener must be instanceof MessageListenerOrderly or MessageListenerConcurrently",null);
		}
		//消费线程配置
		if (consumer.getConsumeThreadMin() < 1 || consumer.getConsumeThreadMin() > 1000) {
			throw new JMSClientException( "consumeThreadMin Out of range [1, 1000]",null);
		}

		if (consumer.getConsumeThreadMax() < 1 || consumer.getConsumeThreadMax() > 1000) {
			throw new JMSClientException( "consumeThreadMax Out of range [1, 1000]",null);
		}

		if (consumer.getConsumeThreadMin() > consumer.getConsumeThreadMax()) {
			throw new JMSClientException("consumeThreadMin (" + consumer.getConsumeThreadMin()
					+ ") is larger than consumeThreadMax (" + consumer.getConsumeThreadMax() + ")",null);
		}

		if (consumer.getPullThresholdForQueue() < 1 || consumer.getPullThresholdForQueue() > 65535) {
			throw new JMSClientException("pullThresholdForQueue Out of range [1, 65535]",null);
		}

		// pullMessage defers a queue only once the cached size, in whole MiB, exceeds this value.
		if (consumer.getPullThresholdSizeForQueue() < 1 || consumer.getPullThresholdSizeForQueue() > 1024) {
			throw new JMSClientException("pullThresholdSizeForQueue Out of range [1, 1024]",null);
		}

		if (consumer.getPullInterval() < 0 || consumer.getPullInterval() > 65535) {
			throw new JMSClientException( "pullInterval Out of range [0, 65535]",null);
		}

		if (consumer.getConsumeMessageBatchMaxSize() < 1 || consumer.getConsumeMessageBatchMaxSize() > 1024) {
			throw new JMSClientException("consumeMessageBatchMaxSize Out of range [1, 1024]",null);
		}

		if (consumer.getPullBatchSize() < 1 || consumer.getPullBatchSize() > SystemConfig.JMS_MAX_PULL_NUM) {
			throw new JMSClientException( "the pullMaxSize Out of range [1, 2000]",null);
		}
	}
	public ConsumeMessageService getConsumeMessageService() {
		return consumeMessageService;
	}

	public void setConsumeMessageService(ConsumeMessageService consumeMessageService) {
		this.consumeMessageService = consumeMessageService;
	}

	public RebalanceImpl getRebalanceImpl() {
		return rebalanceImpl;
	}

	public JMSClientInstance getmQClientFactory() {
		return mQClientFactory;
	}

	public MessageListener getMessageListenerInner() {
		return messageListenerInner;
	}
}
