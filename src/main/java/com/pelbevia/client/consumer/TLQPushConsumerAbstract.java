/*
 * Base class for push-style consumers: it runs a pull loop on the consumer's behalf and passes
 * fetched messages to a consume service. start moves the state from CREATE_JUST to RUNNING. Along
 * the way it gets a client instance from TLQClientManager, checks the consumer, picks a concurrent
 * or orderly consume service from the registered listener, registers with every broker serving the
 * subscription, and then starts rebalancing and the pull service. Each PullRequest then goes
 * through pullMessage, which checks state, pause and the queue's cache limits, sends the pull
 * asynchronously, and puts the request back on the pull service at once or after a delay that
 * depends on the outcome. A listener must be registered before start, and shutdown acts only on a
 * RUNNING consumer.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.client.consumer.rebalance.RebalancePushImpl;
import com.pelbevia.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.pelbevia.client.consumer.service.ConsumeMessageOrderlyService;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;

/**
 * 推模型消息消费者提供了统一的抽象
 */
public abstract class TLQPushConsumerAbstract {

  /**
   * 当发生异常时消息拉取延迟的时间
   */
  protected long pullTimeDelayMillsWhenException = 3000;

  /**
   *当客户端发生流控时，拉取消息的时间延后50ms
   */
  protected static final long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50;

  /**
   * 当broker暂停拉取消息的时间
   */
  protected static final long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000;

  /**
   * 当broker暂停消费时，消息拉取的长轮询时间
   */
  protected static final long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000 * 30;



  private static Logger log = LoggerFactory.getLogger(TLQPushConsumerAbstract.class);

  /**
   * 客户端实例的状态
   */
  protected volatile ServiceState serviceState = ServiceState.CREATE_JUST;

  /**
   * 消息分配
   */
  protected final RebalanceImpl rebalanceImpl;

  /**
   * 客户端实例
   */
  protected TLQClientInstance mQClientFactory;

  /**
   * 消息处理
   */
  protected MessageListener messageListenerInner;

  /**
   * 消息拉取的封装
   */
  protected PullAPIWrapper pullAPIWrapper;

  /**
   * 是暂停消息拉取
   */
  protected volatile boolean pause = false;

  /**
   * 是否顺序消息
   */
  protected boolean consumeOrderly = false;

  /**
   * 消息消费处理
   */
  protected ConsumeMessageService consumeMessageService;

  /**
   * 消息拉取
   */
  private PullMessageService pullMessageService;

  /**
   * 消息流控次数
   */
  protected long queueFlowControlTimes = 0;

  /**
   * Each push consumer gets its own RebalancePushImpl; start gives it the client instance and the
   * consumer only after the consumer id has been registered with that instance.
   */
  public TLQPushConsumerAbstract() {
    this.rebalanceImpl = new RebalancePushImpl();
  }

