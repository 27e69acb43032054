/*
 * Implements the sending side of a messaging client: a lifecycle that registers a producer with a
 * shared client instance, plus send paths for single messages, batches and files in SYNC, ASYNC
 * and ONEWAY modes. A send first checks for the RUNNING state and resolves routing for the topic
 * or queue. It then picks a broker through the fault strategy, makes sure the producer is
 * registered there, calls the broker API and feeds the elapsed time back into the fault strategy.
 * The async variants queue a task that runs the same path with the leftover timeout and report
 * through a callback. A small file goes whole in its opening request, while big files resume chunk
 * by chunk from an offset the broker returns, and the multi-part path uploads parts in parallel
 * and cancels the rest when one fails.
 */
package com.daldario.client.producer;

import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.MessageUtils;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.ServiceState;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.latency.JMSFaultStrategy;
import com.daldario.client.message.BatchMessage;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.FileMessageResult;
import com.daldario.client.message.Message;
import com.daldario.client.message.SplitFileMessage;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.utils.FileUtils;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.SnowflakeIdGenerator;
import com.daldario.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

/**
 * Holds the state shared by all send paths: serviceState gates every send, mQClientFactory is
 * assigned only in start, and mqFaultStrategy is consulted for broker choice and updated after
 * send attempts.
 */
