/*
 * Runs the life cycle and the pull path of a pull consumer that sits on a client instance.
 * subscribe records the topic or queue. start moves the service state from CREATE_JUST through
 * START_FAILED to RUNNING while it sets up the client instance, the pull wrapper and local
 * registration; for TCP it then looks up broker routes and registers with them. Pulls, acks and
 * the public route lookup first call makeSureStateOK, so they fail until start has reached
 * RUNNING. Each pull registers with its target broker on demand, goes through PullAPIWrapper,
 * post-processes FOUND results and hands every result to auto-ack, while shutdown undoes
 * registration and acts only from RUNNING.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;

/**
 * Consumer settings come in through the TLQConsumerPullInner argument of each call, while the
 * service state, client instance, pull wrapper and subscription are held per object.
 */
public abstract class TLQHighLevelConsumerAbstract {
    private static Logger log = LoggerFactory.
        getLogger(TLQPullConsumerImpl.class);
    /**
     * Volatile so that makeSureStateOK sees changes made under the start/shutdown lock from other
     * threads; once start has passed the name server check, any failure other than a duplicate
     * consumer id leaves START_FAILED (or SHUTDOWN_ALREADY after a broker registration failure),
     * and start then refuses to run again.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Null until start obtains it; every pull, ack and route lookup goes through it.
     */
    protected TLQClientInstance mQClientFactory;

    protected PullAPIWrapper pullAPIWrapper;
    /**
     * Written only by subscribe and read by start and by every pull for the topic or queue name,
     * so subscribe must be called before start or checkConfig rejects the empty subscription.
     */
    protected SubscriptionData subscriptionInner;