  /**
   * 订阅信息
   * @param topicOrQueue
   * @throws TLQClientException
   */
  public void subscribe(String topicOrQueue) throws TLQClientException {
    // The topic is checked first, so an invalid name throws before the rebalance component's
    // subscription is touched.
    Validators.checkTopic(topicOrQueue);
    final SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue);
    this.rebalanceImpl.setSubscriptionInner(subscriptionData);

  }

  /**
   * @param topicOrQueue
   * @param expression
   * @throws TLQClientException
   */
  public void subscribeBySql(String topicOrQueue, String expression) throws TLQClientException {
    Validators.checkTopic(topicOrQueue);
    // Same as subscribe, but the subscription carries the filter expression; FilterAPI takes the
    // expression before the topic here.
    final SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topicOrQueue);
    this.rebalanceImpl.setSubscriptionInner(subscriptionData);
  }

  /**
   * 校验客户端实例状态是否ok
   * @throws TLQClientException
   */
  protected void makeSureStateOK() throws TLQClientException {
    // Any state other than RUNNING fails, including START_FAILED left by a start that threw;
    // pullMessage turns this into a delayed retry rather than an error.
    if (this.serviceState != ServiceState.RUNNING) {
      throw new TLQClientException("The consumer service state not OK, "//
          + this.serviceState//
          , null);
    }
  }


  /**
   * Runs one step of the pull loop for a single queue. Every early exit except a dropped queue
   * puts the same request back with a delay, so the loop continues. The network pull is
   * asynchronous, so the callback decides when the next pull happens.
   */
  public void pullMessage(final PullRequest pullRequest, final TLQConsumerPushInner consumer) {
    final ProcessQueue processQueue = pullRequest.getProcessQueue();
    // A dropped queue is not put back, which ends the loop for this request.
    if (processQueue.isDropped()) {
      log.info("the pull request[{}] is dropped.", pullRequest.toString());
      return;
    }

    try {
      this.makeSureStateOK();
    } catch (TLQClientException e) {
      log.warn("pullMessage exception, consumer state not ok", e);
      this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
      return;
    }

    // While paused, no fetch is made; the request is retried every 1000 ms until pause is cleared.
    if (this.isPause()) {
      log.warn("consumer was paused, execute pull request later. consumerId={}, group={}", consumer.getConsumerId(),
          consumer.getConsumerGroupName());
      this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
      return;
    }

    // Flow control works on messages cached in this queue but not yet consumed. Size is truncated
    // to whole MiB: 1,572,864 bytes gives 1. So with a limit of T MiB, the size check fires only
    // once the cache reaches T+1 MiB.
    long cachedMessageCount = processQueue.getMsgCount().get();
    long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);
    if (cachedMessageCount > consumer.getPullThresholdForQueue()) {

      this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
      // Because of the post-increment, the warning is logged when the counter was 0, 1000, 2000
      // and so on, so throttling is logged on the first time and every thousandth time after. Both
      // cache checks share this counter.
      if ((queueFlowControlTimes++ % 1000) == 0) {
        log.warn(
            "the cached message count exceeds the threshold {}, so do flow control,  count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
            consumer.getPullThresholdForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
      }
      return;
    }

    // Checked only after the count limit has passed, with the same 50 ms back-off.
    if (cachedMessageSizeInMiB > consumer.getPullThresholdSizeForQueue()) {

      this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
      if ((queueFlowControlTimes++ % 1000) == 0) {
        log.warn(
            "the cached message size exceeds the threshold {} MiB, so do flow control, count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
            consumer.getPullThresholdSizeForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
      }
      return;
    }


    // Concurrent consumption caps the offset span held in the process queue. Orderly consumption
    // instead waits while the process queue reports temp messages.
    if (!this.consumeOrderly) {

      if (processQueue.getMaxSpan() > consumer.getConsumeConcurrentlyMaxSpan()) {
        this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
        log.warn("the queue's messages, span too long, so do flow control, minOffset={}, maxOffset={}, maxSpan={}, pullRequest={}",
            processQueue.getMsgTreeMap().firstKey(), processQueue.getMsgTreeMap().lastKey(),
            processQueue.getMaxSpan(), pullRequest);
        return;
      }
    } else {
      if (pullRequest.getProcessQueue().hasTempMessage()) {
        this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
        return;
      }

    }
    // A missing or unsubscribed subscription does not end the loop; the request is retried after
    // the exception delay.
    final SubscriptionData subscriptionData = consumer.getSubscriptionInner();
    if (null == subscriptionData || subscriptionData.isUnSubscribe()) {
      this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
      log.warn("find the consumer's subscription is unSubscribe, {}", pullRequest);
      return;
    }
    // Broker registration for this queue is checked on every pull, and a failed check backs off
    // instead of sending the pull.
    boolean broker =  mQClientFactory.consumerRegisterToBroker(pullRequest.getMessageQueue(),consumer);
    if(!broker){
      this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
      log.warn("consumer ["+consumer.getConsumerId()+"] register broker ["+pullRequest.getMessageQueue()+"] fail !");
      return;
    }

    // Runs after the asynchronous pull completes. pullMessage has already returned by then, so
    // every path here that keeps the loop alive must put pullRequest back itself.
    PullCallback pullCallback = new PullCallback() {
      @Override
      public void onSuccess(PullResult pullResult) {
          if (pullResult != null) {
            switch (pullResult.getPullStatus()){
              case FOUND:
                // A FOUND result with no messages is retried at once, with the offset unchanged.
                if(pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()){
              	  executePullRequestImmediately(pullRequest);
              	  return;
                }
								pullRequest.setMessageQueue(pullRequest.getMessageQueue());
								// Looks up the relation info by the consumer id in the result;
								// start stores this entry under the consumer's id so the wrapper
								// can use it here.
								ConsumerRelationInfo consumerRelationInfo =  mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
								pullAPIWrapper.processPullResult(pullResult,consumerRelationInfo);

								// The consumer derives the next offset from the queue, the result
								// and the previous offset. It is stored on the request before the
								// request is put back below.
								long nextOffset =
										consumer.getConsumerNextOffset(pullRequest.getMessageQueue(), pullResult, pullRequest.getNextOffset());

								pullRequest.setNextOffset(nextOffset);
								consumer.processPullResult(pullResult, pullRequest.getMessageQueue());
								// putMessage's return value tells the consume service whether to
								// dispatch consumption for this batch; the same message list is
								// both cached and submitted.
								boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());
								consumeMessageService.submitConsumeRequest(pullResult.getMsgFoundList(), processQueue,
										pullRequest.getMessageQueue(), dispatchToConsume,pullResult,mQClientFactory);

								// A positive pullInterval, which checkConfig caps at 65535 ms,
								// spaces out pulls; 0 pulls again at once.
								if (consumer.getPullInterval() > 0) {
									executePullRequestLater(pullRequest, consumer.getPullInterval());
								} else {
									executePullRequestImmediately(pullRequest);
								}

                break;
              case NO_NEW_MSG:
                // With no new messages, the queue is polled again after 2000 ms.
                executePullRequestLater(pullRequest, 2000);
                break;
              default:
                break;
            }
          }
        }

      @Override
      public void onException(Throwable e) {
        // The broker's code is compared with the enum's ordinal, so ResponseCode's declaration
        // order must match the broker's numbering. On CB_CONSUMER_NOT_REGISTER, the local record
        // of this consumer's registration for the queue is removed before the delayed retry.
        if (e instanceof TLQBrokerException) {
          TLQBrokerException brokerException = (TLQBrokerException) e;
          if(ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
            mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),pullRequest.getMessageQueue());
          }
        }
        log.error("execute the pull request exception", e);
        executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
      }
    };

    try{
      // Sends the pull asynchronously with a 30 s suspend timeout, so the broker can hold the
      // request open; the callback above handles the reply. Exceptions thrown while sending never
      // reach the callback, so they are caught below and get the same delayed retry.
      this.pullAPIWrapper.pullKernelImpl(pullRequest.getMessageQueue(),
          pullRequest.getNextOffset(),
          mQClientFactory.getClientId(),
          consumer.getConsumerGroupName(),
          consumer.getSubscriptionInner().getTopicOrQueue(),
          consumer.getDomain(),
          consumer.getConsumerId(),
          consumer.getPullBatchSize(),
          consumer.getRecvBufSize(),
          CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
          CommunicationMode.ASYNC,
          pullCallback);
    }catch (Exception e){
      log.error("push pullKernelImpl to broker [{}] exception {}",pullRequest.getMessageQueue(), e);
      executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
    }
  }


  /**
   * 确认消息
   * @param consumerAck
   * @param brokerInfo
   * @throws InterruptedException
   * @throws TLQClientException
   */
  public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException {
    // State is checked first, so a stopped consumer fails with TLQClientException even for a null
    // ack; a null ack on a running consumer is reported as InterruptedException.
    makeSureStateOK();
    if (consumerAck == null) {
      throw new InterruptedException("consumerAck is null");
    }
    mQClientFactory.consumerAck(brokerInfo, consumerAck);
  }

  /**
   * 消息消费者关闭
   * @param consumer
   */
  public synchronized void shutdown(final TLQConsumerPushInner consumer) {
    // Only a RUNNING consumer is stopped; any other state, including a second call, does nothing.
    // Being synchronized keeps it from interleaving with start.
    switch (this.serviceState) {

      case RUNNING:
        // Consumption and pulling stop before the consumer is unregistered and the client instance
        // is shut down.
        this.consumeMessageService.shutdown();
        this.pullMessageService.shutdown(true);
        this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());
        // Unregistering from the brokers happens only for TCP consumers.
        if(consumer.getProtocolType() == ProtocolType.TCP) {
          this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
        }
        this.mQClientFactory.shutdown();

        log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
        this.rebalanceImpl.destroy();
        // SHUTDOWN_ALREADY makes any later start throw.
        this.serviceState = ServiceState.SHUTDOWN_ALREADY;
        break;
      default:
        break;
    }
  }

  /**
   * 根据消费者的订阅信息获取主题的broker信息
   * @param consumer
   * @return Set<TopicBrokerInfo>
   */
  private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(final TLQConsumerPushInner consumer) throws TLQClientException {
    // Asks the client instance which brokers serve the consumer's subscription, using its domain,
    // mode, id, group and subscribe type; start registers with each broker in the returned set.
    SubscriptionData subTable = consumer.getSubscriptionInner();
    return this.mQClientFactory.getTopicBrokerInfo(subTable,consumer.getDomain(),consumer.getModeType(),consumer.getPutGet(),
            consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
  }

  /**
   * 消息消费者启动
   * @param  clientConfig
   * @param consumer
   * @throws TLQClientException
   */
  public  synchronized void start(final ClientConfig clientConfig,final TLQConsumerPushInner consumer) throws TLQClientException {
    switch (this.serviceState) {

      case CREATE_JUST:
        // The name server address is checked before the state changes, so this failure leaves
        // CREATE_JUST in place and start can be called again.
        if(Validators.isEmpty(clientConfig.getNamesrvAddr())){
          throw  new TLQClientException("\u7ba1\u7406\u8282\u70b9\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a!" ,null);
        }

        log.info("the push consumer [{}] start beginning.", consumer.getConsumerId());
        // Set to START_FAILED before setup, so if any check below throws, the state stays there
        // and every later start call is rejected.
        this.serviceState = ServiceState.START_FAILED;

        // The client instance is obtained before checkConfig, because checkConfig validates the
        // instance's client id.
        this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
        // 配置检查
        this.checkConfig(consumer);

        Validators.checkConsumerPullMode(consumer);

        Validators.checkConsumerModeType(consumer,consumer.getPullType());

        Validators.checkPullMaxNums(consumer,consumer.getPullBatchSize());

        this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory,consumer.getConsumerGroupName());


        // checkConfig has already ensured the listener is one of these two types, so one of the
        // branches always sets consumeMessageService.
        if (this.getMessageListenerInner() instanceof MessageListenerConcurrently) {
          this.consumeOrderly = false;
          this.consumeMessageService =
              new ConsumeMessageConcurrentlyService(consumer, (MessageListenerConcurrently) this.getMessageListenerInner());
        }else if (this.getMessageListenerInner() instanceof MessageListenerOrderly) {
          this.consumeOrderly = true;
          this.consumeMessageService =
              new ConsumeMessageOrderlyService(consumer, (MessageListenerOrderly) this.getMessageListenerInner());
        }

        //当consumer相同时，添加不成功。
        boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
        // If the consumer id is already registered with the client instance, the state goes back
        // to CREATE_JUST and the consume service just created is shut down, so this object can
        // call start again.
        if (!registerOK) {
          this.serviceState = ServiceState.CREATE_JUST;
          consumeMessageService.shutdown();
          throw new TLQClientException("The push consumer consumerId[" + consumer.getConsumerId()
              + "] has been created before, specify another name please.", null);
        }
        // The rebalance component and the pull service get the client instance only after
        // registration has succeeded.
        this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);
        this.rebalanceImpl.setConsumerInner(consumer);
        this.pullMessageService = new PullMessageService(this.mQClientFactory);

        // The relation entry stored here, under the consumer id, is what the pull callback looks
        // up for each result.
        mQClientFactory.start();
        mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(consumer.getSubscriptionInner().getTopicOrQueue(),
                consumer.getDomain(),mQClientFactory.getClientId(),consumer.getConsumerGroupName()));

        log.info("the push consumer [{}] start OK.", consumer.getConsumerId());
        // RUNNING is set before the broker registration below, so shutdown in the catch block
        // actually stops the consumer if registration fails.
        this.serviceState = ServiceState.RUNNING;
        break;
      case RUNNING:
      case SHUTDOWN_ALREADY:
      case START_FAILED:
        // Any start after the first attempt is rejected, whether that attempt succeeded, failed,
        // or was followed by shutdown.
        throw new TLQClientException("The PushConsumer service state not OK, maybe started once, "//
            + this.serviceState,null);
      default:
        break;
    }
    try {
      // If more than one broker serves the subscription, the consumer's pull type is checked
      // against the whole set.
      Set<TopicBrokerInfo> brokerInfoSet = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer);

      if(brokerInfoSet.size() > 1) {
        Validators.checkPullMessageType(brokerInfoSet, consumer.getPullType());
      }
      // Rebalance, the pull service and the scheduled tasks start only if broker registration
      // succeeds. On failure the consumer is shut down before the exception is thrown, so start
      // cannot be called again.
      boolean  register = this.registerConsumerAllBroker(brokerInfoSet,consumer.getSubscriptionInner().getTopicOrQueue(),consumer);
      if(register) {
        this.mQClientFactory.rebalanceImmediately();
        this.pullMessageService.start();
        this.mQClientFactory.startWorkScheduledTask();
      }else{
        throw new TLQClientException("The consumer consumerId [" + consumer.getConsumerId() + "] register failed.",
        null);
      }
    } catch (TLQClientException e) {
      // A failed registration shuts the consumer down, so it is not left running.
      this.shutdown(consumer);
      throw e;
    }


  }

  /**
   * 消费者注册broker
   * @param brokerInfoSet
   * @param topicSet
   * @param consumer
   * @throws TLQClientException
   */
  private  boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, String topicSet, TLQConsumerPushInner consumer) throws TLQClientException {
    // Throws when no broker serves the topic. Otherwise it visits each broker and skips the remote
    // registration where the client instance already has this consumer registered.
    boolean register = false;

    if(brokerInfoSet ==null || brokerInfoSet.isEmpty()) {
      throw new TLQClientException("No route info of this topic [" + topicSet + "]",null);
    }

    for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
      boolean flag = mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId());
      if(!flag){
        register = mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(),
								          brokerInfo,consumer.getConsumerId(),
                consumer.getModeType(),
                consumer.getDomain(),consumer.getSubscriptionInner().getTopicOrQueue() ,consumer.getSubscribeType());
      }else{
        register =true;
      }
    }
    return register;
  }

  /**
   * Scheduling goes through pullMessageService, which start creates after the consumer id has been
   * registered.
   */
  protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
    this.pullMessageService.executePullRequestLater(pullRequest, timeDelay);
  }

  /**
   * Read by pullMessage on every pull; pause is volatile, so a change made from another thread is
   * seen on the next pull.
   */
  public boolean isPause() {
    return pause;
  }

  /**
   * Setting true does not cancel in-flight pulls; it only makes later pulls back off for 1000 ms
   * each.
   */
  public void setPause(boolean pause) {
    this.pause = pause;
  }

  public void executePullRequestImmediately(PullRequest pullRequest) {
    this.pullMessageService.executePullRequestImmediately(pullRequest);
  }

  /**
   * Runs an arbitrary task on the pull service's scheduler after the delay, so it is only usable
   * after start.
   */
  public void executeTaskLater(final Runnable r, final long timeDelay) {
    this.pullMessageService.executeTaskLater(r, timeDelay);
  }

  /**
   * 消息监听容器
   * @param messageListener
   * 监听消息
   */

  public void registerMessageListener(MessageListener messageListener) {
    // Must be called before start, which reads the listener to choose between the concurrent and
    // orderly consume services.
    this.messageListenerInner = messageListener;
  }
 //配置检查
 protected void checkConfig(TLQConsumerPushInner consumer) throws TLQClientException {
   // Called from start after the client instance exists, because the client id check below needs
   // it. Each violated rule throws TLQClientException.
   Validators.checkGroup(consumer.getConsumerGroupName());

   Validators.checkConsumerId(consumer.getConsumerId());

   Validators.checkClientId(this.mQClientFactory.getClientId());

   if (null == consumer.getSubscriptionInner() || Validators.isEmpty(consumer.getSubscriptionInner().getTopicOrQueue())) {
     throw new TLQClientException("\u8ba2\u9605\u4fe1\u606f is null", null);
   }

   if (null == this.getMessageListenerInner()) {
     throw new TLQClientException("messageListener is null", null);
   }

   boolean orderly = this.getMessageListenerInner() instanceof MessageListenerOrderly;
   boolean concurrently = this.getMessageListenerInner() instanceof MessageListenerConcurrently;
   if (!orderly && !concurrently) {
     throw new TLQClientException(
         "messageListener must be instanceof MessageListenerOrderly or MessageListenerConcurrently", null);
   }

   // Both consume thread bounds must lie in [1, 1000], and min may not exceed max.
   if (consumer.getConsumeThreadMin() < 1 || consumer.getConsumeThreadMin() > 1000) {
     throw new TLQClientException(
         "consumeThreadMin Out of range [1, 1000]", null);
   }

   if (consumer.getConsumeThreadMax() < 1 || consumer.getConsumeThreadMax() > 1000) {
     throw new TLQClientException(
         "consumeThreadMax Out of range [1, 1000]", null);
   }

   if (consumer.getConsumeThreadMin() > consumer.getConsumeThreadMax()) {
     throw new TLQClientException("consumeThreadMin ("
         + consumer.getConsumeThreadMin() + ") "
         + "is larger than consumeThreadMax (" + consumer.getConsumeThreadMax()
         + ")", null);
   }

   // This is the per-queue message count that pullMessage compares against before throttling.
   if (consumer.getPullThresholdForQueue() < 1 || consumer.getPullThresholdForQueue() > 65535) {
     throw new TLQClientException(
         "pullThresholdForQueue Out of range [1, 65535]", null);
   }

   // In MiB and compared with the truncated cached size in pullMessage, so it never uses fractions
   // of a MiB.
   if (consumer.getPullThresholdSizeForQueue() < 1 || consumer.getPullThresholdSizeForQueue() > 1024) {
     throw new TLQClientException(
         "pullThresholdSizeForQueue Out of range [1, 1024]", null);
   }

   // 0 is allowed and means an immediate next pull after a found batch.
   if (consumer.getPullInterval() < 0 || consumer.getPullInterval() > 65535) {
     throw new TLQClientException(
             "pullInterval Out of range [0, 65535]", null);
   }

   // Limits how many messages the consume service may hand to the listener in one call.
   if (consumer.getConsumeMessageBatchMaxSize() < 1 || consumer.getConsumeMessageBatchMaxSize() > 1024) {
     throw new TLQClientException(
         "consumeMessageBatchMaxSize Out of range [1, 1024]", null);
   }



   // Sent as the batch size on every pullKernelImpl call.
   if (consumer.getPullBatchSize() < 1 || consumer.getPullBatchSize() > 2000) {
     throw new TLQClientException(
         "the pullMaxSize Out of range [1, 2000]", null);
   }

   // A next offset of -1 is rejected; push mode requires the starting offset to be set explicitly.
   if( consumer.getNextOffset() == -1 ){
     throw new TLQClientException("Push\u6a21\u5f0f\u4e0b\uff0c\u5fc5\u987b\u8bbe\u7f6e\u62c9\u53d6\u504f\u79fb\u91cf[nextOffset]\u7684\u503c", null);
   }

 }


  public ConsumeMessageService getConsumeMessageService() {
    return consumeMessageService;
  }

  /**
   * Replacing the service after start changes where the pull callback submits messages, and
   * shutdown stops whichever service is set at that moment.
   */
  public void setConsumeMessageService(ConsumeMessageService consumeMessageService) {
    this.consumeMessageService = consumeMessageService;
  }


  public RebalanceImpl getRebalanceImpl() {
    return rebalanceImpl;
  }

  public TLQClientInstance getmQClientFactory() {
    return mQClientFactory;
  }

  /**
   * start and checkConfig read the listener through this getter.
   */
  public MessageListener getMessageListenerInner() {
    return messageListenerInner;
  }


}
