/*
 * Sends request messages to a broker on behalf of one TLQClient, either synchronously with retries
 * or asynchronously through a bounded thread pool that reports to a callback. start() must run
 * first: it validates the client settings, registers this producer with a shared client instance
 * from TLQClientManager, registers the client with its broker and starts a scheduled task, and
 * only then does makeSureStateOK() let sends through. Each send stamps the requestor and client
 * IDs on the message, resolves broker info (taken straight from the client for REQUEST
 * registration, otherwise looked up by service names), makes sure the client is registered on that
 * broker, and calls the client API. shutdown() unregisters everywhere and stops the default pool
 * and the client instance.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

public class TLQClientImpl implements RequestProducer {

    private static final String DEFAULT_SERVICE_NAME="DEFAULT_SERVICE_NAME";
    private static Logger log = LoggerFactory.getLogger(TLQClientImpl.class);
    /**
     * Lifecycle state read by start(), shutdown() and makeSureStateOK(); only RUNNING permits
     * sends.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    private TLQClientInstance mQClientFactory;
    /**
     * Bounded to 50000 waiting tasks; once full, submit() throws RejectedExecutionException, which
     * sendAsync turns into a TLQClientException.
     */
    private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue =
            new LinkedBlockingQueue<Runnable>(50000);

    /**
     * Core and maximum size are both the processor count, so the pool never grows past that and
     * the 60000 ms keep-alive has no effect unless core-thread timeout is enabled elsewhere.
     */
    private final ExecutorService defaultAsyncSenderExecutor = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors(),
            1000 * 60,
            TimeUnit.MILLISECONDS,
            asyncSenderThreadPoolQueue,
            new ThreadFactory() {
                private AtomicInteger threadIndex = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // The counter is incremented before use, so the first thread gets suffix 1.
                    return new Thread(r, "AsyncRequestSenderFileExecutor_" + this.threadIndex.incrementAndGet());
                }
            });
    private TLQClient tlqClient;
    /**
     * Optional caller-supplied pool; when null, getAsyncSenderExecutor falls back to the default
     * pool.
     */
    private ExecutorService asyncSenderExecutor;
    public TLQClientImpl(TLQClient tlqClient){
        this.tlqClient=tlqClient;
    }
    /**
     * Can succeed only once per instance: every state other than CREATE_JUST (or an unlisted one)
     * makes it throw, and broker registration after the switch runs only when the switch did not
     * throw.
     */
    public void start(final boolean startFactory,ClientConfig clientConfig) throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Outside cluster mode a broker address is required; in cluster mode a non-empty
                // domain is required and must pass checkDomain.
                if(!tlqClient.isClusterMode()&&Validators.isEmpty(tlqClient.getBrokerAddr())){
                    log.error("请求应答模式工作节点地址不能为空!");
                    throw new TLQClientException("工作节点地址不能为空!", null);
                }
                if(tlqClient.isClusterMode()){
                    if(Validators.isEmpty(tlqClient.getDomain())){
                        throw new TLQClientException("集群模式下domain不能为空!", null);
                    }
                    Validators.checkDomain(tlqClient.getDomain());
                }
                log.info("the TLQClient [{}] start beginning.", tlqClient.getTlqClientId());
                boolean registerOK = false;
                // Set before any work that can throw, so a failure inside
                // getOrCreateMQClientInstance leaves START_FAILED and a later start() call is
                // refused.
                this.serviceState = ServiceState.START_FAILED;
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,tlqClient.getClientRegisterType());
                registerOK = mQClientFactory.registerRequestProducer(tlqClient.getTlqClientId(), this);
                if (!registerOK) {
                    // A duplicate client ID resets the state to CREATE_JUST, so start() can be
                    // called again once the clash is resolved.
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The TLQClient requestId ["
                            + tlqClient.getTlqClientId()
                            + "] has been created before, specify another name please.",
                            null);
                }
                // startFactory lets the caller start a shared client instance that another
                // component owns, or leave it alone.
                if (startFactory) {
                    mQClientFactory.start();
                }
                log.info("the TLQClient [{}] start OK. ",
                        tlqClient.getTlqClientId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException("The TLQClient service state not OK, maybe started once, "+ this.serviceState, null);
            default:
                break;
        }
        System.out.println(tlqClient.getClientRegisterType());
        // For REQUEST registration the broker comes from the client itself (the empty list is
        // ignored), so registration happens at start and the work task targets that fixed address;
        // other types start a cluster task keyed by the producer ID instead.
        if(ClientRegisterType.REQUEST.equals(tlqClient.getClientRegisterType())){
            boolean register = registerClientToBroker(tryGetBrokerInfo(new ArrayList<>()), this);
            if(!register){
                throw new TLQClientException(("The TLQClient requestId[" + tlqClient.getTlqClientId() + "] register to broker failed."), null);
            }
            mQClientFactory.startRequestWorkScheduledTask(tlqClient.getBrokerAddr());
        }else{
            mQClientFactory.startRequestClusterWorkScheduledTask(getProducerId());
        }
    }

    /**
     * Does work only from RUNNING; CREATE_JUST, SHUTDOWN_ALREADY and any other state return
     * without effect. The local entry is removed before unregistering from all brokers. Only the
     * default pool is shut down; a pool given to setAsyncSenderExecutor stays with its caller.
     */
    public void shutdown() {
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case RUNNING:
                this.mQClientFactory.unregisterRequestProducer(this.getProducerId());
                this.unRegisterClientAllBroker(this.getProducerId());
                this.defaultAsyncSenderExecutor.shutdown();
                this.mQClientFactory.shutdown();
                log.info("the TLQClient [{}] shutdown OK", this.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                break;
        }
    }

    public SendRequestResult sendSync(final RequestMessage msg,final long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null,timeout,this);
    }
    /**
     * A custom executor, when set, replaces the default pool for every later sendAsync; setting
     * null restores the default.
     */
    public ExecutorService getAsyncSenderExecutor() {
        return null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor;
    }
    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.asyncSenderExecutor = asyncSenderExecutor;
    }
    /**
     * Returns as soon as the task is queued; every outcome after that, including failure of the
     * send itself, reaches the caller only through sendCallback.
     */
    public void sendAsync(final RequestMessage msg,final RequestCallback sendCallback,final long timeout) throws TLQClientException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        final RequestProducer producerInner=this;
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Measures time spent waiting in the pool queue. For example, with timeout
                    // 3000 and a 3500 ms queue wait, the callback gets a timeout exception and
                    // nothing is sent.
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            // The full timeout value is passed on, and sendDefaultImpl makes
                            // exactly one attempt in ASYNC mode.
                            sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout,producerInner);
                        } catch (Exception e) {
                            sendCallback.onException(e);
                        }
                    } else {
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC Request send call timeout"));
                    }
                }

            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("request executor rejected ", e);
        }
    }
    /**
     * Validates the state and message, resolves the broker once, then tries up to timesTotal
     * times. SYNC gets the retry count plus one: a retry count of 2 gives 3 attempts. ASYNC and
     * ONEWAY get one attempt and return whatever sendKernelImpl produced. If every SYNC attempt
     * returns a non-OK result, the last result is returned rather than thrown.
     */
    protected SendRequestResult sendDefaultImpl(
            final RequestMessage msg,
            final CommunicationMode communicationMode,
            final RequestCallback sendCallback,
            final long timeout,
            final RequestProducer producerInner
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.makeSureStateOK();
        Validators.checkRequestMessage(msg,producerInner);

        // IDs are stamped before the send so the broker can match the request to this producer and
        // client instance.
        this.setMessageInfo(msg,producerInner);

        TopicBrokerInfo brokerInfo = tryGetBrokerInfo(msg.getSvcnames());
        if (brokerInfo != null) {
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            int times = 0;
            SendRequestResult sendResult = null;
            for (; times < timesTotal; times++) {
                long beginTimestampPrev = System.currentTimeMillis();
                long endTimestamp = beginTimestampPrev;
                try {
                    sendResult = this.sendKernelImpl(msg, brokerInfo, communicationMode, sendCallback, timeout,producerInner);
                    endTimestamp = System.currentTimeMillis();
                    switch (communicationMode) {
                        case ASYNC:
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            // Only a SEND_OK result ends the retry loop
                            if (sendResult != null&&sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                        // A SYNC result other than SEND_OK falls through to here and the loop
                        // makes another attempt.
                        default:
                            break;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, brokerInfo), e);
                    // Transport errors are retried at once with no delay until the attempts run
                    // out; the last one is rethrown.
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, brokerInfo), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, brokerInfo), e);
                    // A broker that reports the requestor as unregistered has its entry dropped
                    // from the client's registration table, then the next attempt runs. That
                    // attempt registers again through clientRegisterToBroker. On the last pass
                    // the exception is thrown.
                    if(ResponseCode.CB_REQUESTOR_NOT_REGISTER.ordinal()==e.getResponseCode()){
                        mQClientFactory.removeClientRegisterBrokerTableBroker(producerInner.getProducerId(), brokerInfo);
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                    }
                    throw e;
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    log.error(String.format("sendRequestKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, brokerInfo), e);
                    throw e;
                }
            }

            return sendResult;
        }

        throw new TLQClientException("broker节点信息为空", null);
    }

    /**
     * REQUEST registration always uses the client's fixed broker and ignores srvNameList; other
     * types ask the client instance to find a broker for the given service names, which may return
     * null.
     */
    private TopicBrokerInfo tryGetBrokerInfo(List<String> srvNameList) {
        if(ClientRegisterType.REQUEST.equals(tlqClient.getClientRegisterType())){
            return tlqClient.getBrokerInfo();
        }
       return mQClientFactory.tryToFindServiceBrokerInfo(srvNameList);
    }

    protected void setMessageInfo(final RequestMessage msg,RequestProducer producerInner) {
        if (msg != null) {
            msg.setRequestorID(producerInner.getProducerId());
            msg.setClientID(mQClientFactory.getClientId());
        }
    }

    /**
     * The address is resolved again from the message's service names instead of from mq, so a
     * non-REQUEST lookup runs twice per attempt.
     */
    private SendRequestResult sendKernelImpl(
            final RequestMessage msg,
            final TopicBrokerInfo mq,
            final CommunicationMode communicationMode,
            final RequestCallback sendCallback,
            final long timeout,
            RequestProducer producerInner) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // Starts the clock before address lookup and registration, so their time is deducted from
        // the timeout. For example, timeout 3000 with 200 ms spent registering leaves 2800 ms for
        // the broker call.
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = IpUtils.getAddr(tryGetBrokerInfo(msg.getSvcnames()));

        if (brokerAddr != null) {
            // A failed registration aborts only SYNC sends; ASYNC and ONEWAY go ahead and let the
            // broker reply decide.
            if (!clientRegisterToBroker(mq,producerInner)
                    && communicationMode == CommunicationMode.SYNC) {

                log.error("TLQClient [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                throw new RemotingTooMuchRequestException("TLQClient [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }

            try {
                SendRequestResult sendResult = null;
                switch (communicationMode) {
                    case ASYNC:
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("request sendKernelImpl call timeout");
                        }
                        // The async overload takes the callback and the total attempt count (retry
                        // count plus one), so any retrying happens inside the API call and not in
                        // sendDefaultImpl's loop.
                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendRequestMessage(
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
                        // SYNC and ONEWAY share this overload, which takes no callback; the mode
                        // argument tells it whether to wait for a reply.
                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendRequestMessage(
                                brokerAddr,
                                mq,
                                msg,
                                timeout - costTimeSync,
                                this.mQClientFactory,
                                communicationMode,
                                producerInner);
                        break;
                    default:
                        assert false;
                        break;
                }
                return sendResult;
            } catch (RemotingException e) {
                throw e;
            } catch (TLQBrokerException e) {
                throw e;
            } catch (InterruptedException e) {
                throw e;
            }
        }

        // Reached only when IpUtils.getAddr returned null for the resolved broker info.
        throw new TLQClientException("The broker info not exist", null);
    }

    /**
     * Synchronized on this instance so concurrent sends do the check-then-register step one at a
     * time, so the remote registration is not started twice. Returns true when the client is
     * already registered or the remote registration succeeds.
     */
    @Override
    public synchronized boolean clientRegisterToBroker(TopicBrokerInfo brokerInfo,RequestProducer producerInner){
        if(mQClientFactory.checkClientIsRegister(brokerInfo,producerInner.getProducerId())){
            return true;
        }
        if(mQClientFactory.registerClientRemoteWithLock(brokerInfo,producerInner.getProducerId())){
            return true;
        }
        return false;
    }

    @Override
    public String getSrvName() {
        // Every request from this producer reports the same fixed service name.
        return DEFAULT_SERVICE_NAME;
    }

    private void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The TLQClient service state not OK, "
                    + this.serviceState, null);
        }
    }


    /**
     * Removes this producer's registration from every broker the client instance tracks; called
     * only from shutdown().
     */
    private void unRegisterClientAllBroker(String producerId){
        mQClientFactory.unRegisterClientAllBroker(producerId);
    }


    /**
     * Same check-then-register logic as clientRegisterToBroker, but throws when no broker info
     * exists and runs without the lock; used only from start(), where a false result makes start()
     * throw.
     */
    private boolean registerClientToBroker(TopicBrokerInfo brokerInfo,RequestProducer producer) throws TLQClientException {
        boolean register=false;
        if(null==brokerInfo){
            throw new TLQClientException("No route info of this TLQClient ["+producer.getProducerId()+"]", null);
        }
        if(!mQClientFactory.checkClientIsRegister(brokerInfo,producer.getProducerId())){
            register=mQClientFactory.registerClientRemoteWithLock(brokerInfo,producer.getProducerId());
        }else{
            register=true;
        }
        return register;
    }

    @Override
    public String getProducerId() {
        return tlqClient.getTlqClientId();
    }

    /**
     * Ignores any queue selection and returns the same broker that tryGetBrokerInfo resolves for
     * the given service names.
     */
    @Override
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(List<String> srvName) {
        return tryGetBrokerInfo(srvName);
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return tlqClient.getRetryTimesWhenSendFailed();
    }
}