    /**
     * The name is validated before anything is stored, and a valid call replaces any earlier
     * subscription without touching the service state.
     */
    public void subscribe(final String topicOrQueue) throws TLQClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.
            buildSubscriptionData(topicOrQueue);
        this.subscriptionInner = subscriptionData;
    }

    public SubscriptionData getSubscriptionInner() {
        return subscriptionInner;
    }

    /**
     * Synchronized with shutdown so state changes cannot interleave.
     */
    public synchronized void start(ClientConfig clientConfig,
                                      TLQConsumerPullInner consumer)
        throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:{
                // Checked before the state changes, so an empty name server address leaves
                // CREATE_JUST and start can be called again.
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())){
                    throw new TLQClientException("管理节点地址不能为空!",null);
                }
                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                // Set before the remaining steps so an exception from any of them leaves the
                // consumer in a state that start rejects instead of one that looks startable.
                this.serviceState = ServiceState.START_FAILED;
                Validators.checkConsumerPullMode(consumer);
                // Obtained before checkConfig because the client id that checkConfig validates
                // comes from this instance.
                this.mQClientFactory = TLQClientManager.getInstance().
                    getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
                checkConfig(consumer.getConsumerGroupName(), mQClientFactory.
                    getClientId(),consumer.getSubscriptionInner(), consumer.getConsumerId());

                this.pullAPIWrapper =
                    new PullAPIWrapper(mQClientFactory,consumer.getConsumerGroupName());
                // Local registration is refused when the consumer id is already registered; the
                // state goes back to CREATE_JUST so start can be retried with another id.
                boolean registerOK = mQClientFactory.
                    registerConsumer(consumer.getConsumerId(), consumer);
                if (!registerOK) {
                    log.error("The pull consumer consumerId ["
                        + consumer.getConsumerId()
                        + "] has been created before, specify another name please.");
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The pull consumer consumerId["
                        + consumer.getConsumerId()
                        + "] has been created before, specify another name please.",
                        null);
                }
                mQClientFactory.start();
                // The relation info is stored under the consumer id; FOUND results are later
                // post-processed with the info looked up by the result's consumer id.
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),
                    new ConsumerRelationInfo(getSubscriptionInner().getTopicOrQueue(),consumer.getDomain(),
                        mQClientFactory.getClientId(),consumer.getConsumerGroupName()));
                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                // RUNNING is set before the broker registration below, because fetching routes and
                // pulling require makeSureStateOK() to pass.
                this.serviceState = ServiceState.RUNNING;
                break;
            }
            // A second start, or a start after a failure or a shutdown, throws and leaves the
            // state as it is.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The PullConsumer service state not OK, maybe started once, "
                    + this.serviceState);
                throw new TLQClientException(
                    "The PullConsumer service state not OK, maybe started once, "
                        + this.serviceState,
                    null);
            default:
                break;
        }
        // Broker routing and registration apply to TCP only. A registration failure here shuts
        // the consumer down and throws.
        if (ProtocolType.TCP == consumer.getProtocolType()) {
            try {
                // Returns the broker infos that serve the subscription; a null or empty set makes
                // registerConsumerAllBroker throw.
                Set<TopicBrokerInfo> brokerInfoSet = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(),
                        consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(),
                        consumer.getSubscribeType());
                boolean register =
                        registerConsumerAllBroker(brokerInfoSet, consumer);
                if (!register) {
                    log.error("The pull consumer consumerId["
                            + consumer.getConsumerId()
                            + "] register to broker failed.");
                    throw new TLQClientException("The pull consumer consumerId["
                            + consumer.getConsumerId()
                            + "] register to broker failed.",
                            null);
                }
            } catch (TLQClientException e) {
                // A failed registration shuts the consumer down, so it is not left running.
                this.shutdown(consumer);
                throw e;
            }
            // Started only after broker registration succeeded; consumers on other protocols never
            // start it here.
            mQClientFactory.startWorkScheduledTask();
        }

    }

    /**
     * Rejects a null subscription or one whose topic or queue name is empty.
     */
    private void checkeTopic(SubscriptionData subscriptionInner)
        throws TLQClientException {
        if ((subscriptionInner == null) || (Validators.isEmpty(subscriptionInner.
            getTopicOrQueue()))) {
            throw new TLQClientException("订阅信息不能为空! ",null);
        }
    }

    /**
     * Public route lookup; unlike the private variant used inside start, it checks the state and
     * the subscription before asking the client instance.
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(SubscriptionData subTable,
                                                            String domain,ModeType modeType,int putGet, String consumerId,String groupName,
                                                            SubscribeType subscribeType)
        throws TLQClientException {
        this.makeSureStateOK();
        checkeTopic(subTable);
        return this.mQClientFactory.getTopicBrokerInfo(subTable,
                domain,modeType,putGet,consumerId,groupName,subscribeType);
    }

    /**
     * 消费者注册到所有队列代理
     *
     * @param brokerInfoSet
     * @param consumer
     * @return 注册完成
     * @throws TLQClientException
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet,
                                              TLQConsumerPullInner consumer) throws TLQClientException {
        // The set is non-empty when the loop runs, so the flag is always overwritten; each broker
        // replaces it, and the value returned is the outcome for the broker visited last in the
        // set's iteration order. A broker already registered for this consumer id counts as true
        // without a remote call.
        boolean register = false;
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            log.error("No route info of domain [" + consumer.getDomain() +
                    "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new TLQClientException("No route info of domain [" + consumer.getDomain() +
                    "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
        } else {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                if (!mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())) {
                    register = mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(), brokerInfo,
                            consumer.getConsumerId(), consumer.getModeType(), consumer.getDomain(), consumer.getSubscriptionInner().getTopicOrQueue(), consumer.getSubscribeType());
                }else{
                    register = true;
                }
            }
        }

        return register;

    }

    /**
     * Performs the same lookup as fetchSubscribeMessageQueues without the state and subscription
     * checks, which checkConfig and the RUNNING state set in start already cover.
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(SubscriptionData
                                                                                     subscriptionInner,String domain,
                                                                                 ModeType modeType, int putGet, String consumerId, String groupName,
                                                                                 SubscribeType subscribeType) throws TLQClientException {
        SubscriptionData subTable = subscriptionInner;
        return this.mQClientFactory.getTopicBrokerInfo(subTable, domain,modeType,putGet,consumerId,groupName,subscribeType);
    }

    /**
     * Validates consumer id, group and client id in that order, then requires a subscription with
     * a non-empty topic or queue; runs before any registration.
     */
    private void checkConfig(String consumerGroup, String clientId, SubscriptionData
        subscriptionInner, String consumerId)throws TLQClientException{
        Validators.checkConsumerId(consumerId);
        Validators.checkGroup(consumerGroup);
        Validators.checkClientId(clientId);
        if (null == subscriptionInner||Validators.isEmpty(subscriptionInner.getTopicOrQueue())) {
            log.error("消费者订阅信息 is null");
            throw new TLQClientException("订阅信息 is null", null);
        }
    }


    /**
     * Requires RUNNING; a null ack is rejected with InterruptedException before any remote call,
     * and brokerInfo is passed to the client instance unchanged.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo)
        throws InterruptedException, TLQClientException {
        this.makeSureStateOK();
        if(consumerAck == null){
            throw new InterruptedException("consumerAck is null");
        }
        this.mQClientFactory.consumerAck(brokerInfo,consumerAck);
    }

    /**
     * Guard for pulls, acks and the public route lookup: any state other than RUNNING throws, with
     * the current state in the message.
     */
    protected void makeSureStateOK()
        throws TLQClientException{
        if (this.serviceState != ServiceState.RUNNING) {
            log.error("The consumer is not in running status, "
                + this.serviceState);
            throw new TLQClientException("The consumer is not in running status, "
                + this.serviceState,
                null);
        }
    }


    /**
     * Checks state, pull mode and whether the pull type fits the consumer's mode, converts the
     * offset through getConsumerOffset, then sends with this object's subscription; the outcome
     * arrives only through pullCallback.
     */
    protected void pullMessageASync(PullType pullType, long offset, TopicBrokerInfo brokerInfo,
                                    TLQConsumerPullInner consumer, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = getConsumerOffset(pullType, offset);
        publicPullAsync(pullType, consumerOffset, brokerInfo, getSubscriptionInner(),
                consumer, maxNums, pullCallback, timeout);
    }

        /**
         * Blocking counterpart of publicPullAsync: it registers on demand, pulls, post-processes
         * FOUND results and auto-acks.
         */
        private PullResult publicPullSync (PullType pullType,long consumerOffset, TopicBrokerInfo brokerInfo,
                                           TLQConsumerPullInner
        consumer,int maxNums,long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        // Registration with the target broker is checked or made first; failure surfaces as
        // RemotingTooMuchRequestException before any pull request is sent.
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo,consumer)) {
            throw new RemotingTooMuchRequestException("consumer ["+consumer.getConsumerId()+
                    "] register broker [" + brokerInfo +"] fail !");
        }
        try {
            pullResult = this.pullAPIWrapper.pullMessageKernelImpl(
                    brokerInfo,
                    consumerOffset,
                    mQClientFactory.getClientId(),
                    consumer,
                    maxNums,
                    timeout,
                    CommunicationMode.SYNC,
                    null
                    );
        } catch (Exception e) {
                if (e instanceof TLQBrokerException) {
                    TLQBrokerException brokerException = (TLQBrokerException) e;
                    // The broker's response code is compared with the enum ordinal; when the
                    // broker reports the consumer as not registered, that broker is removed from
                    // the consumer's local registration table.
                    if(ResponseCode.CB_CONSUMER_NOT_REGISTER.
                            ordinal() == brokerException.getResponseCode() ){
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),
                                brokerInfo);
                    }
                }
            log.error("consumer pull message exception {}", e.getMessage());
            // Connection failures are logged and answered with null, because the pull never
            // assigned a result; every other exception is rethrown.
            if (e instanceof RemotingConnectException){
                return pullResult;
            }
            throw e;
        }
        // Only FOUND results are post-processed and tagged with the broker info, but
        // autoConsumerAck runs for every result, including non-FOUND ones.
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
            ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
            pullAPIWrapper.processPullResult(pullResult,relationInfo);
            pullResult.setMessageQueue(brokerInfo);
        }
        autoConsumerAck(consumer,pullResult, brokerInfo,pullType);
        return pullResult;
    }

    /**
     * Turns the pull type into the offset sent: PullLatest gives -2, PullContinue -1 and
     * PullEndContinue -3 whatever was passed, while PullOffset keeps the caller's value if it is
     * not negative. Example: (PullOffset, 42) returns 42, (PullContinue, 42) returns -1,
     * (PullOffset, -5) throws; any other type returns the input unchanged.
     */
    public long getConsumerOffset(PullType pullType, long consumerOffset)
        throws TLQClientException{
        if (pullType == null){
            throw new TLQClientException("PullType 不能为空 ",null);
        }
        switch (pullType){
            case PullLatest:
                consumerOffset = -2;
                break;
            case PullOffset:
                if (consumerOffset < 0){
                    throw new TLQClientException("consumerOffset 不能小于0",null);
                }
                break;
            case PullContinue:
                consumerOffset = -1;
                break;
            case PullEndContinue:
                consumerOffset = -3;
                break;
            default:
        }
        return consumerOffset;
    }
    /**
     * Leaves the decision to the client instance, passing the consumer's mode, its auto-commit
     * flag and the pull type; the result given may be null or non-FOUND.
     */
    public void autoConsumerAck(TLQConsumerPullInner consumer, PullResult pullResult,
                                TopicBrokerInfo brokerInfo, PullType pullType){

        mQClientFactory.consumerAutoCommitAck(consumer.getModeType(),consumer.
                autoCommit(),pullType,pullResult,brokerInfo);
    }

    /**
     * Same steps as publicPullSync, except the request is sent in ASYNC mode and its result is
     * handled in a callback that wraps the caller's pullCallback.
     */
    private void publicPullAsync(PullType pullType,long consumerOffset, final TopicBrokerInfo brokerInfo, SubscriptionData
        subscriptionData,
                                 final TLQConsumerPullInner
        consumer, int maxNums, final PullCallback pullCallback,long timeout)
        throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {

        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo,consumer)) {
            throw new RemotingTooMuchRequestException("consumer ["+consumer.getConsumerId()+
                    "] register broker [" + brokerInfo +"] fail !");
        }
        try {
            this.pullAPIWrapper.pullKernelImpl(
                    brokerInfo,
                    consumerOffset,
                    mQClientFactory.getClientId(),
                    consumer.getConsumerGroupName(),
                    subscriptionData.getTopicOrQueue(),
                    consumer.getDomain(),
                    consumer.getConsumerId(),
                    maxNums,
                    consumer.getRecvBufSize(),
                    timeout,
                    CommunicationMode.ASYNC,
                    new PullCallback() {

                        @Override
                        public void onSuccess(PullResult pullResult) {
                            // FOUND results are post-processed first; ack errors are only logged,
                            // so the caller's onSuccess is still reached with the result.
                            if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                                ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                pullAPIWrapper.processPullResult(pullResult,relationInfo);
                                pullResult.setMessageQueue(brokerInfo);
                            }
                            try {
                                autoConsumerAck(consumer,pullResult,brokerInfo,pullType);
                            }catch (Exception e) {
                                log.error("the consumer [{}] ack exception: {} ",consumer.getConsumerId(),e);
                            }

                            pullCallback.onSuccess(pullResult);
                        }

                        @Override
                        public void onException(Throwable e) {
                            // Same not-registered cleanup as the synchronous path, after which the
                            // error is always forwarded to the caller's callback.
                            if (e instanceof TLQBrokerException) {
                                TLQBrokerException brokerException = (TLQBrokerException) e;
                                if(ResponseCode.CB_CONSUMER_NOT_REGISTER.
                                        ordinal() == brokerException.getResponseCode() ){
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),
                                            brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    });
        } catch (TLQBrokerException e) {
            // Only a TLQBrokerException thrown while sending is wrapped; remoting and other
            // declared exceptions propagate unchanged.
            log.error("consumer pullAsync unknow exception",e);
            throw new TLQClientException("pullAsync unknow exception", e);
        }
    }

    public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer){
        mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }
    /**
     * Acts only from RUNNING, so a second call, or a call before start, does nothing. The order is
     * local unregistration, broker unregistration for TCP, then client instance shutdown, and the
     * final SHUTDOWN_ALREADY makes any later start throw.
     */
    public synchronized void shutdown(TLQConsumerPullInner consumer){
        switch (this.serviceState){
            case RUNNING:
                mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                if (consumer.getProtocolType()== ProtocolType.TCP){
                    unRegisterConsumerAllBroker(consumer);
                }
                mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }
}