public abstract class JMSProducerAbstract {
    private static Logger log = LoggerFactory.getLogger(JMSProducerAbstract.class);
    /**
     * Lifecycle state: CREATE_JUST until start runs, START_FAILED while start is in progress or
     * after it threw, RUNNING once started, and SHUTDOWN_ALREADY after shutdown. makeSureStateOK
     * accepts only RUNNING.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Client instance obtained in start; it stays null until then, and the send paths reach it
     * only after makeSureStateOK has confirmed RUNNING.
     */
    private JMSClientInstance mQClientFactory;
    /**
     * Broker selection and latency bookkeeping: selectOneMessageQueueForTopicPublishInfo reads
     * from it, and updateFaultItem writes to it after send attempts.
     */
    private JMSFaultStrategy mqFaultStrategy = new JMSFaultStrategy();
    /**
     * Bounded to 50000 pending tasks. Once it is full, the CallerRunsPolicy below runs further
     * tasks on the submitting thread, so an async send call then performs the whole send before
     * returning.
     */
    private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue =
            new LinkedBlockingQueue<Runnable>(50000);
    /**
     * Fallback executor for the async send methods. Core and maximum size are both the processor
     * count, so the pool never grows past that, and the 1000-minute keep-alive has no threads
     * above the core to expire.
     */
    private final ExecutorService defaultAsyncSenderExecutor = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors(),
            1000L,
            TimeUnit.MINUTES,
            asyncSenderThreadPoolQueue,
            new ThreadFactory() {
                // Counter for thread names, giving AsyncSenderFileExecutor_1,
                // AsyncSenderFileExecutor_2 and so on in creation order.
                private AtomicInteger threadIndex = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "AsyncSenderFileExecutor_" + this.threadIndex.incrementAndGet());
                }
            },
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Optional executor installed through setAsyncSenderExecutor; while it is null,
     * getAsyncSenderExecutor falls back to defaultAsyncSenderExecutor.
     */
    private ExecutorService asyncSenderExecutor;


    /**
     * Moves the producer from CREATE_JUST to RUNNING. It obtains or creates the client instance,
     * validates the name server address and the ids, registers the producer locally and optionally
     * starts the factory. A second call, or a call after a failed start or after shutdown, throws.
     * When startFactory is false, starting the factory is left to the caller.
     */
    public void start(boolean startFactory, ClientConfig clientConfig, JMSProducerInner producer) throws JMSClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                log.info("the producer [{}] start beginning.", producer.getProducerId());
                // Set before any step that can throw, so a failure in the address check or in
                // checkConfig leaves START_FAILED, and any later start call is rejected.
                this.serviceState = ServiceState.START_FAILED;

                // The instance is fetched before the address check, so mQClientFactory is assigned
                // even when that check throws.
                mQClientFactory = JMSClientManager.getInstance()
                        .getOrCreateMQClientInstance(clientConfig, producer.getClientRegisterType());
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new JMSClientException("管理节点地址不能为空!", null);
                }
                this.checkConfig(producer.getProducerGroupName(), mQClientFactory.getClientId(), producer.getProducerId());

                // When registerProducer reports failure (logged as an id created before), the
                // state goes back to CREATE_JUST, so the same object may call start again.
                boolean registerOK = mQClientFactory.registerProducer(producer.getProducerId(), producer);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    log.error("The producer producerId[" + producer.getProducerId() + "] has been created before, specify another name please.");
                    throw new JMSClientException("The producer producerId[" + producer.getProducerId() + "] has been created before, specify another name please.", null);
                }

                if (startFactory) {
                    mQClientFactory.start();
                }

                log.info("the producer [{}] start OK. ", producer.getProducerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The producer service state not OK, maybe started once, "
                        + this.serviceState);
                throw new JMSClientException("The producer service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }
        // Reached only when the switch did not throw, which among the listed states means a
        // completed CREATE_JUST start. UDP producers get no scheduled work task.
        if (ProtocolType.TCP == producer.getProtocolType()) {
            mQClientFactory.startWorkScheduledTask();//start work
        }
    }

    /**
     * Looks up publish info with a mapping that has a null topic name, built from the producer's
     * domain, mode, put/get setting, id and group.
     */
    private TopicPublishInfo updateTopicSubscribeInfoWhenSubscriptionChanged(JMSProducerInner producer) {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producer.getDomain(), producer.getModeType(),
                null, producer.getPutGet(), producer.getProducerId(), producer.getProducerGroupName());
        return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
    }

    /**
     * Registers the producer on each listed broker that does not already have it. register is
     * overwritten on every pass, so the returned value is that of the last broker: for brokers [A,
     * B], where A fails and B is already registered, it returns true. A null or empty list throws
     * instead of returning false.
     */
    private boolean registerProducerAllBroker(List<TopicBrokerInfo> brokerInfoSet, JMSProducerInner producer) throws JMSClientException {
        boolean register = false;
        if (brokerInfoSet != null && !brokerInfoSet.isEmpty()) {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                if (!(mQClientFactory.checkProducerIsRegister(brokerInfo, producer.getProducerId()))) {
                    register = mQClientFactory.registerProducerRemoteWithLock(brokerInfo, producer.getProducerId(),
                            producer.getDomain(), producer.getModeType(), null);
                } else {
                    register = true;
                }
            }
            return register;
        } else {
            throw new JMSClientException("No route info of this producer [" + producer.getProducerId() + "]", null);
        }
    }

    /**
     * Acts only in RUNNING; any other state makes this a silent no-op. The executor that is shut
     * down is the one passed in. The factory itself is shut down only when shutdownFactory is
     * true.
     */
    public void shutdown(boolean shutdownFactory, JMSProducerInner producer, ExecutorService defaultAsyncSenderExecutor) {
        switch (this.serviceState) {
            case RUNNING:
                // Local unregistration comes first, and TCP producers are then also removed from
                // every broker. UDP producers skip that step, since producerRegisterToBroker
                // returns true for UDP without registering.
                mQClientFactory.unregisterProducer(producer.getProducerId());
                if (producer.getProtocolType() == ProtocolType.TCP) {
                    this.unRegisterProducerAllBroker(producer.getProducerId());
                }
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory) {
                    mQClientFactory.shutdown();
                }
                log.info("the producer [{}] shutdown OK", producer.getProducerId());
                // Set last, so an exception from any step above leaves the state RUNNING, and
                // another shutdown call repeats the steps.
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the single topic or queue shared by every message, or null for a null or empty
     * collection. Example: topics [a, a, a] give a, while [a, b] logs both and throws. A null
     * topic counts as one more distinct value, so [null, a] also throws.
     */
    private String getBatchMessageTopic(Collection<Message> messages) throws JMSClientException {
        String topic = null;
        if (messages != null && !messages.isEmpty()) {
            Set<String> topicSet = new HashSet<>();
            for (Message message : messages) {
                topicSet.add(message.getTopicOrQueue());
            }
            if (topicSet.size() > 1) {
                log.error("批量消息中的主题或者队列 [{}] 必须保持一样!",String.join(",",topicSet));
                throw new JMSClientException("批量消息中的主题或者队列必须保持一样!", null);
            }
            return topicSet.iterator().next();
        }
        return topic;
    }

    /**
     * Sends a batch. It checks the state, requires one common topic, looks up routing and builds
     * the BatchMessage once, then tries brokers in a loop. Only SYNC retries, and every attempt
     * reuses the same BatchMessage and batch id. Each attempt's elapsed time goes into the fault
     * strategy, with isolation on remoting, client and broker errors.
     */
    protected SendBatchResult sendBatchDefaultImpl(Collection<Message> messages, CommunicationMode communicationMode,
                                                   SendBatchCallback sendCallback, long timeout, JMSProducerInner producerInner)
            throws JMSClientException, JMSBrokerException, InterruptedException {
        this.makeSureStateOK();
        String topicOrQueue = getBatchMessageTopic(messages);
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, topicOrQueue);
        // Built before the route check, so message ids are assigned even when the route lookup
        // then fails.
        BatchMessage msg = getBatchMessage(messages, mQClientFactory.getClientId(), producerInner);
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendBatchResult sendResult = null;
            TopicBrokerInfo mq = null;
            // SYNC gets retryTimesWhenSendFailed + 1 attempts; ASYNC and ONEWAY get exactly one.
            // Example: a retry setting of 2 gives 3 attempts.
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            for (int times = 0; times < timesTotal; times++) {
                // These timestamps are taken again at the top of every attempt, so the timeout
                // check below covers only this attempt's broker selection, not time spent in
                // earlier attempts.
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;
                // Broker id of the previous attempt, handed to the selector on retries; it is null
                // on the first attempt.
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                        topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                // Having no selectable broker ends the send at once, outside the try, so there is
                // no retry even in SYNC mode.
                if (mqSelected == null) {
                    throw new JMSClientException("broker节点信息为空!", null);
                }
                mq = mqSelected;
                try {
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendBatchPublicMessage call timeout");
                    }
                    // Receives the remaining budget: with a timeout of 3000 and 10 ms spent on
                    // selection, the kernel call gets 2990.
                    sendResult = this.sendBatchKernelImpl(msg, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    endTimestamp = System.currentTimeMillis();
                    // A call that returns normally records its latency without isolation, even for
                    // a SYNC result whose status is not SEND_OK.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                            return sendResult;
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            // A SYNC result that is null or has another status moves on to the
                            // next attempt. If no attempt reaches SEND_OK, the loop ends and the
                            // last result is returned below.
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                            continue;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    // Remoting and client errors in the batch path are logged, and the loop
                    // moves on to the next attempt. Once the retries are exhausted, the last
                    // error is thrown to the caller.
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    // The remoting exception is wrapped in JMSClientException, which is the type
                    // that callers of the batch path see.
                    throw new JMSClientException(e.getMessage(), e);
                } catch (JMSClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (JMSBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // A not-registered reply drops the broker registration through
                    // removeAndUnRegisterBroker on every attempt, including the last, before the
                    // retry decision is made.
                    if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                    }
                    // In the batch path, a broker error other than "not registered" ends the send
                    // at once, without further retries, and so does "not registered" on the last
                    // attempt.
                    throw e;
                } catch (InterruptedException e) {
                    // An interrupt is recorded without isolation and rethrown at once, ending the
                    // batch send with no further attempts.
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                }
            }
            // Reached only in SYNC mode after all attempts ended without SEND_OK. The value is the
            // last attempt's result, which may be null.
            return sendResult;
        } else {
            log.error("send batch message No route info of this topic/queue: [" + topicOrQueue + "]");
            throw new JMSClientException("No route info of this topic/queue: [" + topicOrQueue + "]", null);
        }
    }

    /**
     * Wraps the collection in a BatchMessage with a snowflake batch id and the client and producer
     * ids. Each message in the collection also gets its own new id through setMessageInfo.
     */
    private BatchMessage getBatchMessage(Collection<Message> messages, String clientId, JMSProducerInner producerInner) {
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
     * Performs one batch attempt against the chosen broker. It resolves the broker address,
     * refreshing routing once if the address is unknown, makes sure the producer is registered,
     * checks the budget and calls sendBatchMessage.
     */
    private SendBatchResult sendBatchKernelImpl(BatchMessage message, TopicBrokerInfo mq, CommunicationMode communicationMode,
                                                SendBatchCallback sendCallback, TopicPublishInfo topicPublishInfo, long timeout,
                                                JMSProducerInner producerInner) throws RemotingException, JMSBrokerException, InterruptedException, JMSClientException {
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            // The refresh uses the topic name in TOPIC mode and the queue name in any other mode.
            String topicOrQueue = producerInner.getModeType() == ModeType.TOPIC ? mq.getTopicName() : mq.getQueueName();
            tryToFindTopicPublishInfo(producerInner, topicOrQueue);
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            // A failed registration aborts only SYNC sends; ASYNC and ONEWAY go on to the broker
            // regardless.
            if ((!this.producerRegisterToBroker(mq, producerInner) && communicationMode == CommunicationMode.SYNC)) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            try {
                SendBatchResult sendResult = null;
                switch (communicationMode) {
                    case ASYNC:
                        // Time used so far in this method, by the address lookup and the
                        // registration, is deducted before the request.
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        // The async call receives the callback and a count of
                        // retryTimesWhenSendFailed + 1, while the outer loop made only one attempt
                        // for ASYNC.
                        sendResult = mQClientFactory.getJmsClientBrokerApi().sendBatchMessage(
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
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        // SYNC and ONEWAY share this call, passing no callback and a count of 0.
                        sendResult = mQClientFactory.getJmsClientBrokerApi().sendBatchMessage(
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
                        assert false;
                        break;
                }
                // The broker id is stamped on the result so callers can tell which broker served
                // this attempt.
                if (sendResult != null) {
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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
            // Raised as JMSClientException, which the caller's loop catches and retries like any
            // other client error.
            throw new JMSClientException("The broker not exist", null);
        }
    }

    /**
     * Gives the message a fresh id from MessageIdUtils and leaves a null message alone. The
     * single-message and file paths call it once, before any retry, so every attempt of one send
     * carries the same id.
     */
    protected void setMessageInfo(Message msg, JMSProducerInner producerInner) {
        if (msg != null) {
            msg.setMsgId(MessageIdUtils.createMessageId());
        }
    }

    /**
     * Sends one message: it validates the message, assigns its id, resolves routing and loops over
     * attempts like the batch path. Unlike the batch path, it rethrows remoting errors unchanged,
     * retries an interrupt while attempts remain, and drops the broker on a not-registered reply
     * only when another attempt follows.
     */
    protected SendResult sendDefaultImpl(Message msg, CommunicationMode communicationMode, SendCallback sendCallback,
                                         long timeout, JMSProducerInner producerInner) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        this.makeSureStateOK();
        Validators.checkMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendResult sendResult = null;
            TopicBrokerInfo mq = null;
            // Same attempt rule as the batch path: SYNC gets retryTimesWhenSendFailed + 1, the
            // other modes one. Example: a setting of 0 gives a single attempt in every mode.
            int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
            for (int times = 0; times < timesTotal; times++) {
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(
                        topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                if (mqSelected == null) {
                    throw new JMSClientException("broker节点信息为空!", null);
                }
                mq = mqSelected;
                try {
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    // costTime covers only this attempt's broker selection, because
                    // beginTimestampFirst is reset at the top of the loop.
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendDefaultImpl call timeout");
                    }
                    sendResult = this.sendKernelImpl(msg, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                            return sendResult;
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            // Only SEND_OK ends a SYNC send early. Any other status, or a null
                            // result, moves on, and after the last attempt that result is returned
                            // below.
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                            continue;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // The single-message path rethrows once the last attempt fails, so callers
                    // receive the final exception.
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (JMSClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if (times + 1 < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (JMSBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // On the last attempt the broker entry is kept, and the not-registered error
                    // goes straight to the caller.
                    if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode() && times + 1 < timesTotal) {
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        continue;
                    }
                    throw e;
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    // An interrupt is recorded without isolation and, unlike in the batch path,
                    // retried while attempts remain.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if(times + 1 < timesTotal){
                        continue;
                    }
                    throw e;
                }
            }
            // Reached only in SYNC mode when no attempt returned SEND_OK.
            return sendResult;
        } else {
            log.error("send message No route info of this topic/queue: " + msg.getTopicOrQueue());
            throw new JMSClientException("No route info of this topic/queue: " + msg.getTopicOrQueue(), null);
        }
    }


    /**
     * One attempt for a single message. It resolves the broker address, refreshing routing once if
     * the address is unknown, requires registration for SYNC, deducts the elapsed time and calls
     * the broker API.
     */
    private SendResult sendKernelImpl(Message msg, TopicBrokerInfo mq, CommunicationMode communicationMode,
                                      SendCallback sendCallback, TopicPublishInfo topicPublishInfo, long timeout,
                                      JMSProducerInner producerInner) throws RemotingException, JMSBrokerException, InterruptedException, JMSClientException {
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            if ((!this.producerRegisterToBroker(mq, producerInner) && communicationMode == CommunicationMode.SYNC)) {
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
                        // The async overload takes the callback, the client instance, a count of
                        // retryTimesWhenSendFailed + 1, the broker id and the publish info.
                        sendResult = mQClientFactory.getJmsClientBrokerApi().sendMessage(
                                brokerAddr,
                                mq,
                                msg,
                                timeout - costTimeAsync,
                                communicationMode,
                                sendCallback,
                                mQClientFactory,
                                producerInner.getRetryTimesWhenSendFailed() + 1, String.valueOf(mq.getBrokerId()), topicPublishInfo,producerInner);
                        break;
                    case ONEWAY:
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }
                        // SYNC and ONEWAY use the shorter overload, which has no callback or retry
                        // count; the communication mode is passed through.
                        sendResult = mQClientFactory.getJmsClientBrokerApi().sendMessage(
                                brokerAddr,
                                mq,
                                msg,
                                timeout - costTimeSync,
                                mQClientFactory,
                                communicationMode,
                                producerInner);
                        break;
                    default:
                        assert false;
                        break;
                }
                if (sendResult != null) {
                    // Stamps the serving broker's id on the result.
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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
            throw new JMSClientException("The broker not exist", null);
        }
    }


    /**
     * Builds the SplitFileMessage for one part, from startPosition to endPosition, of the file. It
     * copies the topic, properties, attributes and message id, and starts the upload position at
     * startPosition. Whether a body is attached depends on the length of the whole file, not of
     * the part.
     */
    private SplitFileMessage getSplitFileMessage(FileMessage msg, long startPosition, long endPosition,
                                                 long realFileSize, long originalSize, int index, String fileHash,
                                                 String splitFileHash, JMSProducerInner producerInner) {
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
        // When the whole file is at most 4194304 bytes, a body is read through
        // FileUtils.getFileData using startPosition and the file length, uploadSize becomes the
        // file length and the part is marked as not big, so the opening request carries the
        // content. A larger file gets no body and no bigFile value here.
        if (msg.getFile().length() <= 4194304L) {
            message.setBody(FileUtils.getFileData(msg.getFile(), startPosition, msg.getFile().length()));
            message.setUploadSize(msg.getFile().length());
            message.setBigFile(false);
        }
        // Sent as the ordinal of the producer's breakpoint-transfer setting.
        message.setBreakPointTrans(producerInner.getBreakPointTrans().ordinal());
        message.setPosition(startPosition);
        message.setProducerID(producerInner.getProducerId());
        message.setDomain(producerInner.getDomain());
        message.setProperties(msg.getProperties());
        message.setAttr(msg.getAttr());
        message.setMsgId(msg.getMsgId());
        message.setProperties(msg.getProperties());
        return message;
    }

    /**
     * Returns the configured executor or, when none is set, the default pool.
     */
    public ExecutorService getAsyncSenderExecutor() {
        return null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor;
    }


    /**
     * Passing null switches back to the default pool.
     */
    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.asyncSenderExecutor = asyncSenderExecutor;
    }


    /**
     * Queues a batch send on the async executor and returns at once. The task measures how long it
     * waited in the queue and hands only the remaining budget to sendBatchDefaultImpl. Example: a
     * timeout of 3000 and a 1200 ms wait leave 1800. Send failures reach sendCallback.onException
     * rather than the caller.
     */
    public void sendBatchAsync(final Collection<Message> messages, final SendBatchCallback sendCallback, final long timeout,
                               JMSProducerInner producerInner) throws JMSClientException, RemotingException, InterruptedException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    // A wait equal to or longer than the timeout skips the send entirely and
                    // reports a timeout to the callback.
                    if (timeout > costTime) {
                        try {
                            JMSProducerAbstract.this.sendBatchDefaultImpl(messages, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner);
                        } catch (Exception e) {
                            sendCallback.onException(e);
                        }
                    } else {
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendBatch call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Only a rejection from the executor reaches the caller, wrapped in
            // JMSClientException. With the default pool's CallerRunsPolicy, a full queue instead
            // runs the task on the calling thread.
            throw new JMSClientException("executor rejected ", e);
        }
    }

    /**
     * Single-message counterpart of sendBatchAsync, with the same queue-wait deduction and the
     * same callback-only error reporting.
     */
    public void sendAsync(final Message msg, final SendCallback sendCallback, final long timeout, JMSProducerInner producerInner) throws JMSClientException, RemotingException, InterruptedException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            JMSProducerAbstract.this.sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner);
                        } catch (Exception e) {
                            sendCallback.onException(e);
                        }
                    } else {
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC send call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new JMSClientException("executor rejected ", e);
        }
    }

    /**
     * Queues a one-request file upload. sendFileDefaultImpl, running in ASYNC mode, calls
     * onSuccess itself, and its exceptions reach onException here.
     */
    public void sendFileAsync(final FileMessage message, final SendFileCallback callback, long timeout, final JMSProducerInner producerInner) throws JMSClientException {
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            JMSProducerAbstract.this.sendFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, timeout - costTime);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendFile call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new JMSClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }


    /**
     * Queues a multi-part upload, with the parts running on ForkJoinPool.commonPool(). The queue
     * wait is checked against the timeout, but sendMultiFileDefaultImpl receives the original
     * timeout rather than the remainder.
     */
    public void sendMultiFileAsync(final FileMessage message, final SendFileCallback callback, long timeout, final JMSProducerInner producerInner) throws Exception {
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            JMSProducerAbstract.this.sendMultiFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner,
                                    ForkJoinPool.commonPool(), timeout);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendMultiFile call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new JMSClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }

    /**
     * Uploads a file as a single part covering the whole file. It picks a broker, hashes the file,
     * builds the part message and passes it to sendFileKernelImpl with no task, so nothing can
     * cancel the upload. There is no retry loop at this level.
     */
    protected SendFileResult sendFileDefaultImpl(FileMessage msg, final CommunicationMode communicationMode, SendFileCallback sendCallback,
                                                 final JMSProducerInner producerInner, long timeout) throws JMSClientException, RemotingException, JMSBrokerException,
            InterruptedException, IOException {
        this.makeSureStateOK();
        Validators.checkFileMessage(msg, producerInner);
        this.setMessageInfo(msg, producerInner);
        SendFileResult sendResult = null;
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            try {
                TopicBrokerInfo mq = null;
                // mq is always null at this point, so no broker is excluded. For a SYNC send,
                // selecting no broker returns null instead of throwing.
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo,
                        mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                if (mqSelected == null) {
                    if (communicationMode == CommunicationMode.ASYNC) {
                        throw new JMSClientException("broker节点信息为空!", null);
                    }
                    return sendResult;
                }
                mq = mqSelected;
                // The MD5 of the whole file serves as both the file hash and the part hash,
                // because the only part is the whole file (index 0, from 0 to the length).
                String hash = FileUtils.getFileMD5(msg.getFile());
                SplitFileMessage message = this.getSplitFileMessage(msg, 0, msg.getFile().length(), msg.getFile().length(),
                        msg.getFile().length(), 0, hash, hash, producerInner);
                log.info("producer开始向broker 【{}】上传文件,文件名称【{}】,文件路径【{}】,文件大小【{}】,文件hash【{}】 ",
                        IpUtils.getAddr(mq), message.getFileName(), message.getFilePath(), message.getRealFileSize(), message.getFileHash());
                // The full timeout is passed on, so the time spent on hashing is not deducted at
                // this level.
                sendResult = sendFileKernelImpl(message, mq, communicationMode, null, producerInner, timeout);
                if (sendResult != null) {
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
                }
                // ONEWAY has no case here; it leaves the switch and returns the result after the
                // try block.
                switch (communicationMode) {
                    case ASYNC:
                        if (sendCallback != null) {
                            // onSuccess receives the result even when it is null, as when the
                            // broker sent no response.
                            sendCallback.onSuccess(sendResult);
                        }
                        return sendResult;
                    case SYNC:
                        return sendResult;
                }
            } catch (Exception e) {
                // Rethrown unchanged; on the ASYNC path sendFileAsync hands it to onException.
                throw e;
            }
        } else {
            log.error("send file No route info of this topic/queue: " + msg.getTopicOrQueue());
            throw new JMSClientException("No route info of this topic/queue: " + msg.getTopicOrQueue(), null);
        }
        return sendResult;
    }

    /**
     * Opens the upload of one part with a CB_REQ_SEND_FILE request, whose reply says how far the
     * broker already has the file. A small file finishes with that request, and a big file resumes
     * from the returned offset through breakContinueFile. The result is null when no reply
     * arrives, when the part was cancelled, and in ONEWAY mode.
     */
    private SendFileResult sendFileKernelImpl(SplitFileMessage msg, TopicBrokerInfo mq, CommunicationMode communicationMode, UploadFileTask task,
                                              JMSProducerInner producerInner, long timeout) throws RemotingException, JMSBrokerException,
            InterruptedException, JMSClientException, IOException {
        // Attempt count for each chunk request in sendSyncFile: SYNC gets
        // retryTimesWhenSendFileFailed + 1, the other modes one. The opening request itself is
        // sent once.
        int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFileFailed() + 1 : 1;
        int times = 0;
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            //判断一下是否注册
            if (!this.producerRegisterToBroker(mq, producerInner)) {
                // Unlike in the message paths, a failed registration aborts a file upload in every
                // mode.
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            SendFileResult sendResult = null;
            // ASYNC and SYNC send the opening request. A null reply, or the end of the resume
            // path, falls through into the ONEWAY case, which returns sendResult. ONEWAY sends
            // nothing and returns null.
            switch (communicationMode) {
                case ASYNC:
                case SYNC:
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendFile call timeout");
                    }
                    FileChannel fileChannel = null;
                    // The opening request carries the part message as built, including the body
                    // when the file is small.
                    RemotingCommand response = mQClientFactory.getJmsClientBrokerApi().sendFileMessage(brokerAddr, msg, timeout - costTime, mQClientFactory, CB_REQUEST.CB_REQ_SEND_FILE);
                    if (response != null) {
                        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
                            ClientMessageData.CBSendFileResponse sendFileResponse = (ClientMessageData.CBSendFileResponse) response.getMessage();
                            log.info("broker 返回已经上传的文件偏移量offset:" + sendFileResponse.getFileOffset());
                            beginTimestampPrev = System.currentTimeMillis();
                            costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            if (sendFileResponse != null) {
                                // A part without the big-file flag went whole in the opening
                                // request, so a success reply completes it.
                                if (!msg.isBigFile()) {
                                    log.info("文件小于4M,已经传输完成.");
                                    return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                } else {
                                    fileChannel = FileChannel.open(msg.getFile().toPath(), StandardOpenOption.READ);
                                    try {
                                        switch (sendFileResponse.getType()) {
                                            // Type 0 adds the broker's offset to the current
                                            // position. Example: with position 0 and end 10000000,
                                            // an offset of 4000000 gives position 4000000 and a
                                            // resume, while an offset of 10000000 returns SEND_OK
                                            // at once.
                                            case 0:
                                                //文件是否已经上传完毕
                                                if (msg.getPosition() + sendFileResponse.getFileOffset() >= msg.getEndPosition()) {
                                                    return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                                }
                                                msg.setPosition(msg.getPosition() + sendFileResponse.getFileOffset());
                                                // The FileChannel opened above is handed to
                                                // breakContinueFile and is closed when this
                                                // method leaves the switch.
                                                sendResult = breakContinueFile(sendFileResponse.getFileID(), sendFileResponse.getMsgID(),
                                                        timesTotal, times, brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                                break;
                                            // Type 1 reports a complete file as FILE_EXIST, and
                                            // otherwise recomputes the position from startPosition
                                            // plus the offset. On this opening request the
                                            // position still equals startPosition, so both types
                                            // land on the same place.
                                            case 1:
                                                if (msg.getPosition() + sendFileResponse.getFileOffset() >= msg.getEndPosition()) {
                                                    return new SendFileResult(SendStatus.FILE_EXIST);
                                                }
                                                msg.setPosition(msg.getStartPosition() + sendFileResponse.getFileOffset());
                                                sendResult = breakContinueFile(sendFileResponse.getFileID(), sendFileResponse.getMsgID(),
                                                        timesTotal, times, brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                                break;
                                            default:
                                                // Any other type fails the upload with a broker
                                                // exception of code -1.
                                                log.error("文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                                throw new JMSBrokerException(-1, "文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                        }
                                    } finally {
                                        fileChannel.close();
                                    }
                                }
                            }
                        } else {
                            // A non-success status carries the broker's code and remark to the
                            // caller.
                            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
                        }
                    }
                case ONEWAY:
                default:
                    return sendResult;
            }
        } else {
            throw new JMSClientException("broker info is null ", null);
        }
    }

    /**
     * Sends the rest of a big part chunk by chunk over the open channel, starting at msg's
     * position. Each chunk is read from the mapped file, stamped with the message and file ids
     * from the opening reply, and sent through sendSyncFile, which also moves the position
     * forward. The loop stops when the part ends, when a chunk still fails after its attempts, or
     * on cancellation, in which case it returns null.
     */
    private SendFileResult breakContinueFile(long fileId, String msgId, int timesTotal, int times, String brokerAddr, FileChannel fileChannel,
                                             SplitFileMessage msg, TopicBrokerInfo mq, UploadFileTask task, JMSProducerInner producerInner,
                                             long timeout) throws RemotingException, JMSBrokerException, InterruptedException, JMSClientException, IOException {
        //判断一下本次上传的文件是不是超过了结束偏移量
        if (msg.getPosition() + MessageUtils.UPLOAD_FILE_SIZE >= msg.getEndPosition()) {
            // Clamps the first chunk to the end of the part. Example: with position 8,
            // UPLOAD_FILE_SIZE 4 and end 10, uploadSize is 2; with end 20 it stays 4.
            msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
        } else {
            msg.setUploadSize(MessageUtils.UPLOAD_FILE_SIZE);
        }
        // Taken once before the loop, so the timeout covers all chunks together, and each chunk
        // gets whatever budget is left.
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        int sendFileTotal = 1;
        boolean continueSend = true;
        // Cancellation is checked only between chunks, so a chunk already in sendSyncFile finishes
        // its attempts first. A null task is never cancelled.
        while (continueSend && (!(task != null && task.canceld))) {
            Exception exception = null;
            // Only the slice [position, position + uploadSize) is mapped, so uploadSize must
            // already be clamped to the end position. Each asReadOnlyBuffer call creates a fresh
            // view, so the flip on one view does not affect the view read below it.
            MappedByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, msg.getPosition(), msg.getUploadSize()).load();
            map.asReadOnlyBuffer().flip();
            byte[] arr = new byte[map.asReadOnlyBuffer().remaining()];
            map.asReadOnlyBuffer().get(arr);
            msg.setBody(arr);
            msg.setMsgId(msgId);
            msg.setFileId(fileId);
            // clear only resets the buffer's position and limit; the bytes were already copied
            // into arr.
            map.clear();
            //同步传输文件,只要是文件上一部分结束之后才会传输下一部分
            beginTimestampPrev = System.currentTimeMillis();
            long costTime = beginTimestampPrev - beginTimestampFirst;
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }
            log.info("第【{}】次续传文件信息【{}】", sendFileTotal, msg);
            sendFileTotal++;
            // times is passed by value, so every chunk starts with the full timesTotal attempts
            // rather than sharing a single count.
            FileMessageResult result = sendSyncFile(timesTotal, times, brokerAddr, msg, exception, producerInner, mq, timeout - costTime);
            switch (result.getFileStatus()) {
                case SEND_END:
                    return new SendFileResult(SendStatus.SEND_OK, result.getMsgId(), result.getFileId());
                case SEND_FAIL:
                    String info = String.format("Send File [%s] times, still failed: [%s],  Topic: %s, Broker: %s",
                            result.getTimes(),
                            result.getException() != null ? result.getException().getMessage() : "",
                            msg.getTopicOrQueue(), mq.toString());
                    log.error(info, result.getException());
                    // The failure message includes the attempt count and the last exception
                    // reported by sendSyncFile.
                    throw new JMSClientException(info, result.getException());
                case SEND_CONTINUE:
                    // sendSyncFile has already advanced the position and sized the next chunk, so
                    // the next pass maps the following chunk.
                    continueSend = true;
                    break;
                default:
            }
        }
        // Reached only when the loop stops because the task was cancelled.
        return null;
    }


    /**
     * Sends the current chunk as a CB_REQ_FILE_MESSAGE request, with up to timesTotal attempts. It
     * tells breakContinueFile whether the file is done, the next chunk should follow, or the chunk
     * failed. On SEND_CONTINUE it has already moved msg's position past the chunk and sized the
     * next one.
     */
    private FileMessageResult sendSyncFile(int timesTotal, int times, String brokerAddr, SplitFileMessage msg,
                                           Exception exception, JMSProducerInner producerInner, TopicBrokerInfo mq,
                                           long timeout) {
        // Stays SEND_FAIL unless an ack says otherwise. It is also returned as SEND_FAIL when
        // every attempt ends without an ack or an exception, for example when every response is
        // null.
        FileMessageResult result = new FileMessageResult(FileStatus.SEND_FAIL);
        for (; times < timesTotal; times++) {
            try {
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                // Cleared at the start of each attempt, so only the last attempt's exception is
                // reported.
                exception = null;
                beginTimestampPrev = System.currentTimeMillis();
                long costTime = beginTimestampPrev - beginTimestampFirst;
                if (timeout < costTime) {
                    throw new RemotingTooMuchRequestException("sendFile call timeout");
                }
                //判断一下是否注册成功
                if (!this.producerRegisterToBroker(mq, producerInner)) {
                    throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                }
                RemotingCommand fileResponse = mQClientFactory.getJmsClientBrokerApi().sendFileMessage(brokerAddr, msg, timeout - costTime, mQClientFactory, CB_REQUEST.CB_REQ_FILE_MESSAGE);
                // A null response uses up an attempt but records no exception.
                if (fileResponse == null) {
                    continue;
                }
                if (ResponseCode.BN_SUCCESS.ordinal() == fileResponse.getStatusCode()) {
                    ClientMessageData.MessageFileAck messageFileAck = (ClientMessageData.MessageFileAck) fileResponse.getMessage();
                    if (messageFileAck == null) {
                        continue;
                    }
                    // Ack types other than 0 and 1 leave the switch without a result, and the loop
                    // sends the same chunk again.
                    switch (messageFileAck.getType()) {
                        case 0:
                            //如果判断到文件已经上传完毕, 跳出偏移量传输
                            if (messageFileAck.getFileOffset() >= msg.getEndPosition()) {
                                // Type 0 compares the broker's offset with the end of the part;
                                // when the part is done, the msgId held by the message is
                                // reported.
                                result.setFileStatus(FileStatus.SEND_END);
                                result.setMsgId(msg.getMsgId());
                                result.setFileId(messageFileAck.getFileID());
                                return result;
                            }
                            //继续传输，同步发送
                            msg.setPosition(msg.getPosition() + msg.getUploadSize());
                            //读取位置和文件结束位置进行对比,默认读取 4M数据
                            if (msg.getPosition() + msg.getUploadSize() >= msg.getEndPosition()) {
                                // Clamps the next chunk using the size of the chunk just sent.
                                // Example: once the position has advanced to 8, with a previous
                                // size of 4 and end 10, the final chunk is 2.
                                msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
                            } else {
                                msg.setUploadSize(MessageUtils.UPLOAD_FILE_SIZE);
                            }
                            // The caller's loop goes on from the advanced position.
                            result.setFileStatus(FileStatus.SEND_CONTINUE);
                            return result;
                        // Type 1 ends the part using the ids the broker returns.
                        case 1:
                            //文件传输完毕
                            result.setFileStatus(FileStatus.SEND_END);
                            result.setMsgId(messageFileAck.getMsgID());
                            result.setFileId(messageFileAck.getFileID());
                            return result;
                    }
                } else {
                    // A non-success status is raised so the catch below can tell not-registered
                    // replies from other broker errors.
                    throw new JMSBrokerException(fileResponse.getStatusCode(), fileResponse.getRemark());
                }
            } catch (RemotingException e) {
                log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s",
                        times + 1, brokerAddr), e);
                // Remoting errors are kept, and the next attempt follows.
                exception = e;
            } catch (InterruptedException e) {
                log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s",
                        times + 1, brokerAddr), e);
                // Interrupts are treated like remoting errors: they are kept, and the next attempt
                // follows.
                exception = e;
            } catch (JMSBrokerException e) {
                log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s",
                        times + 1, brokerAddr), e);
                // When the broker reports the producer unregistered, the broker entry is dropped
                // and the loop retries. The next attempt re-registers through
                // producerRegisterToBroker at the top of this loop.
                if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                    mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                    continue;
                }
                // Any other broker error stops the attempts at once.
                exception = e;
                break;
            }
        }
        // times + 1 is the attempt count when the loop broke early: a broker error on the first
        // attempt gives 1.
        if (exception != null) {
            result.setException(exception);
            result.setTimes(times + 1);
            result.setFileStatus(FileStatus.SEND_FAIL);
        }
        return result;
    }


    /**
     * Callable that uploads one part of a multi-part file. It passes itself to sendFileKernelImpl
     * so that breakContinueFile can observe its cancel flag.
     */
    static class UploadFileTask implements Callable<SendFileResult> {
        private SplitFileMessage fileMessage;
        private TopicBrokerInfo mq;
        private CommunicationMode communicationMode;
        private JMSProducerAbstract defaultMQProducer;
        private JMSProducerInner producerInner;
        private long timeout;
        //表示线程是否取消
        private volatile boolean canceld = false;

        public UploadFileTask(SplitFileMessage fileMessage, TopicBrokerInfo mq, CommunicationMode communicationMode, JMSProducerAbstract defaultMQProducer, JMSProducerInner producerInner, long timeout) {
            super();
            this.fileMessage = fileMessage;
            this.mq = mq;
            this.communicationMode = communicationMode;
            this.defaultMQProducer = defaultMQProducer;
            this.producerInner = producerInner;
            this.timeout = timeout;
        }

        @Override
        public SendFileResult call() throws Exception {
            // Runs the part upload on the calling thread, which in sendMultiFileDefaultImpl is a
            // thread of the executor given there.
            return defaultMQProducer.sendFileKernelImpl(fileMessage, mq, communicationMode, this, producerInner, timeout);
        }

        /**
         * Sets the cancel flag once. The lock is the class object, shared by every task, and the
         * inner check means only one of two racing callers prints. Any later call has no effect.
         */
        public void cancel() {
            if (!canceld) {
                synchronized (UploadFileTask.class) {
                    if (!canceld) {
                        System.out.println(Thread.currentThread().getName() + " canceld  start....");
                        canceld = true;
                    }
                }
            }
        }
    }

    /**
     * Uploads a file in parts to one broker in parallel. It splits the file, hashes the whole file
     * and each part, creates one UploadFileTask per part, runs the tasks on the given executor and
     * waits for all of them. The combined result goes to sendCallback.onSuccess in both SYNC and
     * ASYNC mode, even when it reports failure. ONEWAY uploads nothing and returns null.
     */
    protected SendFileResult sendMultiFileDefaultImpl(FileMessage msg, final CommunicationMode communicationMode,
                                                      SendFileCallback sendCallback, final JMSProducerInner producerInner, ExecutorService executor, long timeout)
            throws Exception {
        // Taken at the start, so the budget deducted before the parts begin includes the state
        // check, routing, splitting and hashing the whole file.
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        this.makeSureStateOK();
        Validators.checkFileMessage(msg, producerInner);
        this.setMessageInfo(msg, producerInner);
        TopicPublishInfo topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue());
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            TopicBrokerInfo mq = null;
            SendFileResult sendResult = null;
            String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
            TopicBrokerInfo mqSelected = this.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
            // With no broker, the method returns null without an error.
            if (mqSelected != null) {
                mq = mqSelected;
                try {
                    // The part count comes from FileUtils for the split size 209715200 and is
                    // narrowed to int for getMultiSplitFileData.
                    long count = FileUtils.getSplitFileNum(msg.getFile(), 209715200L);
                    List<SplitFileData> splitFileList = FileUtils.getMultiSplitFileData(msg.getFile(), (int) count);
                    switch (communicationMode) {
                        case ASYNC:
                        case SYNC:
                            List<UploadFileTask> taskList = new ArrayList<UploadFileTask>();
                            String hash = FileUtils.getFileMD5(msg.getFile());
                            beginTimestampPrev = System.currentTimeMillis();
                            long costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            for (SplitFileData splitFile : splitFileList) {
                                // Each part's real size and original size are both its length (end
                                // minus start), and its hash covers only its own range.
                                SplitFileMessage message = this.getSplitFileMessage(msg, splitFile.getStartPosition(),
                                        splitFile.getEndPosition(), splitFile.getEndPosition() - splitFile.getStartPosition(),
                                        splitFile.getEndPosition() - splitFile.getStartPosition(), splitFile.getIndex(),
                                        hash, FileUtils.getFileMD5(msg.getFile(), splitFile.getStartPosition(), splitFile.getEndPosition()),
                                        producerInner);
                                // Every part gets the same remaining budget, computed once before
                                // this loop. All tasks are created before any starts, so the list
                                // that the failure callback walks is complete.
                                UploadFileTask task = new UploadFileTask(message, mq, communicationMode, this, producerInner, timeout - costTime);
                                taskList.add(task);
                            }
                            List<CompletableFuture<SendFileResult>> futureList = new ArrayList<CompletableFuture<SendFileResult>>();
                            for (UploadFileTask task : taskList) {
                                // Each part runs on the given executor. The outer task from
                                // sendMultiFileAsync occupies a thread of the producer's async
                                // executor while it waits below, so it passes a different one.
                                CompletableFuture<SendFileResult> future = CompletableFuture.supplyAsync(new Supplier<SendFileResult>() {
                                    @Override
                                    public SendFileResult get() {
                                        SendFileResult result = null;
                                        try {
                                            // Exceptions are caught here, so the future completes
                                            // normally with null, and get below does not throw for
                                            // them.
                                            result = task.call();
                                        } catch (Exception e) {
                                            log.warn("CompletableFuture supplyAsync 发送文件异常 ", e);
                                            // After an exception the result is still null, so
                                            // callback cancels the other parts here and again in
                                            // the check below; cancel ignores the second call.
                                            callback(result, task, taskList);
                                        }
                                        // A part stopped by cancellation also returns null, so it
                                        // too requests cancellation of the others.
                                        if ((result == null) || (result.getSendStatus() == SendStatus.SEND_FAILED)) {
                                            log.warn("CompletableFuture supplyAsync 发送文件失败 ");
                                            callback(result, task, taskList);
                                        }
                                        return result;
                                    }
                                }, executor);
                                futureList.add(future);
                            }
                            List<SendFileResult> resultList = new ArrayList<SendFileResult>();
                            for (CompletableFuture<SendFileResult> future : futureList) {
                                // Waits for the parts in list order, and moves on only after every
                                // part has finished or stopped.
                                SendFileResult sendFileResult = future.get();
                                resultList.add(sendFileResult);
                            }
                            sendResult = getSendFileResult(resultList);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception thrown in the try is recorded against the broker with a
                    // latency of 3000 and no isolation, then rethrown.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), 3000, false);
                    log.warn(String.format("sendMultiFileDefaultImpl exception, topic: %s, Broker: %s",
                            msg.getTopicOrQueue(), mq), e);
                    throw e;
                }
            }
            return sendResult;
        } else {
            throw new JMSClientException("No route info of this topic: " + msg.getTopicOrQueue(), null);
        }

    }

    /**
     * Combines the part results. It gives SEND_FAILED when the list is empty or any entry is null
     * or SEND_FAILED, and otherwise returns the first part's result. Example: [SEND_OK,
     * FILE_EXIST] returns the SEND_OK entry, while [SEND_OK, null] gives SEND_FAILED.
     */
    public SendFileResult getSendFileResult(List<SendFileResult> resultList) {
        SendFileResult sendFileResult = new SendFileResult(SendStatus.SEND_FAILED);
        if ((resultList == null) || (resultList.isEmpty())) {
            return sendFileResult;
        }
        int total = 0;
        for (SendFileResult result : resultList) {
            if ((result == null) || (result.getSendStatus() == SendStatus.SEND_FAILED)) {
                // Counting stops at the first failure, so total then falls short of the list size.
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
     * Cancels every other task, compared by reference, when the given result is null or
     * SEND_FAILED. A successful result does nothing, and the failing task itself is not cancelled.
     */
    public static void callback(SendFileResult result, UploadFileTask task, List<UploadFileTask> taskList) {
        if ((result == null) || (result.getSendStatus() == SendStatus.SEND_FAILED)) {
            for (UploadFileTask task1 : taskList) {
                if (task1 != task) {
                    task1.cancel();
                }
            }
        }
    }

    /**
     * Makes sure the producer is registered on the broker. UDP producers count as registered, and
     * an existing registration is reused. Otherwise the producer registers under the broker's
     * topic name in TOPIC mode or its queue name in QUEUE mode. Any other mode, or a failed
     * registration, returns false. The method is synchronized on this object, so parallel part
     * uploads check and register one at a time.
     */
    public synchronized boolean producerRegisterToBroker(TopicBrokerInfo brokerInfo, JMSProducerInner producerInner) {
        if (ProtocolType.UDP == producerInner.getProtocolType()) {
            return true;
        }
        if (mQClientFactory.checkProducerIsRegister(brokerInfo, producerInner.getProducerId())) {
            return true;
        }
        if (producerInner.getModeType() == ModeType.TOPIC &&
                mQClientFactory.registerProducerRemoteWithLock(brokerInfo, producerInner.getProducerId(), producerInner.getDomain(),
                        producerInner.getModeType(), brokerInfo.getTopicName())) {
            return true;
        }
        if (producerInner.getModeType() == ModeType.QUEUE &&
                mQClientFactory.registerProducerRemoteWithLock(brokerInfo, producerInner.getProducerId(), producerInner.getDomain(),
                        producerInner.getModeType(), brokerInfo.getQueueName())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the mapping from the producer's settings and the given topic or queue, then asks the
     * client instance for its publish info.
     */
    protected TopicPublishInfo tryToFindTopicPublishInfo(JMSProducerInner producerInner, String topicOrQueue) {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producerInner.getDomain(), producerInner.getModeType(), topicOrQueue
                , producerInner.getPutGet(), producerInner.getProducerId(), producerInner.getProducerGroupName());
        return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
    }

    /**
     * A route with exactly one broker returns that broker directly, whatever useProxy and
     * lastBrokerName are, so retries go back to it. Otherwise useProxy 0 or 1 delegates to the
     * fault strategy, which receives lastBrokerName. Any other useProxy value returns null, which
     * the send paths treat as having no broker.
     */
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(
            TopicPublishInfo topInfo, int useProxy, String lastBrokerName) {
        TopicBrokerInfo brokerInfo = null;
        //只有主题时,可能主题节点什么都没有,所以这里面需要先判断一下主题节点信息
        if (topInfo != null && CollectionUtils.isNotEmpty(topInfo.getTopicBrokerInfos())) {
            if (topInfo.getTopicBrokerInfos().size() == 1) {
                return topInfo.getTopicBrokerInfos().get(0);
            }
        }
        switch (useProxy) {
            case 0:
            case 1:
                brokerInfo = this.mqFaultStrategy.selectOneMessageQueue(topInfo, lastBrokerName);
                break;
            default:
                break;
        }
        return brokerInfo;
    }

    /**
     * Callers pass the broker id as the name. They set isolation for most failed attempts, while
     * interrupts and multi-part failures pass false.
     */
    public void updateFaultItem(final String brokerName, final long currentLatency, boolean isolation) {
        this.mqFaultStrategy.updateFaultItem(brokerName, currentLatency, isolation);
    }

    /**
     * Every send path reaches this check first, so a send before start or after shutdown fails
     * with the current state in the message.
     */
    private void makeSureStateOK() throws JMSClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new JMSClientException("The producer service state not OK, "
                    + this.serviceState, null);
        }
    }

    /**
     * Removes the producer from every broker; shutdown calls this for TCP producers.
     */
    private void unRegisterProducerAllBroker(String producerId) {
        mQClientFactory.unRegisterProducerAllBroker(producerId);
    }

    /**
     * The validators run in this order: producer id, then group, then client id.
     */
    protected void checkConfig(String producerGroup, String clientId, String producerId) throws JMSClientException {
        Validators.checkProducerId(producerId);
        Validators.checkGroup(producerGroup);
        Validators.checkClientId(clientId);
    }

    /**
     * Null until start has run.
     */
    public JMSClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public JMSFaultStrategy getMqFaultStrategy() {
        return mqFaultStrategy;
    }

}
