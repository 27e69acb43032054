/*
 * Runs a message producer's whole life: it starts the producer, picks brokers, sends single
 * messages, batches and files, and shuts down. start moves the state from CREATE_JUST to RUNNING
 * and obtains the shared TLQClientInstance. For TCP in CLIENT balance mode it also fetches the
 * default route and registers the producer with every broker. Each send first checks that the
 * state is RUNNING, so start must have succeeded before any send. A send resolves a
 * TopicPublishInfo through tryToFindTopicPublishInfo, picks a broker through the fault strategy,
 * registers the producer with that broker when needed, and then calls the client API; SYNC sends
 * retry on a loop. File uploads go as one message or as 4 MiB chunks, record their target broker
 * in a local store so they can resume, and can be split into parallel segments whose tasks cancel
 * each other on failure.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.FileMessageResult;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.store.LocalFileBalanceStore;
import com.pelbevia.client.store.Store;
import com.pelbevia.client.utils.FileUtils;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.SnowflakeIdGenerator;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public abstract class TLQProducerAbstract {
    private static Logger log = LoggerFactory.getLogger(TLQProducerAbstract.class);
    /**
     * Lifecycle flag. start sets START_FAILED while it sets up, RUNNING on success and CREATE_JUST
     * again when registration is refused or the TCP route step fails; shutdown sets
     * SHUTDOWN_ALREADY. Every send path checks for RUNNING through makeSureStateOK.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Assigned only inside start, so it stays null until start has reached the client manager; the
     * getter and every send path depend on it.
     */
    private TLQClientInstance mQClientFactory;
    /**
     * Shared by all sends of this producer. Each attempt reports its latency per broker id string,
     * with an isolation flag on failure, and broker selection consults the same object; start
     * turns latency fault handling on only in CLIENT balance mode.
     */
    private TLQFaultStrategy mqFaultStrategy = new TLQFaultStrategy();
    /**
     * Bounded at 50000 pending tasks. When the queue is full, the CallerRunsPolicy given to the
     * pool runs the task on the submitting thread, so an async send can then block its caller.
     */
    private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue;
    private final ExecutorService defaultAsyncSenderExecutor;
    /**
     * Optional executor set by the user. While it is null, getAsyncSenderExecutor hands out
     * defaultAsyncSenderExecutor.
     */
    private ExecutorService asyncSenderExecutor;
    /**
     * Resume records for file uploads, keyed by file name and hash and holding the broker id. A
     * record is written before a file is sent and removed only when the broker reports the file
     * complete, so a failed upload leaves its record for the next attempt.
     */
    private final Store store = new LocalFileBalanceStore();
    /**
     * Used only in SERVER balance mode. It holds the topic or queue of the first successful broker
     * registration, and later registrations for a different value are refused; the empty string
     * means nothing is bound yet.
     */
    private String oldTopicOrQueue = "";

    //初始化异步发送消息线程池
    public TLQProducerAbstract() {
        // Core and maximum pool size are both the processor count, so the pool never grows past it
        // and the 60000 ms keep-alive has no threads above core to expire. For example, on 8
        // processors there are 8 sender threads and up to 50000 queued tasks.
        this.asyncSenderThreadPoolQueue = new LinkedBlockingQueue<Runnable>(50000);
        this.defaultAsyncSenderExecutor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                this.asyncSenderThreadPoolQueue,
                new ThreadFactory() {
                    // Incremented before use, so the first thread is named
                    // AsyncSenderFileExecutor_1.
                    private AtomicInteger threadIndex = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "AsyncSenderFileExecutor_" + this.threadIndex.incrementAndGet());
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Only CREATE_JUST does the setup. RUNNING, START_FAILED and SHUTDOWN_ALREADY throw, so a
     * producer whose start failed part way through cannot be started again.
     */
    public void start(boolean startFactory, ClientConfig clientConfig, TLQProducerInner producer) throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Checked before the state changes, so a missing name server address leaves the
                // producer in CREATE_JUST.
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }
                log.info("the producer [{}] start beginning.", producer.getProducerId());
                // Set before any remote or validation step. If the client manager or checkConfig
                // throws, the state stays START_FAILED and any later start call is refused.
                this.serviceState = ServiceState.START_FAILED;
                //初始化Client客户端实例
                this.mQClientFactory = TLQClientManager.getInstance()
                        .getOrCreateMQClientInstance(clientConfig, producer.getClientRegisterType());
                // Run after the instance exists, because the client id being validated comes from
                // it.
                this.checkConfig(producer.getProducerGroupName(), this.mQClientFactory.getClientId(), producer.getProducerId());
                //把producer注册到Client客户端实例中
                boolean registerOK = mQClientFactory.registerProducer(producer.getProducerId(), producer);
                // A false result means this producer id is already registered in the instance. The
                // state goes back to CREATE_JUST so start can be called again with another id.
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    log.error("The producer producerId [" + producer.getProducerId() + "] has been created before, specify another name please.");
                    throw new TLQClientException("The producer producerId [" + producer.getProducerId()
                            + "] has been created before, specify another name please.", null);
                }
                // When startFactory is false, the client instance is used as it is and is not
                // started here.
                if (startFactory) {
                    //启动Client客户端实例
                    mQClientFactory.start();
                }
                log.info("the producer [{}] start OK. ", producer.getProducerId());
                // RUNNING is set before the TCP route step below. If that step fails, the catch
                // block resets the state to CREATE_JUST.
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The producer service state not OK, maybe started once, " + this.serviceState);
                throw new TLQClientException("The producer service state not OK, maybe started once, " + this.serviceState, null);
            default:
                break;
        }
        // Runs after the switch on every start that got through it; in SERVER mode the latency
        // fault switch is left at its default.
        if (mQClientFactory.getBalanceMode() == BalanceMode.CLIENT) {
            getMqFaultStrategy().setSendLatencyFaultEnable(true);
        }

        // Only TCP producers fetch the route, register with brokers at start and start the
        // instance's scheduled work; other protocols return here.
        if (ProtocolType.TCP == producer.getProtocolType()) {
            try {
                /**向mapping节点请求topic路由信息、topic和broker的映射关系,存放到本地缓存中*/
                TopicPublishInfo topicPublishInfo = updateTopicSubscribeInfoWhenSubscriptionChanged(producer, mQClientFactory.getBalanceMode());
                //注册producer到所有broker节点
                if (topicPublishInfo != null && topicPublishInfo.getTopicBrokerInfos() != null && !topicPublishInfo.getTopicBrokerInfos().isEmpty()
                        && mQClientFactory.getBalanceMode() == BalanceMode.CLIENT) {
                    // Registers with an empty topicOrQueue; in CLIENT mode
                    // producerRegisterToBroker sends an empty one anyway.
                    boolean register = registerProducerAllBroker(topicPublishInfo.getTopicBrokerInfos(), producer);
                    if (!register) {
                        log.error("The producer producerId[" + producer.getProducerId() + "] register to broker failed.");
                        throw new TLQClientException("The producer producerId[" + producer.getProducerId()
                                + "] register to broker failed.", null);
                    }
                }
            } catch (TLQClientException | RuntimeException e) {
                mQClientFactory.unregisterProducer(producer.getProducerId());
                unRegisterProducerAllBroker(producer.getProducerId());
                this.serviceState = ServiceState.CREATE_JUST;
                throw e;
            }
            // Reached only when the TCP route step succeeded.
            mQClientFactory.startWorkScheduledTask();
        }
    }

    /**
     * In CLIENT mode the mapping uses the literal default topic or queue name instead of a real
     * one. That is the same substitution tryToFindTopicPublishInfo makes, so both look up the same
     * route entry; in any other mode the result is null.
     */
    private TopicPublishInfo updateTopicSubscribeInfoWhenSubscriptionChanged(TLQProducerInner producer, BalanceMode balanceMode) {
        if (balanceMode == BalanceMode.CLIENT) {
            String topicOrQueue = producer.getModeType() == ModeType.TOPIC ? "DEFAULT_TLQ9_TOPIC" : "DEFAULT_TLQ9_QUEUE";
            TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(
                    producer.getDomain(),
                    producer.getModeType(),
                    topicOrQueue,
                    producer.getPutGet(),
                    producer.getProducerId(),
                    producer.getProducerGroupName()
            );
            return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        }
        return null;
    }

    /**
     * Registers the producer with each broker in list order, using an empty topicOrQueue; a null
     * or empty list throws instead.
     */
    private boolean registerProducerAllBroker(List<TopicBrokerInfo> brokerInfoSet, TLQProducerInner producer) throws TLQClientException {
        boolean register = false;
        if (brokerInfoSet != null && !brokerInfoSet.isEmpty()) {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                register = producerRegisterToBroker(brokerInfo, producer, "");
            }
        } else {
            throw new TLQClientException("No route info of this producer [" + producer.getProducerId() + "]", null);
        }
        return register;
    }

    /**
     * Acts only in RUNNING; in any other state it does nothing, so a second call after
     * SHUTDOWN_ALREADY is a no-op. The executor shut down is the one passed in as a parameter,
     * which shadows the field of the same name.
     */
    public void shutdown(boolean shutdownFactory, TLQProducerInner producer, ExecutorService defaultAsyncSenderExecutor) {
        switch (this.serviceState) {
            case RUNNING:
                mQClientFactory.unregisterProducer(producer.getProducerId());
                if (producer.getProtocolType() == ProtocolType.TCP) {
                    // Broker unregistration is limited to TCP, matching start, which registers
                    // with brokers only for TCP.
                    unRegisterProducerAllBroker(producer.getProducerId());
                }
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory) {
                    this.mQClientFactory.shutdown();
                }
                log.info("the producer [{}] shutdown OK", producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the route for the batch's topic or queue, builds one BatchMessage and sends it to a
     * broker picked per attempt. SYNC retries on remote failures and on non-OK results; ASYNC and
     * ONEWAY make a single attempt. The same BatchMessage, with its batch id and message ids, is
     * reused on every attempt.
     */
    protected SendBatchResult sendBatchDefaultImpl(
            Collection<Message> messages,
            CommunicationMode communicationMode,
            SendBatchCallback sendCallback,
            long timeout,
            TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        //检查producer生产者状态
        this.makeSureStateOK();
        // The topic or queue is taken from the messages by the client instance rather than passed
        // in by the caller.
        String topicOrQueue = mQClientFactory.getBatchMessageTopic(messages);
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, topicOrQueue);
        BatchMessage msg = getBatchMessage(messages, mQClientFactory.getClientId(), producerInner);
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            TopicBrokerInfo mq = null;
            SendBatchResult sendResult = null;
            //如果为异步消息发送，重试次数为0次
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            for (int times = 0; times < timesTotal; times++) {
                // Reset on every pass, so the timeout budget applies to each attempt separately
                // and not to the whole loop.
                long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;
                // The previous attempt's broker id is handed to the selector so that it can steer
                // away from it; it is null on the first pass.
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                        topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                if (mqSelected != null) {
                    mq = mqSelected;
                } else {
                    log.error("broker节点信息为空!");
                    throw new TLQClientException("broker节点信息为空!", null);
                }
                try {
                    { //发送消息
                        beginTimestampPrev = System.currentTimeMillis();
                        long costTime = beginTimestampPrev - beginTimestampFirst;
                        // costTime is measured since the start of this same pass, so it only
                        // counts the time broker selection took.
                        if (timeout < costTime) {
                            throw new RemotingTooMuchRequestException("sendBatchPublicMessage call timeout");
                        }
                        sendResult = sendBatchKernelImpl(msg, topicOrQueue, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    }
                    endTimestamp = System.currentTimeMillis();
                    // A completed call records its latency without isolating the broker, whatever
                    // send status it returned.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            // A SYNC result that is null or not SEND_OK moves on to the next
                            // attempt; after the last attempt the loop ends and that last result
                            // is returned.
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }

                            continue;
                        default:
                            continue;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // NOT_REGISTER is compared against the enum ordinal, so reordering
                    // ResponseCode changes this match. The broker is dropped and unregistered, and
                    // the loop tries another one; on the last attempt the exception is thrown.
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        //发生未注册异常时，将broker信息remove
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                    }
                    throw e;
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                }
            }
            // Reached only when every SYNC attempt completed with a null or non-OK result.
            return sendResult;
        }

        // Reached when the route is null or TopicPublishInfo.ok() is false.
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue);
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue, null);
    }

    /**
     * The batch id comes from the SnowflakeIdGenerator singleton. Each message is changed in place
     * to get a fresh message id, so calling this again for the same messages replaces their ids.
     */
    private BatchMessage getBatchMessage(Collection<Message> messages, String clientId, TLQProducerInner producerInner) {
        SnowflakeIdGenerator generator = SnowflakeIdGenerator.getInstance();
        long batchId = generator.nextId();
        BatchMessage message = new BatchMessage();
        message.setMessages(messages);
        message.setClientId(clientId);
        message.setProducerId(producerInner.getProducerId());
        message.setBatchId(batchId);
        for (Message msg : messages) {
            setMessageInfo(msg, producerInner);
        }
        return message;
    }

    /**
     * Sends one batch to one broker; it neither retries nor selects a broker. If the broker
     * address is unknown, the route is refreshed once through tryToFindTopicPublishInfo, whose
     * result is discarded, and the address is looked up again.
     */
    private SendBatchResult sendBatchKernelImpl(BatchMessage message, String topicOrQueue,
                                             TopicBrokerInfo mq, CommunicationMode communicationMode, SendBatchCallback sendCallback,
                                             TopicPublishInfo topicPublishInfo, long timeout, TLQProducerInner producerInner)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, topicOrQueue);
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            boolean register = producerRegisterToBroker(mq, producerInner, topicOrQueue);
            // A failed registration stops only SYNC sends; ASYNC and ONEWAY go on and send anyway.
            // The failure is thrown as a RemotingException subtype, so sendBatchDefaultImpl
            // isolates the broker and retries.
            if (!register && communicationMode == CommunicationMode.SYNC) {
                log.error("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            try {
                SendBatchResult sendResult = null;
                switch (communicationMode) {
                    // Only ASYNC passes the callback and a retry count of the configured retries
                    // plus one to the client API; this layer makes a single ASYNC attempt.
                    case ASYNC:
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendBatchMessage(
                                brokerAddr,
                                String.valueOf(mq.getBrokerId()),
                                mq,
                                message,
                                timeout - costTimeAsync,
                                communicationMode,
                                sendCallback,
                                topicPublishInfo,
                                mQClientFactory,
                                producerInner.getRetryTimesWhenSendFailed() + 1,
                                producerInner);
                        break;
                    case ONEWAY:
                    // ONEWAY and SYNC share one call with no callback and a retry count of 0;
                    // retries for SYNC are done by sendBatchDefaultImpl.
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendBatchMessage(
                                brokerAddr,
                                String.valueOf(mq.getBrokerId()),
                                mq,
                                message,
                                timeout - costTimeSync,
                                communicationMode,
                                null,
                                topicPublishInfo,
                                mQClientFactory,
                                0,
                                producerInner);
                        break;
                    default:
                        // This trips only when assertions are enabled; otherwise an unknown mode
                        // falls through and null is returned.
                        assert false;
                        break;
                }
                if (sendResult != null) {
                    // The broker id is stamped on the result so the caller can see which broker
                    // took the batch.
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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

        // Reached when the broker address is still unknown after the route refresh.
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     * Gives the message a fresh id on every call, so every send of the same Message object carries
     * a new message id.
     */
    protected void setMessageInfo(Message msg, TLQProducerInner producerInner) {
        if (msg != null) {
            msg.setMsgId(MessageIdUtils.createMessageId());
        }
    }

    /**
     * Sends one message. It validates the message and assigns its id before the route lookup, then
     * runs the same retry loop as sendBatchDefaultImpl: SYNC retries on remote failures, on non-OK
     * results and on unregistered-broker errors, while ASYNC and ONEWAY make one attempt.
     */
    protected SendResult sendDefaultImpl(
            Message msg,
            CommunicationMode communicationMode,
            SendCallback sendCallback, long timeout,
            TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        //检查producer生产者状态
        this.makeSureStateOK();
        //校验消息是否合法
        Validators.checkMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);

        // The route is resolved from the message's own topic or queue, after any default-name
        // substitution made in CLIENT mode.
        TopicPublishInfo topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            TopicBrokerInfo mq = null;
            SendResult sendResult = null;
            //如果为异步消息发送，重试次数为0次
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            for (int times = 0; times < timesTotal; times++) {
                long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                // A route with exactly one broker returns that broker every time, so retries then
                // go back to the same broker.
                TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                        topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                if (mqSelected != null) {
                    mq = mqSelected;
                } else {
                    log.error("broker节点信息为空!");
                    throw new TLQClientException("broker节点信息为空!", null);
                }
                try {
                    { //发送消息
                        beginTimestampPrev = System.currentTimeMillis();
                        long costTime = beginTimestampPrev - beginTimestampFirst;
                        // Only the time spent selecting a broker in this pass is charged against
                        // timeout here; the remainder is passed down.
                        if (timeout < costTime) {
                            log.error("sendDefaultImpl call timeout");
                            throw new RemotingTooMuchRequestException("sendDefaultImpl call timeout");
                        }
                        sendResult = sendKernelImpl(msg, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    }
                    endTimestamp = System.currentTimeMillis();
                    // Latency is recorded as successful whenever the call returned, even if the
                    // SYNC status is not SEND_OK.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                            continue;
                        default:
                            continue;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    // A failing broker is isolated before the retry, so the fault strategy can
                    // pick a different one on the next pass.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    // TLQClientException ends the send at once after isolating the broker; it
                    // covers errors such as a missing broker address.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        //发生未注册异常时，将broker信息remove
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        // After the broker is removed, the next attempt selects from the brokers
                        // that remain. If this was the last attempt, the exception is thrown.
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                    }
                    throw e;
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    // As in the batch path, an interrupt is not treated as a broker fault.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                }
            }
            // Reached only when every SYNC attempt returned null or a non-OK status.
            return sendResult;
        }

        // Reached when the route is null or TopicPublishInfo.ok() is false.
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue());
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue(), null);
    }

    /**
     * Sends one message to one broker. It follows the same steps as sendBatchKernelImpl: refresh
     * the route once if the address is unknown, register when needed, charge the time spent so far
     * against the timeout, then call the client API.
     */
    private SendResult sendKernelImpl(Message msg, TopicBrokerInfo mq, CommunicationMode communicationMode,
                                      SendCallback sendCallback, TopicPublishInfo topicPublishInfo, long timeout, TLQProducerInner producerInner)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            boolean register = producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            // Only SYNC treats a failed registration as fatal; ONEWAY and ASYNC send without it.
            if (!register && communicationMode == CommunicationMode.SYNC) {
                log.error("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            try {
                SendResult sendResult = null;
                switch (communicationMode) {
                    case ASYNC:
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }
                        // The ASYNC overload gets the callback, retries plus one, the broker id
                        // and the route, while the SYNC and ONEWAY overload below gets none of
                        // these.
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendMessage(
                                brokerAddr,
                                mq,
                                msg,
                                timeout - costTimeAsync,
                                communicationMode,
                                sendCallback,
                                mQClientFactory,
                                producerInner.getRetryTimesWhenSendFailed() + 1,
                                String.valueOf(mq.getBrokerId()),
                                topicPublishInfo,
                                producerInner);
                        break;
                    case ONEWAY:
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendMessage(
                                brokerAddr,
                                mq,
                                msg,
                                timeout - costTimeSync,
                                mQClientFactory,
                                communicationMode,
                                producerInner);
                        break;
                    default:
                        // This fires only with assertions enabled; otherwise null is returned for
                        // an unknown mode.
                        assert false;
                        break;
                }
                if (sendResult != null) {
                    // The broker id is recorded on the result for the caller.
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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

        // Reached when the address is still null after the route refresh.
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     * 封装文件分段消息,文件不超过4M时直接读取文件内容作为消息体
     */
    private SplitFileMessage getSplitFileMessage(
            FileMessage msg,
            long startPosition,
            long endPosition,
            long realFileSize,
            long originalSize,
            int index,
            String fileHash,
            String splitFileHash,
            TLQProducerInner producerInner) {
        // Builds one segment message covering bytes startPosition to endPosition of the file. The
        // body is filled here only for files of at most 4194304 bytes; larger files get their body
        // chunk by chunk in breakContinueFile. fileAttr is set to 0.
        SplitFileMessage message = new SplitFileMessage();
        message.setFileAttr(0);
        message.setTopicOrQueue(msg.getTopicOrQueue());
        message.setFile(msg.getFile());
        message.setStartPosition(startPosition);
        message.setEndPosition(endPosition);
        message.setFilePath(msg.getFile().getParent());
        message.setIndex(index);
        message.setFileHash(fileHash);
        message.setSplitFileHash(splitFileHash);
        message.setRealFileSize(realFileSize);
        message.setOriginalSize(originalSize);
        message.setFileName(msg.getFile().getName());

        // The test uses the length of the whole file, not of the segment. For example, a 3 MiB
        // file (3145728 bytes) is read from startPosition to its end into the body and marked as
        // not big.
        if (msg.getFile().length() <= 4194304L) {
            //****判断文件大小,正常传输************
            byte[] content = FileUtils.getFileData(msg.getFile(), startPosition, msg.getFile().length());
            message.setBody(content);
            message.setUploadSize(msg.getFile().length());
            //文件大小不超过4M,不属于大文件
            message.setBigFile(false);
        }
        // The resume setting is sent as its enum ordinal.
        message.setBreakPointTrans(producerInner.getBreakPointTrans().ordinal());
        // The upload position starts at the segment start and is advanced by the resume logic as
        // chunks are acknowledged.
        message.setPosition(startPosition);
        message.setProducerID(producerInner.getProducerId());
        message.setDomain(producerInner.getDomain());
        message.setProperties(msg.getProperties());
        message.setAttr(msg.getAttr());
        message.setMsgId(msg.getMsgId());
        message.setProperties(msg.getProperties());
        return message;
    }

    public ExecutorService getAsyncSenderExecutor() {
        // Prefers the executor set through setAsyncSenderExecutor and falls back to the default
        // pool.
        return null == asyncSenderExecutor ? this.defaultAsyncSenderExecutor : asyncSenderExecutor;
    }

    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.asyncSenderExecutor = asyncSenderExecutor;
    }

    /**
     * Returns as soon as the task is queued; all later errors, including timeouts, reach
     * sendCallback.onException, so sendCallback must not be null. Time spent in the queue counts
     * against timeout: with 3000 ms and a 1200 ms wait, sendBatchDefaultImpl gets 1800 ms.
     */
    public void sendBatchAsync(Collection<Message> messages, SendBatchCallback sendCallback, long timeout, TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, InterruptedException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    // If the task starts only after the whole timeout has passed, nothing is sent
                    // and the callback gets a timeout exception.
                    if (timeout > costTime) {
                        try {
                            sendBatchDefaultImpl(messages, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner);
                        } catch (Exception e) {
                            sendCallback.onException(e);
                        }
                    } else {
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendBatch call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Queues one ASYNC send. Queue wait is deducted from timeout, and every failure after
     * submission goes to sendCallback.onException, never to the caller.
     */
    public void sendAsync(final Message msg, final SendCallback sendCallback, long timeout, final TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, InterruptedException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    // With a timeout of 1000 ms and a task that starts 1000 ms or more after
                    // submission, this branch is skipped and the timeout exception goes to the
                    // callback.
                    if (timeout > costTime) {
                        try {
                            sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner);
                        } catch (Exception e) {
                            sendCallback.onException(e);
                        }
                    } else {
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC send call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("executor rejected ", e);
        }
    }


    /**
     * 异步发送文件、支持断点续传
     *
     * @throws TLQClientException
     */
    public void sendFileAsync(
            final FileMessage message,
            final SendFileCallback callback,
            final long timeout,
            final TLQProducerInner producerInner) throws TLQClientException {
        // Queues a whole-file upload in ASYNC mode. sendFileDefaultImpl itself calls
        // callback.onSuccess on success, and exceptions thrown from it are passed to
        // callback.onException here.
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            sendFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, timeout - costTime);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendFile call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }

    /**
     * 异步分段并发发送文件
     *
     * @throws TLQClientException
     */
    public void sendMultiFileAsync(
            final FileMessage message,
            final SendFileCallback callback,
            final long timeout,
            final TLQProducerInner producerInner) throws Exception {
        // Queues a segmented parallel upload. The queued task passes the original timeout on, and
        // sendMultiFileDefaultImpl measures elapsed time from its own start.
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            // The parts run on another executor than this task, which holds a
                            // thread of the async sender executor while it waits for them.
                            sendMultiFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, ForkJoinPool.commonPool(), timeout);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendMultiFile call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }

    /**
     * Finds a broker by comparing the string form of each broker id with brokerId. The first match
     * wins, and null is returned when no broker matches.
     */
    protected TopicBrokerInfo findTopicBrokerInfoForBrokerId(List<TopicBrokerInfo> topicBrokerInfos, String brokerId) {
        TopicBrokerInfo mqSelected = null;
        for (TopicBrokerInfo brokerInfo : topicBrokerInfos) {
            if (brokerId.equals(String.valueOf(brokerInfo.getBrokerId()))) {
                mqSelected = brokerInfo;
                break;
            }
        }
        return mqSelected;
    }

    /**
     * 发送文件、支持断点续传
     *
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    protected SendFileResult sendFileDefaultImpl(
            FileMessage msg,
            CommunicationMode communicationMode,
            SendFileCallback sendCallback,
            TLQProducerInner producerInner,
            long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        //检查producer生产者状态
        this.makeSureStateOK();
        //校验消息是否合法
        Validators.checkFileMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);

        TopicPublishInfo topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendFileResult sendResult = null;
            TopicBrokerInfo mq = null;
            //如果为异步消息发送，重试次数为0次
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            for (int times = 0; times < timesTotal; times++) {
                String brokerAddr = null;
                try {
                    String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                    TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                            topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                    if (mqSelected != null) {
                        mq = mqSelected;
                    } else {
                        // If no broker can be selected, this attempt is skipped without an error.
                        // If every attempt of a SYNC send is skipped, the method returns null.
                        if (communicationMode == CommunicationMode.ASYNC) {
                            // In ASYNC mode the missing broker is reported as an error, which
                            // sendFileAsync forwards to the callback.
                            throw new TLQClientException("broker节点信息为空!", null);
                        }
                        continue;
                    }
                    // By default the hash is the string of the file name's hashCode, so two files
                    // with the same name share a hash and a resume record; it becomes a content
                    // MD5 only when checkFileMD5 is enabled.
                    String hash = String.valueOf(msg.getFile().getName().hashCode());
                    if (mQClientFactory.getClientConfig().isCheckFileMD5()) {
                        hash = FileUtils.getFileMD5(msg.getFile());
                    }
                    // A recorded broker id overrides the broker just selected, so the upload
                    // resumes on the broker that holds the partial file. A recorded broker that is
                    // no longer in the route stops the upload.
                    String oldBrokerId = store.load(msg.getFile().getName(), hash);
                    if (!Validators.isEmpty(oldBrokerId)) {
                        /**重试并发送文件时，返回原先可用的BrokerInfo信息*/
                        mq = findTopicBrokerInfoForBrokerId(topicPublishInfo.getTopicBrokerInfos(), oldBrokerId);
                        if (mq == null) {
                            log.error("当前文件名称[" + msg.getFile().getName() + "]断点续传对应的brokerId[" +
                                    oldBrokerId + "]不存在");
                            throw new TLQClientException("当前文件[" + msg.getFile().getName() + "]断点续传对应的brokerId[" +
                                    oldBrokerId + "]不存在", null);
                        }
                    }
                    // This lookup uses the file name only, so it finds a record left by a
                    // different version of a file with the same name.
                    String oldHash = store.getFileHash(msg.getFile().getName());
                    if (!Validators.isEmpty(oldHash)) {
                        // When the stored hash differs, FILE_EXIST is reported and the upload
                        // stops.
                        if (!oldHash.equals(hash)) {
                            log.info("查找到断点续传文件[{}],文件hash[{}]与需要断点续传的文件hash[{}]不一样",
                                    msg.getFile().getName(), hash, oldHash);
                            sendResult = new SendFileResult(SendStatus.FILE_EXIST);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            return sendResult;
                        }
                    }
                    // The whole file is one segment: index 0, positions 0 to its length, and the
                    // same value as file hash and segment hash.
                    SplitFileMessage message = getSplitFileMessage(msg, 0,
                                msg.getFile().length(), msg.getFile().length(), msg.getFile().length(),
                            0, hash, hash, producerInner);
                    log.info("producer开始向broker 【{}】上传文件,文件名称【{}】,文件路径【{}】,文件大小【{}】,文件hash【{}】 ",
                            IpUtils.getAddr(mq), message.getFileName(),
                            message.getFilePath(), message.getRealFileSize(), message.getFileHash());
                    // No UploadFileTask is passed, so this upload cannot be cancelled between
                    // chunks.
                    sendResult = sendFileKernelImpl(message, mq, communicationMode, null, producerInner, timeout);
                    if (sendResult != null) {
                        sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
                    }
                    // ASYNC makes one attempt, so continue ends the loop after onSuccess and the
                    // result is returned below; SYNC returns at once.
                    switch (communicationMode) {
                        case ASYNC:
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            continue;
                        case SYNC:
                            return sendResult;
                        default:
                            continue;
                    }
                } catch (RemotingException e) {
                    // Remote failures are retried while attempts remain and rethrown on the last
                    // one.
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    if (times + 1 >= timesTotal) {
                        throw e;
                    }
                } catch (InterruptedException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                } catch (TLQBrokerException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    // When the broker says the producer is not registered, the broker is dropped
                    // and unregistered and the loop tries again while attempts remain; otherwise
                    // the exception propagates.
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        //发生未注册异常时，将broker信息remove
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                    }
                    throw e;
                } catch (TLQClientException e) {
                    // Client-side errors, including a hash or broker lookup failure, end the
                    // upload without a retry.
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    throw e;
                }
            }
            return sendResult;
        }
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue());
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue(), null);
    }

    /**
     * Starts or resumes one file segment on one broker. It records the resume entry, sends the
     * segment header and, for a small file, the whole body. It then uses the broker's reported
     * offset either to finish or to hand the rest to breakContinueFile, which streams the
     * remaining chunks.
     */
    private SendFileResult sendFileKernelImpl(
            SplitFileMessage msg, TopicBrokerInfo mq, CommunicationMode communicationMode,
            UploadFileTask task, TLQProducerInner producerInner, long timeout)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {
        long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
        long beginTimestampPrev = beginTimestampFirst;
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            boolean register = producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            // Unlike the message paths, a failed registration stops the upload in every mode.
            if (!register) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            SendFileResult sendResult = null;
            switch (communicationMode) {
                case ASYNC:
                case SYNC:
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendFile call timeout");
                    }
                    // The record is written before the first request, so an upload that fails at
                    // any point can later resume on this same broker.
                    store.persist(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                    FileChannel fileChannel = null;
                    RemotingCommand response = mQClientFactory.getMQClientAPIImpl().sendFileMessage(
                            brokerAddr,
                            msg,
                            timeout - costTime,
                            mQClientFactory,
                            1012);
                    // A null response skips everything below and returns null.
                    if (response != null) {
                        // The status code is compared with the enum ordinal of CB_SUCCESS, so the
                        // order of ResponseCode constants matters here.
                        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                            ClientMessageData.CBSendFileResponse sendFileResponse =
                                    (ClientMessageData.CBSendFileResponse) response.getMessage();
                            log.info("broker 返回已经上传的文件偏移量offset:" + sendFileResponse.getFileOffset());

                            beginTimestampPrev = System.currentTimeMillis();
                            costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            if (sendFileResponse != null) {
                                // For a small file the body already went out with this request, so
                                // the broker's success completes the upload and the resume record
                                // is removed.
                                if (!msg.isBigFile()) {
                                    log.info("The file is less than 4M, and the transfer has been completed");
                                    log.info(" FileId:[{}],MsgId:[{}],Domain:[{}],TopicOrQueue:[{}],FileBodySize:[{}]---->Broker:[{}]  [{}]",
                                            msg.getFileId(),
                                            msg.getMsgId(),
                                            msg.getDomain(),
                                            msg.getTopicOrQueue(),
                                            msg.getBody().length,
                                            brokerAddr,
                                            response.getRemark());
                                    //文件发送成功,删除临时文件
                                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                    //文件发送成功,返回SendFileResult结果
                                    return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                }
                                // The channel is opened only for big files and is closed in the
                                // finally block whichever way the switch ends.
                                fileChannel = FileChannel.open(msg.getFile().toPath(), StandardOpenOption.READ);
                                try {
                                    switch (sendFileResponse.getType()) {
                                        case 0:
                                            //如果已经处理成功
                                            if ((msg.getPosition() + sendFileResponse.getFileOffset()) >= msg.getEndPosition()) {
                                                store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                                return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                            }
                                            msg.setPosition(msg.getPosition() + sendFileResponse.getFileOffset());
                                            sendResult = breakContinueFile(
                                                    sendFileResponse.getFileID(),
                                                    sendFileResponse.getMsgID(),
                                                    brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                            break;
                                        case 1:
                                            //已经处理成功
                                            if ((msg.getPosition() + sendFileResponse.getFileOffset()) >= msg.getEndPosition()) {
                                                store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                                return new SendFileResult(SendStatus.FILE_EXIST);
                                            }
                                            msg.setPosition(msg.getStartPosition() + sendFileResponse.getFileOffset());
                                            sendResult = breakContinueFile(
                                                    sendFileResponse.getFileID(),
                                                    sendFileResponse.getMsgID(),
                                                    brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                            break;
                                        // Any other type is an error; it carries code -1, so
                                        // callers never treat it as an unregistered-producer
                                        // error.
                                        default:
                                            log.error("文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                            throw new TLQBrokerException(-1, "文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                    }
                                } finally {
                                    fileChannel.close();
                                }
                            }
                        } else {
                            log.error("send file message exception 错误码:{},异常信息: {}", response.getStatusCode(), response.getRemark());
                            // The broker's status code is kept on the exception so that callers
                            // can spot CB_PRODUCER_NOT_REGISTER and switch brokers.
                            throw new TLQBrokerException(response.getStatusCode(), response.getRemark());
                        }
                    }
                    break;
                default:
                    break;
            }
            return sendResult;
        }
        throw new TLQClientException("send file to broker info is null ", null);
    }

    /**
     * Streams the file from msg's current position up to its end position in chunks of at most
     * 4194304 bytes, one synchronous request each, until the broker reports the end. It returns
     * null if the task is cancelled, throws on a failed chunk, and shares one timeout across all
     * its chunks.
     */
    private SendFileResult breakContinueFile(long fileId, String msgId,
                                             String brokerAddr, FileChannel fileChannel, SplitFileMessage msg,
                                             TopicBrokerInfo mq, UploadFileTask task,
                                             TLQProducerInner producerInner, long timeout)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {
        // Sizes the first chunk. For example, with the position at 8388608, the end at 10485760
        // and uploadSize 4194304, the sum passes the end, so the chunk becomes 2097152 bytes;
        // otherwise a full 4194304-byte chunk is used.
        if ((msg.getPosition() + msg.getUploadSize()) >= msg.getEndPosition()) {
            //处理剩下的数据;
            msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
        } else {
            //重置待上传文件大小,uploadSize=4M
            msg.setUploadSize(4194304L);
        }
        long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
        long beginTimestampPrev = beginTimestampFirst;
        int sendFileTotal = 1;
        boolean continueSend = true;
        while (continueSend) {
            // Cancellation is checked only between chunks, so a chunk already being sent finishes
            // first; a cancelled task returns null, which the segmented upload counts as a
            // failure.
            if (task != null) {
                if (task.canceld == true)
                    break;
            }
            Exception exception = null;
            //映射本次待上传的数据段
            MappedByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, msg.getPosition(), msg.getUploadSize()).load();
            map.asReadOnlyBuffer().flip();
            //读出buf到字节数组中
            byte[] arr = new byte[map.asReadOnlyBuffer().remaining()];
            map.asReadOnlyBuffer().get(arr);
            msg.setBody(arr);
            // Each chunk carries the message id and file id the broker returned for the first
            // request.
            msg.setMsgId(msgId);
            msg.setFileId(fileId);
            //clear清空
            map.clear();

            beginTimestampPrev = System.currentTimeMillis();
            long costTime = beginTimestampPrev - beginTimestampFirst;
            // costTime grows with every chunk because beginTimestampFirst is fixed before the
            // loop, so the timeout bounds the total time for all remaining chunks.
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }
            log.info("第【{}】次续传文件信息【{}】", sendFileTotal, msg);
            sendFileTotal++;
            // On SEND_CONTINUE, sendSyncFile has already moved the position and sized the next
            // chunk, so the loop simply maps again.
            FileMessageResult result = sendSyncFile(brokerAddr, msg, exception, producerInner, mq, timeout - costTime);
            switch (result.getFileStatus()) {
                case SEND_END:
                    //结束循环,返回client
                    continueSend = false;
                    //文件上传成功,删除临时文件
                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                    //文件发送完成后,返回SendFileResult结果
                    return new SendFileResult(SendStatus.SEND_OK, result.getMsgId(), result.getFileId());
                // A failed chunk leaves the resume record in place and throws, so a later upload
                // of the same file resumes from the broker's offset.
                case SEND_FAIL: {
                    String info = String.format("Send File [%s] times, still failed: [%s],  Topic: %s, Broker: %s",
                            result.getTimes(),
                            result.getException() != null ? result.getException().getMessage() : "",
                            msg.getTopicOrQueue(),
                            mq.toString());
                    log.error(info, result.getException());
                    throw new TLQClientException(info, result.getException());
                }
                case SEND_CONTINUE:
                    continueSend = true;
                    break;
            }
            continue;
        }

        return null;
    }

    /**
     * 同步发送文件消息
     */
    private FileMessageResult sendSyncFile(String brokerAddr, SplitFileMessage msg, Exception exception,
                                           TLQProducerInner producerInner, TopicBrokerInfo mq, long timeout) {
        // Sends one chunk and reports SEND_END, SEND_CONTINUE or SEND_FAIL instead of throwing.
        // The result starts as SEND_FAIL, so a null response, a null ack or an unknown ack type
        // returns SEND_FAIL with no exception attached.
        FileMessageResult result = new FileMessageResult(FileStatus.SEND_FAIL);
        try {
            long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
            long beginTimestampPrev = beginTimestampFirst;
            exception = null;
            beginTimestampPrev = System.currentTimeMillis();
            long costTime = beginTimestampPrev - beginTimestampFirst;
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }

            // Registration is checked before every chunk; producerRegisterToBroker returns at once
            // when the broker already has this producer.
            boolean register = producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            if (!register) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            RemotingCommand fileResponse = mQClientFactory.getMQClientAPIImpl().sendFileMessage(
                    brokerAddr,
                    msg,
                    timeout - costTime,
                    mQClientFactory,
                    1014);
            if (fileResponse != null) {
                // Status codes are compared with the ordinal of CB_SUCCESS.
                if (ResponseCode.CB_SUCCESS.ordinal() == fileResponse.getStatusCode()) {
                    ClientMessageData.MessageFileAck messageFileAck = (ClientMessageData.MessageFileAck) fileResponse.getMessage();
                    if (messageFileAck != null) {
                        switch (messageFileAck.getType()) {
                            case 0:
                                // In type 0 the ack offset is compared with the end position as an
                                // absolute offset. For example, with end 10485760, position
                                // 4194304 and uploadSize 4194304, an ack of 8388608 moves the
                                // position to 8388608 and shrinks the next chunk to 2097152 bytes.
                                if (messageFileAck.getFileOffset() >= msg.getEndPosition()) {
                                    //文件处理完成
                                    result.setFileStatus(FileStatus.SEND_END);
                                    // Type 0 completion keeps the message id already on msg, while
                                    // type 1 below takes the id from the broker's ack.
                                    result.setMsgId(msg.getMsgId());
                                    result.setFileId(messageFileAck.getFileID());
                                } else {
                                    msg.setPosition(msg.getPosition() + msg.getUploadSize());
                                    if ((msg.getPosition() + msg.getUploadSize()) >= msg.getEndPosition()) {
                                        //处理剩下的数据;
                                        msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
                                    } else {
                                        //重置待上传文件大小,uploadSize=4M
                                        msg.setUploadSize(4194304L);
                                    }
                                    //文件继续处理
                                    result.setFileStatus(FileStatus.SEND_CONTINUE);
                                }
                                log.info("FileName:[{}],FileId:[{}],FileSize:[{}],TopicOrQueue:[{}]---->Broker:[{}],FileStatus:[{}],[{}]",
                                        msg.getFileName(),
                                        msg.getFileId(),
                                        msg.getBody().length,
                                        msg.getTopicOrQueue(),
                                        brokerAddr,
                                        result.getFileStatus(),
                                        fileResponse.getRemark());
                                return result;
                            // Type 1 always ends the upload, whatever offset the ack carries.
                            case 1:
                                //文件处理完成
                                result.setFileStatus(FileStatus.SEND_END);
                                result.setMsgId(messageFileAck.getMsgID());
                                result.setFileId(messageFileAck.getFileID());
                                log.info("FileName:[{}],FileId:[{}],FileSize:[{}],TopicOrQueue:[{}]---->Broker:[{}],FileStatus:[{}],[{}]",
                                        msg.getFileName(),
                                        msg.getFileId(),
                                        msg.getBody().length,
                                        msg.getTopicOrQueue(),
                                        brokerAddr,
                                        result.getFileStatus(),
                                        fileResponse.getRemark());
                                return result;
                        }
                    }
                } else {
                    throw new TLQBrokerException(fileResponse.getStatusCode(), fileResponse.getRemark());
                }
            }
        } catch (RemotingException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        } catch (InterruptedException e) {
            log.error(String.format("sendFileKernelImpl exception,  Broker: %s", brokerAddr), e);
            exception = e;
        } catch (TLQBrokerException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        } catch (TLQClientException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        }
        if (exception != null) {
            result.setException(exception);
            result.setFileStatus(FileStatus.SEND_FAIL);
        }
        return result;
    }

    /**
     * One segment upload that can run on any executor. It calls back into the producer's
     * sendFileKernelImpl and passes itself, so that breakContinueFile can read the cancel flag
     * between chunks.
     */
    static class UploadFileTask implements Callable<SendFileResult> {
        private SplitFileMessage fileMessage;
        private TopicBrokerInfo mq;
        private CommunicationMode communicationMode;
        private TLQProducerAbstract defaultMQProducer;
        private TLQProducerInner producerInner;
        private long timeout;
        /**
         * Volatile so that a cancel from another segment's thread is seen by the uploading thread
         * at its next chunk boundary.
         */
        private volatile boolean canceld = false;

        public UploadFileTask(
                SplitFileMessage fileMessage,
                TopicBrokerInfo mq,
                CommunicationMode communicationMode,
                TLQProducerAbstract defaultMQProducer,
                TLQProducerInner producerInner,
                long timeout) {
            this.fileMessage = fileMessage;
            this.mq = mq;
            this.communicationMode = communicationMode;
            this.defaultMQProducer = defaultMQProducer;
            this.producerInner = producerInner;
            this.timeout = timeout;
        }

        @Override
        public SendFileResult call() throws Exception {
            // Returns null when the upload is cancelled or when the broker's first response is
            // null.
            return defaultMQProducer.sendFileKernelImpl(fileMessage, mq, communicationMode, this, producerInner, timeout);
        }

        /**
         * Sets the flag once under a class-wide lock; later calls find it set and do nothing. A
         * request already in flight is not interrupted.
         */
        public void cancel() {
            if (canceld == false) {
                synchronized (UploadFileTask.class) {
                    if (canceld == false) {
                        System.out.println(Thread.currentThread().getName() + " canceld  start....");
                        canceld = true;
                    }
                }

            }
        }
    }

    /**
     * 分段并发发送文件
     *
     * @throws Exception
     */
    protected SendFileResult sendMultiFileDefaultImpl(
            FileMessage msg,
            CommunicationMode communicationMode,
            final SendFileCallback sendCallback,
            TLQProducerInner producerInner,
            ExecutorService executor,
            long timeout) throws Exception {
        // Splits a file into segments of about 209715200 bytes and uploads them in parallel on the
        // given executor, all to the one broker selected at the start. Each segment gets its own
        // MD5 as the split hash, and a failing segment cancels the others. When no broker is
        // selected, nothing is sent and null is returned.
        long beginTimestampFirst = System.currentTimeMillis();//消息开始发送时间
        long beginTimestampPrev = beginTimestampFirst;
        //检查producer生产者状态
        this.makeSureStateOK();
        //校验消息是否合法
        Validators.checkFileMessage(msg, producerInner);

        TopicPublishInfo topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendFileResult sendResult = null;
            TopicBrokerInfo mq = null;
            String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
            TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                    topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
            if (mqSelected != null) {
                mq = mqSelected;
                try {
                    /**按照200M计算文件个数,文件分段***/
                    long count = FileUtils.getSplitFileNum(msg.getFile(), 209715200L);
                    // The segment count from FileUtils is cast to int before the file is split
                    // into start and end ranges.
                    List<SplitFileData> splitFileList = FileUtils.getMultiSplitFileData(msg.getFile(), (int) count);
                    switch (communicationMode) {
                        case ASYNC:
                        case SYNC:
                            List<UploadFileTask> taskList = new ArrayList<>();
                            // The whole-file hash is shared by every segment and is the resume
                            // key; it is a content MD5 only when checkFileMD5 is enabled.
                            String hash = String.valueOf(msg.getFile().getName().hashCode());
                            if (mQClientFactory.getClientConfig().isCheckFileMD5()) {
                                hash = FileUtils.getFileMD5(msg.getFile());
                            }
                            beginTimestampPrev = System.currentTimeMillis();
                            long costTime = beginTimestampPrev - beginTimestampFirst;
                            // The time taken for route lookup and hashing is charged once, and
                            // each segment task gets the remaining timeout as its own budget.
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            for (SplitFileData splitFile : splitFileList) {
                                SplitFileMessage message = getSplitFileMessage(msg,
                                        splitFile.getStartPosition(),
                                        splitFile.getEndPosition(),
                                        splitFile.getEndPosition() - splitFile.getStartPosition(),
                                        splitFile.getEndPosition() - splitFile.getStartPosition(),
                                        splitFile.getIndex(), hash,
                                        FileUtils.getFileMD5(msg.getFile(), splitFile.getStartPosition(), splitFile.getEndPosition()),
                                        producerInner);
                                // All tasks share the same broker, mode and producer, so they all
                                // register against the same broker.
                                taskList.add(new UploadFileTask(message, mq, communicationMode, this, producerInner, timeout - costTime));
                            }
                            List<CompletableFuture<SendFileResult>> futureList = new ArrayList<>();
                            for (UploadFileTask task : taskList) {
                                CompletableFuture<SendFileResult> future = CompletableFuture.supplyAsync(new Supplier<SendFileResult>() {
                                    @Override
                                    public SendFileResult get() {
                                        SendFileResult result = null;
                                        try {
                                            // task.call() is sendFileKernelImpl for this segment.
                                            // A thrown exception leaves result null, so the null
                                            // check below runs the cancellation a second time,
                                            // which cancel ignores.
                                            result = task.call();
                                        } catch (Exception e) {
                                            log.warn("CompletableFuture supplyAsync 发送文件异常 ", e);
                                            callback(result, task, taskList);
                                        }
                                        if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                                            log.warn("CompletableFuture supplyAsync 发送文件失败 ");
                                            // A null or SEND_FAILED result cancels every other
                                            // segment at its next chunk boundary.
                                            callback(result, task, taskList);
                                        }
                                        return result;
                                    }

                                }, executor);
                                futureList.add(future);
                            }

                            List<SendFileResult> resultList = new ArrayList<>();
                            // Waits for the segments in list order. Each supplier catches
                            // exceptions and returns null instead, so these futures complete with
                            // a result.
                            for (CompletableFuture<SendFileResult> future : futureList) {
                                SendFileResult sendFileResult = future.get();
                                resultList.add(sendFileResult);
                            }
                            // Combined from all segment results; the callback, if any, gets it
                            // whether or not the upload succeeded.
                            sendResult = getSendFileResult(resultList);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    //发送消息异常
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), 3000, false);
                    log.warn(String.format("sendMultiFileDefaultImpl exception, topic: %s, Broker: %s", msg.getTopicOrQueue(), mq), e);
                    throw e;
                }
            }
            return sendResult;
        }
        throw new TLQClientException("No route info of this topic: " + msg.getTopicOrQueue(), null);
    }

    /**
     * Returns the first segment's result only if every result is non-null and not SEND_FAILED;
     * FILE_EXIST counts as a success. For example, [SEND_OK, null, SEND_OK] stops counting at 1
     * and gives SEND_FAILED, and an empty or null list also gives SEND_FAILED.
     */
    public SendFileResult getSendFileResult(List<SendFileResult> resultList) {
        SendFileResult sendFileResult = new SendFileResult(SendStatus.SEND_FAILED);
        if (resultList == null || resultList.isEmpty()) {
            return sendFileResult;
        }
        int total = 0;
        for (SendFileResult result : resultList) {
            if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                break;
            }
            total++;
        }
        if (total == resultList.size()) {
            sendFileResult = resultList.get(0);
        }
        return sendFileResult;
    }

    /**
     * When the given result is null or SEND_FAILED, it cancels every task in the list except the
     * one that failed, comparing by identity; a successful result cancels nothing.
     */
    public static void callback(SendFileResult result, UploadFileTask task, List<UploadFileTask> taskList) {
        if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
            for (UploadFileTask task1 : taskList) {
                if (task1 != task) {
                    task1.cancel();
                }
            }
        }
    }

    /***
     * 注册producer 到broker节点上
     * @param brokerInfo broker信息
     * @throws TLQClientException
     */
    public synchronized boolean producerRegisterToBroker(TopicBrokerInfo brokerInfo, TLQProducerInner producerInner, String topicOrQueue) throws TLQClientException {
        if (ProtocolType.UDP == producerInner.getProtocolType()) {
            return true;
        }
        boolean check = mQClientFactory.checkProducerIsRegister(brokerInfo, producerInner.getProducerId());
        if (check) {
            return true;
        }
        String temp = "";
        // CLIENT mode registers with an empty topicOrQueue. SERVER mode registers with the send's
        // own topicOrQueue and refuses one that differs from the first bound value.
        switch (mQClientFactory.getBalanceMode()) {
            case CLIENT:
                temp = "";
                break;
            case SERVER:
                // The binding is checked only when a broker still needs registration. For example,
                // after "A" is bound, a send to "B" on an already registered broker passes here,
                // while one that needs a new registration throws code 10008.
                if (!Validators.isEmpty(oldTopicOrQueue) && !topicOrQueue.equals(oldTopicOrQueue)) {
                    log.error("负载均衡模式 [" + mQClientFactory.getBalanceMode() + "]下producer[" + producerInner.getProducerId() + "]注册时绑定的topicOrQueue[" +
                            oldTopicOrQueue + "]与发送消息时指定的topicOrQueue[" + topicOrQueue + "]不一致");
                    throw new TLQClientException(10008,
                            "负载均衡模式 [" + mQClientFactory.getBalanceMode() + "]下producer[" + producerInner.getProducerId() + "]注册时绑定的topicOrQueue[" +
                                    oldTopicOrQueue + "]与发送消息时指定的topicOrQueue[" + topicOrQueue + "]不一致");
                }
                temp = topicOrQueue;
                break;
            default:
                break;
        }
        boolean isSuccess = mQClientFactory.registerProducerRemoteWithLock(
                brokerInfo,
                producerInner.getProducerId(),
                producerInner.getDomain(),
                producerInner.getModeType(),
                temp);
        if (isSuccess) {
            if (mQClientFactory.getBalanceMode() == BalanceMode.SERVER && Validators.isEmpty(oldTopicOrQueue)) {
                // The first successful SERVER registration binds the topic or queue, and later
                // successes never replace it.
                oldTopicOrQueue = temp;
            }
            return true;
        }
        return false;
    }

    /***
     * 向mapping节点请求topic路由信息，获取topic和broker映射关系
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    protected synchronized TopicPublishInfo tryToFindTopicPublishInfo(TLQProducerInner producerInner, String topicOrQueue)
            throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException, TLQBrokerException {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(
                producerInner.getDomain(),
                producerInner.getModeType(),
                topicOrQueue,
                producerInner.getPutGet(),
                producerInner.getProducerId(),
                producerInner.getProducerGroupName());
        if (mQClientFactory.getBalanceMode() == BalanceMode.CLIENT && ModeType.TOPIC == producerInner.getModeType()) {
            CNTopicZoneDataInfo dataInfo = CNTopicZoneDataInfo.getCNTopicZoneDataInfo(topicMapping.getTopicOrQueue(), producerInner.getDomain());
            // The table is keyed by topic name and domain. A missing entry triggers one server
            // fetch, and if it is still missing the send fails with code 10005.
            CNTopicZoneInfo topicZoneInfo = (CNTopicZoneInfo) mQClientFactory.getTopicCheckTable().get(dataInfo);
            if (topicZoneInfo == null) {
                mQClientFactory.getTopicListOfServer(Arrays.asList(dataInfo));
                topicZoneInfo = (CNTopicZoneInfo) mQClientFactory.getTopicCheckTable().get(dataInfo);
                if (topicZoneInfo == null) {
                    log.error("消息所属topic [" + dataInfo + "] 在管理节点中不存在！");
                    throw new TLQClientException(10005, "消息所属topic [" + dataInfo + "] 在管理节点中不存在！");
                }
            }
            // Only topics are checked for existence; in CLIENT mode queues go straight to the
            // default name, and SERVER mode keeps the real name.
            topicMapping.setTopicOrQueue("DEFAULT_TLQ9_TOPIC");
        }
        if (mQClientFactory.getBalanceMode() == BalanceMode.CLIENT && ModeType.QUEUE == producerInner.getModeType()) {
            topicMapping.setTopicOrQueue("DEFAULT_TLQ9_QUEUE");
        }
        return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
    }

    /**
     * 负载均衡选择broker
     */
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo topInfo, int useProxy, String lastBrokerName) {
        TopicBrokerInfo brokerInfo = null;
        // With exactly one broker, that broker is returned whatever useProxy and lastBrokerName
        // are, and the fault strategy is bypassed.
        if (topInfo != null && CollectionUtils.isNotEmpty(topInfo.getTopicBrokerInfos()) && topInfo.getTopicBrokerInfos().size() == 1) {
            return topInfo.getTopicBrokerInfos().get(0);
        }
        // Only useProxy values 0 and 1 consult the fault strategy. Any other value returns null,
        // which the message senders report as an error and SYNC file uploads treat as a skipped
        // attempt.
        switch (useProxy) {
            case 0:
            case 1:
                brokerInfo = mqFaultStrategy.selectOneMessageQueue(topInfo, lastBrokerName);
                break;
            default:
                break;
        }
        return brokerInfo;
    }

    public void updateFaultItem(final String brokerName, final long currentLatency, boolean isolation) {
        // isolation is true for failures that should steer later selections away from this broker;
        // successes and interrupts pass false.
        mqFaultStrategy.updateFaultItem(brokerName, currentLatency, isolation);
    }

    private void makeSureStateOK() throws TLQClientException {
        // Any state other than RUNNING is refused, including before start, after a failed start
        // and after shutdown.
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The producer service state not OK, " + this.serviceState, null);
        }
    }

    private void unRegisterProducerAllBroker(String producerId) {
        mQClientFactory.unRegisterProducerAllBroker(producerId);
    }

    protected void checkConfig(String producerGroup, String clientId, String producerId) throws TLQClientException {
        // The checks run in this order: producer id, then group, then client id; the first that
        // fails throws.
        Validators.checkProducerId(producerId);
        Validators.checkGroup(producerGroup);
        Validators.checkClientId(clientId);
    }

    public TLQClientInstance getmQClientFactory() {
        // Null until start has obtained the client instance.
        return mQClientFactory;
    }

    public TLQFaultStrategy getMqFaultStrategy() {
        return mqFaultStrategy;
    }
}
