/*
 * Implements the shared core of a pull consumer: it holds one topic-or-queue subscription, starts
 * and stops against a client instance, and pulls plain messages or files from the brokers that
 * serve the subscription. Each pull path first checks that the state is RUNNING and then resolves
 * the broker set through the client instance. With one broker it calls that broker directly. With
 * several, it fills a bounded buffer from the brokers and hands back one buffered result per call.
 * Message pulls end in publicPullSync or publicPullAsync, which register with the broker, call
 * PullAPIWrapper, post-process found messages and may auto-ack; file pulls end in downloadFile,
 * which writes chunks to disk and may ack. start must succeed first, because the pulls rely on the
 * client instance and the wrapper that start creates.
 */
package com.daldario.client.consumer;

import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.FilterAPI;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.ServiceState;
import com.daldario.client.common.SystemConfig;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.ConsumerRelationInfo;
import com.daldario.client.consumer.common.DownloadResponse;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.consumer.service.PullAPIWrapper;
import com.daldario.client.consumer.topic.JMSTopicPullConsumerImpl;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.FileUtils;
import com.daldario.client.utils.MessageFilterUtil;
import com.daldario.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Base for concrete pull consumers. It keeps per-object state that every call on the same instance
 * shares: the subscription, the client instance and wrapper created in start, two result buffers,
 * and a lazily built pool used only for priority pulls.
 */
public abstract class JMSPullConsumerAbstract {
    private static Logger log = LoggerFactory.getLogger(JMSTopicPullConsumerImpl.class);
    /**
     * Read without a lock by makeSureStateOK() and written only inside the synchronized start() and
     * shutdown(); volatile makes those writes visible to pulling threads.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Obtained in start through getOrCreateMQClientInstance and null until start reaches that
     * step; pulls reach it only after makeSureStateOK has confirmed RUNNING.
     */
    protected JMSClientInstance mQClientFactory;
    /**
     * Created in start right after the client instance. Every kernel message pull, file pull,
     * chunk download and offset query in this class goes through it.
     */
    protected PullAPIWrapper pullAPIWrapper;
    /**
     * The single current subscription: each subscribe call replaces it rather than adding to it.
     * Most pull paths read this field at call time, while start checks and registers with the
     * subscription that the consumer object returns.
     */
    protected SubscriptionData subscriptionInner;

    /**
     * Capacity of each result buffer below; put blocks once a buffer holds this many results.
     */
    public static final int REQUEST_MESSAGE_SIZE = 10000;

    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();
    /**
     * Buffer of FOUND message results collected from several brokers. It is shared by
     * pullMessageSyncImpl and pullAsyncImpl, and a call polls whatever earlier rounds left before
     * it queries brokers again.
     */
    private final BlockingQueue<PullResult> pullMessageTables = new LinkedBlockingQueue<PullResult>(REQUEST_MESSAGE_SIZE);

    /**
     * Buffer of DOWNLOAD_OK file results from several brokers, shared by the sync and async file
     * pulls in the same way as the message buffer.
     */
    private final BlockingQueue<DownloadResult> pullFileMessageTables = new LinkedBlockingQueue<DownloadResult>(REQUEST_MESSAGE_SIZE);
    /**
     * Null until the first priority pull calls initPullOneExecutorService; shutdown stops it if it
     * was created.
     */
    private ExecutorService pullOneExecutorService;

    /**
     * Validates the name, builds subscription data from the name alone and replaces any earlier
     * subscription, including one set by subscribeBySql.
     */
    public void subscribe(String topicOrQueue) throws JMSClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue);
        this.subscriptionInner = subscriptionData;
    }

    /**
     * Same as subscribe, except the SQL JSON text goes to FilterAPI together with the name; the
     * resulting data is what the pull paths later pass to processFilterPullResult.
     */
    public void subscribeBySql(String topicOrQueue, String subscriptionSqlJson) throws JMSClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(subscriptionSqlJson, topicOrQueue);
        this.subscriptionInner = subscriptionData;
    }

    public SubscriptionData getSubscriptionInner() {
        return this.subscriptionInner;
    }

    /**
     * Only an instance in CREATE_JUST can start. The state becomes START_FAILED before any work,
     * so an exception midway leaves the instance unable to start again. The one exception is a
     * duplicate consumer id, which restores CREATE_JUST. The order matters: the client instance
     * must exist before checkConfig reads its client id, and the wrapper and local registration
     * come before the instance is started and the relation table is filled.
     */
    public synchronized void start(ClientConfig clientConfig, JMSConsumerPullInner consumer) throws JMSClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Thrown before the state changes, so a missing name-server address leaves the
                // instance in CREATE_JUST and start can be called again.
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new JMSClientException("管理节点地址不能为空!", null);
                }
                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                this.serviceState = ServiceState.START_FAILED;
                Validators.checkConsumerPullMode(consumer);
                this.mQClientFactory = JMSClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
                this.checkConfig(consumer.getConsumerGroupName(), this.mQClientFactory.getClientId(), consumer.getSubscriptionInner(), consumer.getConsumerId());
                this.pullAPIWrapper = new PullAPIWrapper(this.mQClientFactory, consumer.getConsumerGroupName());
                // A false result is treated as an id already taken. The state goes back to
                // CREATE_JUST before the throw, so the caller can retry start with another id.
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new JMSClientException("The pull consumer consumerId[" + consumer.getConsumerId() + "] has been created before, specify another name please.", null);
                }
                this.mQClientFactory.start();

                // Records topic, domain, client id and group under the consumer id, taking the
                // topic from this object's subscription field. publicPullSync later looks this
                // entry up by the consumer id that each pull result carries.
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(), new ConsumerRelationInfo(this.getSubscriptionInner().getTopicOrQueue(), consumer.getDomain(), mQClientFactory.getClientId(), consumer.getConsumerGroupName()));
                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new JMSClientException("The PullConsumer service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }
        // Runs after the state switch. Broker registration happens only for TCP; other protocols
        // skip it and the scheduled work task as well.
        if (ProtocolType.TCP == consumer.getProtocolType()) {
            try {
                // By this point the state is already RUNNING. The broker set found here feeds
                // registration, which throws when the set is null or empty.
                Set<TopicBrokerInfo> brokerInfoSet = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
                boolean register = this.registerConsumerAllBroker(brokerInfoSet, consumer);
                if (!register) {
                    log.error("The pull consumer group[" + consumer.getConsumerGroupName() + "] register to broker failed.");
                    throw new JMSClientException("The pull consumer group[" + consumer.getConsumerGroupName() + "] register to broker failed.", null);
                }
            } catch (JMSClientException e) {
                // A failed registration shuts the consumer down, so it is not left running.
                this.shutdown(consumer);
                throw e;
            }
            // Reached only when registration returned true; a consumer using another protocol
            // never starts this task here.
            this.mQClientFactory.startWorkScheduledTask();
        }
    }

    /**
     * Rejects a null subscription, or one with an empty topic or queue name, before any broker
     * lookup.
     */
    private void checkeTopic(SubscriptionData subscriptionInner) throws JMSClientException {
        if (subscriptionInner == null || Validators.isEmpty(subscriptionInner.getTopicOrQueue())) {
            throw new JMSClientException("订阅信息不能为空! ", null);
        }
    }

    /**
     * All pull paths resolve their brokers here, so each call rechecks the running state and the
     * subscription and then asks the client instance for the broker set again.
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(SubscriptionData subTable, String domain, ModeType modeType, int putGet, String pullConsumerId,
                                                            String consumerGroup, SubscribeType subscribeType) throws JMSClientException {
        this.makeSureStateOK();
        checkeTopic(subTable);
        return this.mQClientFactory.getTopicBrokerInfo(subTable, domain, modeType, putGet, pullConsumerId, consumerGroup, subscribeType);
    }

    /**
     * Registers the consumer with each broker that the client instance does not yet record as
     * having it; a broker already registered counts as true. The returned flag is the value from
     * the last broker in iteration order. A null or empty set throws instead of returning false.
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, JMSConsumerPullInner pullConsumer) throws JMSClientException {
        boolean register = false;
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            log.error("No route info of domain [" + pullConsumer.getDomain() + "] and topic/queue [" + pullConsumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new JMSClientException("No route info of domain [" + pullConsumer.getDomain() + "] and topic/queue [" + pullConsumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
        } else {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                if (!this.mQClientFactory.checkConsumerIsRegister(brokerInfo, pullConsumer.getConsumerId())) {
                    register = this.mQClientFactory.registerConsumerRemoteWithLock(pullConsumer.getConsumerGroupName(), brokerInfo, pullConsumer.getConsumerId(), pullConsumer.getModeType(), pullConsumer.getDomain(), JMSClientInstance.getTopicOrQueue(brokerInfo), pullConsumer.getSubscribeType(), pullConsumer.getRuleFlage());
                } else {
                    register = true;
                }
            }
        }
        return register;
    }

    /**
     * Pass-through to the client instance's broker lookup, used only by start; unlike
     * fetchSubscribeMessageQueues it makes no state or subscription check.
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(SubscriptionData subscriptionInner, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType) {
        return mQClientFactory.getTopicBrokerInfo(subscriptionInner, domain, modeType, putGet, consumerId, groupName, subscribeType);
    }

    /**
     * Validates consumer id, group and client id through Validators, then requires a non-null
     * subscription with a non-empty topic or queue. The subscription checked is the consumer's,
     * not this object's field.
     */
    private void checkConfig(String consumerGroup, String clientId, SubscriptionData subscriptionInner, String consumerId) throws JMSClientException {
        Validators.checkConsumerId(consumerId);
        Validators.checkGroup(consumerGroup);
        Validators.checkClientId(clientId);
        if (null != subscriptionInner && !Validators.isEmpty(subscriptionInner.getTopicOrQueue())) {
            return;
        }
        throw new JMSClientException("订阅信息 is null", null);
    }

    /**
     * Sends a filled ack to one broker. A null ack is reported as InterruptedException, so a
     * caller that catches only JMSClientException will not see that case.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws InterruptedException, JMSClientException {
        this.makeSureStateOK();
        if (consumerAck == null) {
            throw new InterruptedException("consumerAck is null");
        }
        this.mQClientFactory.consumerAck(brokerInfo, consumerAck);
    }

    /**
     * With one broker, the file is downloaded from it directly. With several, the shared file
     * buffer is filled from every broker only when it is empty, and each call then returns one
     * buffered result, or DOWNLOAD_FILE_NOT_EXIST when nothing is buffered. Example: with three
     * brokers and two successful downloads, the first call writes two files and returns one
     * result, the second call returns the other, and the third queries all brokers again.
     */
    protected DownloadResult pullFileMessageSyncImpl(String path, PullType pullType, long offset, JMSConsumerPullInner consumer, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        DownloadResult downloadResult = null;
        this.makeSureStateOK();

        Validators.checkConsumerPullMode(consumer);

        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;
        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            size = brokerInfos.size();
            // The offset is normalised before the path check, so a negative PullOffset fails
            // before the download directory is validated.
            long consumerOffset = getConsumerOffset(pullType, offset);
            SubscriptionData subscriptionData = this.getSubscriptionInner();
            path = Validators.checkConsumerFilePath(path);
            if (size > 1) {
                if (this.pullFileMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        // Each broker gets the full timeout, because publicFileSync measures from
                        // its own start. A round over three brokers can therefore take up to three
                        // timeouts.
                        DownloadResult result = publicFileSync(path, pullType, consumerOffset, brokerInfo, subscriptionData, consumer, timeout);
                        if (result != null && DownloadFileStatus.DOWNLOAD_OK == result.getStatus()) {
                            // At most one result per broker is added in a round, since the loop
                            // runs only on an empty buffer; put would block only if the buffer
                            // reached its capacity.
                            this.pullFileMessageTables.put(result);
                        }
                    }
                }
                downloadResult = this.pullFileMessageTables.poll();
                if (downloadResult == null) {
                    downloadResult = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                }
            } else {
                downloadResult = publicFileSync(path, pullType, consumerOffset, brokerInfos.iterator().next(), subscriptionData, consumer, timeout);
            }
            return downloadResult;
        }
        throw new JMSClientException("TopicBrokerInfo is null", null);
    }

    /**
     * Ensures the broker has this consumer registered, makes the first synchronous file pull with
     * a count of 1 and the consumer's receive buffer size, then hands the result and the time left
     * to downloadFile. A broker error with the not-registered code drops the broker from the
     * client instance's registration record for this consumer before the error is rethrown.
     */
    private DownloadResult publicFileSync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, SubscriptionData subscriptionData, JMSConsumerPullInner consumer, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        PullFileResult pullResult = null;
        try {
            pullResult = this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, this.mQClientFactory.getClientId(), consumer.getConsumerGroupName(),
                    subscriptionData.getTopicOrQueue(), consumer.getConsumerId(), 1, consumer.getRecvBufSize(), consumerOffset, timeout, CommunicationMode.SYNC, null);
        } catch (Exception e) {
            if (e instanceof JMSBrokerException) {
                JMSBrokerException brokerException = (JMSBrokerException) e;
                if (ResponseCode.BN_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            log.error("consumer pull file message exception {}", e.getMessage());
            throw e;
        }
        beginTimestampPrev = System.currentTimeMillis();
        // If the first pull alone used up the timeout, the download is abandoned. Otherwise
        // downloadFile gets only the remainder: a 5000 ms timeout with 1200 ms spent leaves 3800
        // ms.
        long costTime = beginTimestampPrev - beginTimestampFirst;
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
        }
        if (pullResult != null) {
            int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
            log.info("consumer向broker【{}】 第一次查询文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
        }
        return downloadFile(pullResult, path, timeout-costTime, brokerInfo, consumer, pullType);
    }

    /**
     * The callback is checked before any broker lookup. With several brokers, the work runs
     * synchronously on the caller's thread and the buffered result reaches the callback before
     * this method returns. An error thrown by a broker during the fill loop goes to the caller,
     * and only errors from polling or from onSuccess reach onException. With one broker, the pull
     * is really asynchronous.
     */
    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset, JMSConsumerPullInner consumer, long timeout, DownloadCallback callback) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        this.makeSureStateOK();

        Validators.checkConsumerPullMode(consumer);
        if (callback == null) {
            log.error("pull file message DownloadCallback is null");
            throw new JMSClientException("pull file message DownloadCallback is null", null);
        }
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;
        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            size = brokerInfos.size();
            SubscriptionData subscriptionData = this.getSubscriptionInner();
            path = Validators.checkConsumerFilePath(path);
            long consumerOffset = getConsumerOffset(pullType, offset);
            if (size > 1) {
                if (this.pullFileMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        DownloadResult result = publicFileSync(path, pullType, consumerOffset, brokerInfo, subscriptionData, consumer, timeout);
                        if (result != null && DownloadFileStatus.DOWNLOAD_OK == result.getStatus()) {
                            this.pullFileMessageTables.put(result);
                        }
                    }
                }
                try {
                    DownloadResult result = this.pullFileMessageTables.poll();
                    if (result == null) {
                        result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                    }
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onException(e);
                }
            } else {
                publicFileAsync(path, pullType, consumerOffset, subscriptionData, brokerInfos.iterator().next(), consumer, timeout, callback);
            }
            return;
        }
        log.error("pull file message broker is null");
        throw new JMSClientException("pull file message broker is null", null);
    }

    /**
     * A registration failure throws to the caller. After the request is sent, every outcome goes
     * through the caller's callback, including the elapsed-time check and any download error. The
     * start time sits in a one-element array so that the anonymous callback can update it.
     */
    private void publicFileAsync(String path, PullType pullType, long consumerOffset, SubscriptionData subscriptionData, TopicBrokerInfo brokerInfo, JMSConsumerPullInner consumer, long timeout, DownloadCallback callback) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        long[] beginTimestampPrev = {beginTimestampFirst};
        this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, this.mQClientFactory.getClientId(), consumer.getConsumerGroupName(),
                subscriptionData.getTopicOrQueue(), consumer.getConsumerId(), 1, consumer.getRecvBufSize(), consumerOffset, timeout, CommunicationMode.ASYNC,
                new PullFileCallback() {
                    @Override
                    public void onSuccess(PullFileResult pullFileResult) {
                        try {
                            beginTimestampPrev[0] = System.currentTimeMillis();
                            // Elapsed time is measured when the reply arrives, so the time spent
                            // in flight counts against the timeout, and downloadFile receives only
                            // what is left.
                            long costTime = beginTimestampPrev[0] - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                            }
                            if (pullFileResult != null) {
                                int dataSize = pullFileResult.getData() == null ? 0 : pullFileResult.getData().length;
                                log.info("consumer向broker【{}】 第一次查询文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullFileResult.getFileName(), pullFileResult.getHash(), pullFileResult.getRealFileSize(), dataSize);
                            }
                            DownloadResult result = downloadFile(pullFileResult, path, timeout-costTime, brokerInfo, consumer, pullType);
                            callback.onSuccess(result);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    }

                    @Override
                    public void onException(Throwable e) {
                        // Same registration cleanup as the synchronous path, after which the
                        // original error goes to the caller's callback unchanged.
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            if (ResponseCode.BN_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                            }
                        }
                        log.error("consumer async pull file message exception {}", e);
                        callback.onException(e);
                    }
                });
    }

    /**
     * Writes the first chunk to the target file. If the broker did not return the whole file, it
     * keeps requesting later byte ranges until the file length reaches the real size, then may ack
     * the message. A missing file (no hash) deletes the empty target file. The channel is opened
     * in append mode, so an existing partial file with a different size is appended to when the
     * rest arrives in chunks, and emptied first when the whole file arrives at once.
     */
    private DownloadResult downloadFile(PullFileResult pullFileResult, String path, long timeout,
                                        TopicBrokerInfo brokerInfo, JMSConsumerPullInner consumer, PullType pullType) throws RemotingException, InterruptedException, IOException, JMSClientException, JMSBrokerException {
        DownloadResult result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FAILED);
        long beginTimestampPrev = System.currentTimeMillis();
        long endTimestamp = beginTimestampPrev;
        // getPathFile creates the file if it is absent and throws if a file of exactly the real
        // size already exists, so a finished download with the same name and size is refused.
        File file = this.getPathFile(path, pullFileResult.getFileName(), pullFileResult.getRealFileSize(), false);
        // APPEND sends every write to the current end of the file, which is why the FOUND branch
        // truncates first so that its data replaces whatever was there.
        FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        try {
            if (pullFileResult.getPullStatus() == PullStatus.FOUND) {
                fileChannel.truncate(0);
                FileUtils.writeFile(fileChannel, pullFileResult.getData());
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK, pullFileResult.getMsgHeader(), pullFileResult.getMsgAttr(), pullFileResult.getFileAttr(), pullFileResult.getHash(), pullFileResult.getFileName(), pullFileResult.getRealFileSize(), pullFileResult.getOriginalSize(), pullFileResult.getMinConsumeQueueOffset(), pullFileResult.getMaxConsumeQueueOffset(), pullFileResult.getConsumeHistoryOffset(), pullFileResult.getFileId(), pullFileResult.getMsgId());
            } else if (Validators.isEmpty(pullFileResult.getHash())) {
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST, pullFileResult.getMsgHeader(), pullFileResult.getMsgAttr(), pullFileResult.getFileAttr(), pullFileResult.getHash(), pullFileResult.getFileName(), pullFileResult.getRealFileSize(), pullFileResult.getOriginalSize(), pullFileResult.getMinConsumeQueueOffset(), pullFileResult.getMaxConsumeQueueOffset(), pullFileResult.getConsumeHistoryOffset(), pullFileResult.getFileId(), pullFileResult.getMsgId());
                file.delete();
            } else {
                // fetch the rest of the file in chunks of at most 4 MiB
                long position = file.length();
                // The same 4194304-byte threshold reappears in the ack step below, where it
                // compares against the original size.
                long donwnloadSize = 4194304L;
                int pullFileTotal = 1;
                // The next range starts at the end offset the broker reports, not at the number of
                // bytes written, and the request shrinks to the bytes remaining near the end.
                // Example: real size 10 MiB and an empty file give ranges 0–4 MiB and 4–8 MiB,
                // then 8–10 MiB once fewer than 4 MiB remain.
                while (position < pullFileResult.getRealFileSize()) {
                    endTimestamp = System.currentTimeMillis();

                    // Elapsed time is counted from the start of downloadFile against the budget
                    // passed in, which is already the caller's remainder; each chunk request is
                    // given what is left.
                    long costTime = endTimestamp - beginTimestampPrev;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }
                    log.info("consumer 第【{}】次拉取文件信息,beginOffset 【{}】,endOffset 【{}】,fileId 【{}】", pullFileTotal, position, position + donwnloadSize, pullFileResult.getFileId());
                    pullFileTotal++;
                    DownloadResponse downloadResponse = pullAPIWrapper.downloadFileRequest(brokerInfo, pullFileResult.getMsgId(),
                            pullFileResult.getFileName(), consumer.getConsumerId(), position, position + donwnloadSize, pullFileResult.getFileId(), timeout-costTime);
                    FileUtils.writeFile(fileChannel, downloadResponse.getData());
                    position = downloadResponse.getEndFileOffset();
                    if (pullFileResult.getRealFileSize() - position < donwnloadSize) {
                        donwnloadSize = pullFileResult.getRealFileSize() - position;
                    }
                }
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK, pullFileResult.getMsgHeader(), pullFileResult.getMsgAttr(), pullFileResult.getFileAttr(), pullFileResult.getHash(), pullFileResult.getFileName(), pullFileResult.getRealFileSize(), pullFileResult.getOriginalSize(), pullFileResult.getMinConsumeQueueOffset(), pullFileResult.getMaxConsumeQueueOffset(), pullFileResult.getConsumeHistoryOffset(), pullFileResult.getFileId(), pullFileResult.getMsgId());
            }
        } finally {
            // Runs even when a chunk request throws, so the channel is always closed.
            fileChannel.close();
        }
        // Acks only after a successful download and after the channel has closed. Queue consumers
        // always ack. Topic consumers ack on PullContinue, or when the original size exceeds
        // 4194304 bytes. Example: a topic PullLatest of a 3 MiB file sends no ack, while the same
        // pull of a 5 MiB file does.
        if (result.getStatus() == DownloadFileStatus.DOWNLOAD_OK) {
            boolean modeTypeFlag = ModeType.QUEUE == consumer.getModeType();
            boolean pullTypeFlag = (consumer.getModeType() == ModeType.TOPIC && PullType.PullContinue == pullType) || result.getOriginalSize() > 4194304L;
            if (modeTypeFlag || pullTypeFlag) {
                ConsumerAck consumerAck = new ConsumerAck();
                consumerAck.setClientId(this.mQClientFactory.getClientId());
                consumerAck.setConsumerId(consumer.getConsumerId());
                // Queue mode takes the queue id from the header's priority; topic mode takes it
                // from the header's queue id.
                if (consumer.getModeType() == ModeType.QUEUE) {
                    consumerAck.setQueueId(pullFileResult.getMsgHeader().getPriority());
                } else {
                    consumerAck.setQueueId(pullFileResult.getMsgHeader().getQueueID());
                }
                consumerAck.setMinConsumeQueueOffset(pullFileResult.getMinConsumeQueueOffset());
                consumerAck.setMaxConsumeQueueOffset(pullFileResult.getMaxConsumeQueueOffset());
                consumerAck.setConsumeHistoryOffset(pullFileResult.getConsumeHistoryOffset());
                // One ack covers this single file message, using the offset range and history
                // offset from the first pull.
                consumerAck.setAckNum(1);
                consumerAck.setDomain(consumer.getDomain());
                consumerAck.setTopicOrQueue(JMSClientInstance.getTopicOrQueue(brokerInfo));
                consumerAck.setGroupName(consumer.getConsumerGroupName());
                mQClientFactory.consumerAck(brokerInfo, consumerAck);

            }
        }
        return result;
    }

    /**
     * The pull entry points call this first. Any state other than RUNNING throws, including
     * START_FAILED after a failed start and SHUTDOWN_ALREADY.
     */
    protected void makeSureStateOK() throws JMSClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            log.error("The consumer is not in running status, " + this.serviceState);
            throw new JMSClientException("The consumer is not in running status, " + this.serviceState, null);
        }
    }

    /**
     * Builds the target from the directory plus either the broker's file name or a random UUID
     * with the same suffix; the only caller here passes rename as false. The method creates
     * missing parent directories and creates an absent file empty. It returns an existing file as
     * it is unless its length already equals fileSize, which throws.
     */
    private File getPathFile(String path, String fileName, long fileSize, boolean rename) throws IOException {
        String newFileName = "";
        if (rename) {
            newFileName = path + File.separatorChar + UUID.randomUUID().toString() + FileUtils.getFileSuffix(fileName);
        } else {
            newFileName = path + File.separatorChar + fileName;
        }
        File file = new File(newFileName);
        File baseDir = new File(path + File.separatorChar).getCanonicalFile();
        // Both sides are canonical and Path.startsWith compares whole name elements, so a name
        // such as ../x that resolves outside the directory is refused, and so is a sibling
        // directory sharing a name prefix.
        if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("文件 【" + fileName + "】不在下载目录 【" + path + "】内");
        }
        File fileParent = file.getParentFile();
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        if (file.exists()) {
            if (file.length() == fileSize) {
                throw new IOException("文件 【" + path + File.separatorChar + fileName + "】已经存在 ");
            }
        } else {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Asks for the earliest offset matching a timestamp. Only a single-broker route is accepted,
     * and the answer comes back as a PullResult from the wrapper.
     */
    protected PullResult pullMessageRollBackTimeSyncImpl(long startTimeStamp, JMSTopicPullConsumerImpl consumer, long timeout) throws JMSClientException, JMSBrokerException, RemotingException, InterruptedException {
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(this.subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            if (brokerInfos.size() > 1) {
                log.error("基于时间戳拉取消息获取匹配最小Offset只支持单broker模式！ ");
                throw new JMSClientException("基于时间戳拉取消息获取匹配最小Offset只支持单broker模式", null);
            }
            PullResult minOffset = this.getMinOffset(startTimeStamp, brokerInfos.iterator().next(), consumer, timeout);
            return minOffset;
        }
        log.error("consumer pull message broker is null ");
        throw new JMSClientException("TopicBrokerInfo is null", null);
    }

    /**
     * Normalises the offset, resolves brokers, validates maxNums, then repeats pulls until one is
     * FOUND or the resume interval runs out. With several brokers, an empty buffer is refilled by
     * querying brokers in order and stopping at the first one that returns messages, so a later
     * broker is asked only when the earlier ones have nothing.
     */
    protected PullResult pullMessageSyncImpl(PullType pullType, long offset, JMSConsumerPullInner consumer, int maxNums, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        PullResult pullResult = null;
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);

        long consumerOffset = getConsumerOffset(pullType, offset);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(this.subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;
        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            size = brokerInfos.size();
            SubscriptionData subscriptionData = this.getSubscriptionInner();
            Validators.checkPullMaxNums(maxNums);
            PullResult result;
            // The base class returns -1, so the loop runs exactly once: -1 drops to -11 after the
            // first pass and exits. A subclass value in seconds is converted to milliseconds. For
            // example, 3 becomes 3000, which allows at most 300 passes, each with a 10 ms sleep
            // plus the pull itself.
            long resumeTimeInterval = getResumeTimeInterval();
            if (resumeTimeInterval > 0) {
                resumeTimeInterval = TimeUnit.SECONDS.toMillis(resumeTimeInterval);
            }
            // keep polling every 10 ms until a message is found or the resume interval runs out
            while (true) {
                if (size > 1) {
                    if (this.pullMessageTables.isEmpty()) {
                        for (TopicBrokerInfo brokerInfo : brokerInfos) {
                            result = publicPullSync(pullType, consumerOffset, subscriptionData, brokerInfo, consumer, maxNums, timeout);
                            if (result != null && PullStatus.FOUND == result.getPullStatus()) {
                                this.pullMessageTables.put(result);
                                break;
                            }
                        }
                    }
                    pullResult = this.pullMessageTables.poll();
                    if (pullResult == null) {
                        pullResult = new PullResult(PullStatus.NO_NEW_MSG);
                    }
                } else {
                    pullResult = publicPullSync(pullType, consumerOffset, subscriptionData, brokerInfos.iterator().next(), consumer, maxNums, timeout);
                }
                resumeTimeInterval -= 10;
                if (resumeTimeInterval <= 0 || pullResult.getPullStatus() == PullStatus.FOUND) {
                    break;
                }
                Thread.sleep(10);
            }
            return pullResult;
        }
        log.error("consumer pull message broker is null ");
        throw new JMSClientException("TopicBrokerInfo is null", null);
    }

    /**
     * Ensures broker registration, then asks the wrapper for the offset matching the timestamp; a
     * registration failure is raised as RemotingTooMuchRequestException, as with the other broker
     * calls.
     */
    private PullResult getMinOffset(long timeStamp, TopicBrokerInfo brokerInfo, JMSConsumerPullInner consumer,
                                     long timeout) throws RemotingException, JMSBrokerException, InterruptedException {
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }

        PullResult minOffset = this.pullAPIWrapper.getMinOffsetKernelImpl(timeStamp,brokerInfo, consumer.getConsumerId(), timeout);
        return minOffset;
    }

    /**
     * Same registration step, then queries priority offsets for the subscription's topic or queue
     * between the two timestamps.
     */
    private QueryOffsetsResult queryPriorityOffsets(SubscriptionData subscriptionData, TopicBrokerInfo brokerInfo, JMSConsumerPullInner consumer, long startTimeStamp, long endTimeStamp,
                                                    long timeout) throws RemotingException, JMSBrokerException, InterruptedException, JMSClientException {
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        QueryOffsetsResult queryOffsetsResult = this.pullAPIWrapper.queryPriorityOffsets(brokerInfo, subscriptionData.getTopicOrQueue(), startTimeStamp, endTimeStamp, timeout);
        return queryOffsetsResult;
    }


    /**
     * Shared by the synchronous, multi-broker async, priority and ownership pulls. Order matters:
     * found messages are post-processed with the consumer's relation info and tagged with their
     * broker before the auto-ack, which reads the result, and filtering runs last.
     */
    private PullResult publicPullSync(PullType pullType, long consumerOffset, SubscriptionData subscriptionData, TopicBrokerInfo brokerInfo, JMSConsumerPullInner consumer, int maxNums, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        PullResult pullResult = null;
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        try {
            pullResult = this.pullAPIWrapper.pullMessageKernelImpl(brokerInfo, consumerOffset, this.mQClientFactory.getClientId(), consumer.getConsumerGroupName(),
                    subscriptionData.getTopicOrQueue(), consumer.getConsumerId(), maxNums, consumer.getRecvBufSize(), timeout, CommunicationMode.SYNC, null);
        } catch (Exception e) {
            if (e instanceof JMSBrokerException) {
                JMSBrokerException brokerException = (JMSBrokerException) e;
                if (ResponseCode.BN_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            log.error("consumer pull message exception {}", e.getMessage());
            throw e;
        }
        if (pullResult != null && PullStatus.FOUND == pullResult.getPullStatus()) {
            // Relation info is looked up by the consumer id carried in the result, matching the
            // entry start stored under the consumer's id.
            ConsumerRelationInfo relationInfo = this.mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
            this.pullAPIWrapper.processPullResult(pullResult, relationInfo);
            pullResult.setMessageQueue(brokerInfo);
        }
        // Runs for every result; autoConsumerAck itself requires FOUND and a non-empty list, so
        // other results pass through without an ack.
        autoConsumerAck(consumer, pullResult, brokerInfo, pullType);
        this.pullAPIWrapper.processFilterPullResult(pullResult, subscriptionData);
        return pullResult;
    }

    /**
     * PullOffset keeps the caller's value after rejecting negatives, so offset 0 is allowed.
     * PullLatest and PullContinue discard the caller's value.
     */
    public long getConsumerOffset(PullType pullType, long consumerOffset) throws JMSClientException {
        if (pullType == null) {
            throw new JMSClientException("PullType 不能为空 ", null);
        }
        // -2 and -1 are sentinel offsets for "latest" and "continue"
        switch (pullType) {
            case PullLatest:
                consumerOffset = -2;
                break;
            case PullOffset:
                if (consumerOffset < 0) {
                    log.error("consumerOffset 不能小于0");
                    throw new JMSClientException("consumerOffset 不能小于0", null);
                }
                break;
            case PullContinue:
                consumerOffset = -1;
                break;
        }
        return consumerOffset;
    }

    /**
     * Acks only when the consumer's autoCommit is on and the pull found at least one message.
     * Queue consumers ack on any pull type; topic consumers ack only on PullContinue, so a topic
     * PullOffset or PullLatest leaves acking to the caller. The client instance builds the ack
     * from the result, and it is sent to the broker the result came from.
     */
    public void autoConsumerAck(JMSConsumerPullInner consumer, PullResult pullResult, TopicBrokerInfo brokerInfo, PullType pullType) throws InterruptedException, JMSClientException {
        boolean isQueueModeAutoCommit = consumer.autoCommit() && consumer.getModeType() == ModeType.QUEUE
                && pullResult.getPullStatus() == PullStatus.FOUND && pullResult.getMsgFoundList().size() > 0;
        boolean isTopicModeAutoCommit = consumer.autoCommit() && consumer.getModeType() == ModeType.TOPIC
                && pullType == PullType.PullContinue && pullResult.getPullStatus() == PullStatus.FOUND && pullResult.getMsgFoundList().size() > 0;
        if (isQueueModeAutoCommit || isTopicModeAutoCommit) {
            ConsumerAck ack = getmQClientFactory().getConsumerAck(pullResult, consumer.getModeType());
            consumerCommitAck(ack, brokerInfo);
        }

    }

    /**
     * With several brokers, every broker is queried synchronously on the caller's thread with no
     * early stop, each FOUND result is buffered, and one of them is delivered through the
     * callback. With one broker, a real asynchronous pull is sent. The callback null check comes
     * after the broker lookup and the maxNums check.
     */
    protected void pullAsyncImpl(PullType pullType, long offset, final JMSConsumerPullInner consumer,
                                 final int maxNums, final PullCallback pullCallback, long timeout) throws JMSClientException,
            RemotingException, InterruptedException, JMSBrokerException {
        this.makeSureStateOK();
        long consumerOffset = getConsumerOffset(pullType, offset);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(this.subscriptionInner, consumer.getDomain(),
                consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(),
                consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;

        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            size = brokerInfos.size();
            PullResult pullResult;
            SubscriptionData subscriptionData = this.getSubscriptionInner();
            Validators.checkPullMaxNums(maxNums);
            if (null == pullCallback) {
                throw new JMSClientException("pullCallback is null", null);
            }
            if (size > 1) {
                if (this.pullMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        pullResult = publicPullSync(pullType, consumerOffset, subscriptionData, brokerInfo, consumer, maxNums, timeout);
                        if (pullResult != null && PullStatus.FOUND == pullResult.getPullStatus()) {
                            this.pullMessageTables.put(pullResult);
                        }
                    }
                }
                try {
                    pullResult = this.pullMessageTables.poll();
                    if (pullResult == null) {
                        pullResult = new PullResult(PullStatus.NO_NEW_MSG);
                    }
                    pullCallback.onSuccess(pullResult);
                } catch (Exception e) {
                    pullCallback.onException(e);
                }
            } else {
                publicPullAsync(pullType, consumerOffset, brokerInfos.iterator().next(), subscriptionData, consumer, maxNums, pullCallback, timeout);
            }
        } else {
            throw new JMSClientException("TopicBrokerInfo is null", null);
        }
    }

    /**
     * A registration failure throws to the caller. Once the request is sent, results and errors
     * reach pullCallback. In onSuccess, an ack failure is logged and swallowed so the messages are
     * still delivered, and filtering runs before the caller sees the result. A JMSBrokerException
     * raised while sending is rewrapped as JMSClientException.
     */
    private void publicPullAsync(PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, SubscriptionData subscriptionData, final JMSConsumerPullInner consumer,
                                 final int maxNums, final PullCallback pullCallback, long timeout) throws JMSClientException, RemotingException, InterruptedException, JMSBrokerException {
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        try {
            this.pullAPIWrapper.pullKernelImpl(brokerInfo, consumerOffset, this.mQClientFactory.getClientId(), consumer.getConsumerGroupName(),
                    subscriptionData.getTopicOrQueue(), consumer.getDomain(), consumer.getConsumerId(), maxNums, consumer.getRecvBufSize(), timeout, CommunicationMode.ASYNC,
                    new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            if (pullResult != null && PullStatus.FOUND == pullResult.getPullStatus()) {
                                ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                pullAPIWrapper.processPullResult(pullResult, relationInfo);
                                pullResult.setMessageQueue(brokerInfo);
                            }
                            try {
                                autoConsumerAck(consumer, pullResult, brokerInfo, pullType);
                            } catch (Exception e) {
                                log.error("the consumer [{}] ack exception: {} ", consumer.getConsumerId(), e);
                            }
                            pullAPIWrapper.processFilterPullResult(pullResult, subscriptionData);
                            pullCallback.onSuccess(pullResult);
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (e instanceof JMSBrokerException) {
                                JMSBrokerException brokerException = (JMSBrokerException) e;
                                if (ResponseCode.BN_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    }
            );
        } catch (JMSBrokerException e) {
            log.error("consumer pullAsync unknow exception", e);
            throw new JMSClientException("pullAsync unknow exception", e);
        }
    }

    /**
     * Delegates to the client instance to remove the consumer from its brokers; shutdown calls it
     * for TCP consumers.
     */
    public void unRegisterConsumerAllBroker(JMSConsumerPullInner consumer) {
        mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * Acts only when RUNNING, so a second call does nothing. The local registration is removed
     * first, then broker registrations for TCP, then the client instance and the priority pool are
     * stopped. The failure path in start reaches here after the state has already become RUNNING.
     */
    public synchronized void shutdown(JMSConsumerPullInner consumer) {
        switch (this.serviceState) {
            case RUNNING:
                mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                if (consumer.getProtocolType() == ProtocolType.TCP) {
                    unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                if (pullOneExecutorService != null) {
                    pullOneExecutorService.shutdown();
                }
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Null before start; autoConsumerAck reaches the client instance through this getter.
     */
    public JMSClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public PullAPIWrapper getPullAPIWrapper() {
        return pullAPIWrapper;
    }

    /**
     * Number of seconds pullMessageSyncImpl keeps retrying. A value of zero or below means a
     * single attempt.
     */
    protected long getResumeTimeInterval() {
        return -1;
    }

    /**
     * Splits the offset range on each broker into pull tasks, runs them on the shared pool, passes
     * each task's result through getOneHighPriorMessage and merges the outputs. Because
     * offsetsForTime returns its argument, startTime and endTime serve directly as the first and
     * end offsets. The timeout is checked before each wait for a finished task, not during it, and
     * a failed task surfaces from future.get as ExecutionException.
     */
    protected PullResult pullOnePriorMessageSyncImpl(long startTime, long endTime,
                                                     JMSTopicPullConsumerImpl consumer,
                                                     long timeout) throws JMSClientException, RemotingException,InterruptedException, ExecutionException {
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(
                this.subscriptionInner, consumer.getDomain(), consumer.getModeType(),
                consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(),
                consumer.getSubscribeType());
        if (CollectionUtils.isEmpty(brokerInfos)) {
            log.error("consumer pull message broker is null ");
            throw new JMSClientException("TopicBrokerInfo is null", null);
        }

        SubscriptionData subscriptionData = this.getSubscriptionInner();
        // This null check is not synchronized; initPullOneExecutorService is, and it checks again,
        // so concurrent first calls still build one pool.
        if (pullOneExecutorService == null) {
            initPullOneExecutorService();
        }
        // The thread pool is created lazily once and reused by every later call until the
        // consumer shuts down.
        ExecutorCompletionService<PullResult> executorCompletionService = new ExecutorCompletionService(pullOneExecutorService);
        long startMs = System.currentTimeMillis();
        Map<TopicBrokerInfo, Long> timeStampsToSearch = new HashMap<>(brokerInfos.size());
        Map<TopicBrokerInfo, Long> timeStampsToSearchEnd = new HashMap<>(brokerInfos.size());
        for (TopicBrokerInfo brokerInfo : brokerInfos) {
            timeStampsToSearch.put(brokerInfo, startTime);
            timeStampsToSearchEnd.put(brokerInfo, endTime);
        }

        Map<TopicBrokerInfo, Long> timestampOffsets = offsetsForTime(timeStampsToSearch);
        Map<TopicBrokerInfo, Long> timestampOffsetsEnd = offsetsForTime(timeStampsToSearchEnd);
        int pullRequestNum = 0;
        // split each broker's offset range into pulls of at most 2000 messages
        for (TopicBrokerInfo brokerInfo : brokerInfos) {
            Long startCommit = timestampOffsets.get(brokerInfo);
            Long endCommit = timestampOffsetsEnd.get(brokerInfo);
            // With JMS_MAX_PULL_NUM written as M, a range of 2M+5 starting at 100 gives tasks at
            // 100 and 100+M for M messages each, then one at 100+2M for 5. An end below the start
            // makes round and remaining zero or negative, so no task is submitted for that broker.
            long pullNum = endCommit - startCommit;
            long round = pullNum / SystemConfig.JMS_MAX_PULL_NUM;
            long remaining = pullNum % SystemConfig.JMS_MAX_PULL_NUM;
            for (long i = 0; i < round; i++) {
                // A fresh local for each iteration lets the lambda capture the offset of its own
                // round.
                long consumeOffset = startCommit + i * SystemConfig.JMS_MAX_PULL_NUM;
                executorCompletionService.submit(() -> publicPullSync(PullType.PullOffset, consumeOffset,
                        subscriptionData, brokerInfo, consumer, SystemConfig.JMS_MAX_PULL_NUM, timeout));
                pullRequestNum++;
            }
            if (remaining > 0) {
                long consumeOffset = startCommit + round * SystemConfig.JMS_MAX_PULL_NUM;
                executorCompletionService.submit(() -> publicPullSync(PullType.PullOffset, consumeOffset,
                        subscriptionData, brokerInfo, consumer, (int) remaining, timeout));
                pullRequestNum++;
            }

        }
        List<PullResult> pullResultList = new ArrayList<>(pullRequestNum);
        // Results are collected in completion order, not submission order, and tasks already
        // submitted keep running on the pool if this loop throws.
        for (int i = 0; i < pullRequestNum; i++) {
            long costTime = System.currentTimeMillis() - startMs;
            if (timeout < costTime) {
                throw new RemotingTimeoutException("invokeSync call timeout");
            }
            Future<PullResult> future = executorCompletionService.take();
            PullResult pullResult = future.get() ;
            PullResult newPullResult = MessageFilterUtil.getOneHighPriorMessage(pullResult);
            pullResultList.add(newPullResult);
        }
        return MessageFilterUtil.mergePullResults(pullResultList);
    }

    /**
     * Single-broker only. Finds, for the given logic time, the message with the highest OWNERSHIP
     * value, allowing up to noMessageWaitTimeMs of empty pulls for more messages to arrive.
     */
    protected PullResult pullOwnershipMessageSyncImpl(int logicTime, long noMessageWaitTimeMs, JMSTopicPullConsumerImpl jmsTopicPullConsumer, long timeout)
            throws JMSClientException, RemotingException, InterruptedException, JMSBrokerException {
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(jmsTopicPullConsumer);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(
                this.subscriptionInner, jmsTopicPullConsumer.getDomain(), jmsTopicPullConsumer.getModeType(),
                jmsTopicPullConsumer.getPutGet(), jmsTopicPullConsumer.getConsumerId(), jmsTopicPullConsumer.getConsumerGroupName(),
                jmsTopicPullConsumer.getSubscribeType());
        if (CollectionUtils.isEmpty(brokerInfos)) {
            log.error("consumer pull message broker is null ");
            throw new JMSClientException("TopicBrokerInfo is null", null);
        }
        SubscriptionData subscriptionData = this.getSubscriptionInner();
        if (brokerInfos.size() > 1) {
            throw new JMSClientException("pull ownership message not support cluster", null);
        }

        return pullOwnershipMessageSync(subscriptionData, brokerInfos.iterator().next(), jmsTopicPullConsumer, logicTime, noMessageWaitTimeMs, timeout);
    }

    /**
     * First pulls the latest message to learn the tail offset. If that message's LOGIC_TIME is
     * already below the requested one, scanning starts at the tail; otherwise a binary search
     * finds where the logic time begins. The scan then pulls 100 messages at a time. It stops when
     * a batch starts past the logic time or contains a later one, or when empty pulls use up the
     * wait time.
     */
    private PullResult pullOwnershipMessageSync(SubscriptionData subscriptionData, TopicBrokerInfo brokerInfo,
                                                JMSTopicPullConsumerImpl consumer, int logicTime,long noMessageWaitTimeMs, long timeout) throws
            JMSBrokerException, RemotingException, JMSClientException, InterruptedException {
        MessageExt tempMessage = null;
        long noMessageTimeMs = noMessageWaitTimeMs;
        long startOffset = 0;
        long endOffset = 0;
        PullResult pullResult = publicPullSync(PullType.PullLatest, -2, subscriptionData, brokerInfo, consumer, 1, timeout);
        if (pullResult.getPullStatus() == PullStatus.FOUND) {
            MessageExt messageExt = pullResult.getMsgFoundList().get(0);
            if (messageExt.getAttr() == null || messageExt.getAttr().get("OWNERSHIP") == null || messageExt.getAttr().get("LOGIC_TIME") == null) {
                throw new JMSClientException("there should be no non ownership messages under the current topic", null);
            }
            // Example: a latest logic time of 7 with 9 requested means no older message can match,
            // so the scan begins at the tail and waits for new messages.
            if (Integer.parseInt(messageExt.getAttr().get("LOGIC_TIME").toString()) < logicTime) {
                startOffset = pullResult.getMaxConsumeQueueOffset();
            }
            endOffset = pullResult.getMaxConsumeQueueOffset();
        }
        // When the first pull found nothing, both offsets stay 0 and the scan starts at offset 0
        // without a search.
        if (startOffset == 0 && endOffset > 0) {
            startOffset = findStartOffset(subscriptionData, brokerInfo, consumer, logicTime, startOffset, endOffset ,timeout);
        }
        PullResult result;
        // scan forward and keep the message with the highest ownership for the requested logic time
        while (true) {
            result = publicPullSync(PullType.PullOffset, startOffset, subscriptionData, brokerInfo, consumer, 100, timeout);
            if (result.getPullStatus() != PullStatus.FOUND) {
                // Each empty pull uses 10 ms of the wait budget and then sleeps 10 ms; any
                // non-empty pull resets the budget. Example: 1000 ms gives up after 100
                // consecutive empty pulls.
                noMessageTimeMs -= 10;
                if (noMessageTimeMs <= 0) {
                    break;
                }
                Thread.sleep(10);
            } else {
                noMessageTimeMs = noMessageWaitTimeMs;
                List<MessageExt> msgFoundList = result.getMsgFoundList();
                // Messages missing either attribute are skipped here rather than rejected. The
                // first and last kept messages are read as the batch's lowest and highest logic
                // times, which relies on logic time not decreasing along the offsets.
                List<MessageExt> ownershipMessageList = msgFoundList.stream().filter(item -> item.getAttr() != null && item.getAttr().get("OWNERSHIP") != null && item.getAttr().get("LOGIC_TIME") != null).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(ownershipMessageList)) {
                    int minLogicTime = Integer.parseInt(ownershipMessageList.get(0).getAttr().get("LOGIC_TIME").toString());

                    if (minLogicTime > logicTime) {
                        break;
                    }
                    int maxLogicTime = Integer.parseInt(ownershipMessageList.get(ownershipMessageList.size() - 1).getAttr().get("LOGIC_TIME").toString());
                    if (maxLogicTime >= logicTime) {
                        // Among messages with exactly the requested logic time, the largest
                        // OWNERSHIP wins. Within a batch a tie keeps the earlier message, and
                        // across batches the held message is replaced only by a strictly larger
                        // value.
                        Optional<MessageExt> messageExtOptional = ownershipMessageList.stream().filter(item -> Integer.parseInt(item.getAttr().get("LOGIC_TIME").toString()) == logicTime).max((a, b) -> {
                            int aOwnership = Integer.parseInt(a.getAttr().get("OWNERSHIP").toString());
                            int bOwnership = Integer.parseInt(b.getAttr().get("OWNERSHIP").toString());
                            if (aOwnership > bOwnership) {
                                return 1;
                            } else if (aOwnership < bOwnership) {
                                return -1;
                            } else {
                                return 0;
                            }
                        });
                        if (messageExtOptional.isPresent()) {
                            if (tempMessage == null || Integer.parseInt(messageExtOptional.get().getAttr().get("OWNERSHIP").toString()) > Integer.parseInt(tempMessage.getAttr().get("OWNERSHIP").toString())) {
                                tempMessage = messageExtOptional.get();
                            }
                        }
                    }
                    if (maxLogicTime > logicTime) {
                        break;
                    }
                }

                // Offsets advance by the number of messages returned, whether or not any of them
                // were ownership messages.
                startOffset += msgFoundList.size();
            }
        }
        // The last pull result is reused to carry the answer, with its list replaced by the single
        // winner or by an empty list.
        if (tempMessage != null) {
            result.setPullStatus(PullStatus.FOUND);
            result.setMsgFoundList(Collections.singletonList(tempMessage));
        } else {
            result.setPullStatus(PullStatus.NO_NEW_MSG);
            result.setMsgFoundList(Collections.<MessageExt>emptyList());
        }
        return result;
    }

    // binary search over [startOffset, endOffset] for the first offset whose logic time reaches logicTime
    private long findStartOffset(SubscriptionData subscriptionData, TopicBrokerInfo brokerInfo,
                                 JMSTopicPullConsumerImpl consumer, int logicTime, long startOffset, long endOffset ,long timeout) throws JMSBrokerException, RemotingException, JMSClientException, InterruptedException {
        // Each step pulls one message at the midpoint and throws if that message lacks either
        // attribute. The search moves to the left half when the message's logic time is at or
        // above the target and to the right half otherwise. It returns the lower bound once the
        // bounds meet or are adjacent; for example, bounds 0 and 8 probe 4, then 2 or 6, and so
        // on.
        long middle = (startOffset + endOffset) >> 1;
        PullResult pullResult = publicPullSync(PullType.PullOffset, middle, subscriptionData, brokerInfo, consumer, 1, timeout);
        MessageExt messageExt = pullResult.getMsgFoundList().get(0);
        if (messageExt.getAttr() == null || messageExt.getAttr().get("OWNERSHIP") == null || messageExt.getAttr().get("LOGIC_TIME") == null) {
            throw new JMSClientException("there should be no non ownership messages under the current topic", null);
        }
        if (startOffset == endOffset || startOffset + 1 == endOffset) {
            return startOffset;
        } else if (Integer.parseInt(messageExt.getAttr().get("LOGIC_TIME").toString()) >= logicTime) {
            return findStartOffset(subscriptionData, brokerInfo, consumer, logicTime, startOffset, middle, timeout);
        } else {
            return findStartOffset(subscriptionData, brokerInfo, consumer, logicTime, middle, endOffset, timeout);
        }
    }


    /**
     * Validates the time range, requires exactly one broker, then delegates to the private
     * overload, which registers and runs the query.
     */
    protected QueryOffsetsResult queryPriorityOffsets(JMSTopicPullConsumerImpl consumer, long startTimeStamp, long endTimeStamp ,long timeout)
            throws JMSClientException, RemotingException, InterruptedException, JMSBrokerException {
        this.makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkStartAndEndTimeStamp(startTimeStamp, endTimeStamp);
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(
                this.subscriptionInner, consumer.getDomain(), consumer.getModeType(),
                consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(),
                consumer.getSubscribeType());
        if (CollectionUtils.isEmpty(brokerInfos)) {
            log.error("queryPriorityOffsets TopicBrokerInfo is null ");
            throw new JMSClientException("queryPriorityOffsets TopicBrokerInfo is null", null);
        }
        if (brokerInfos.size() > 1) {
            log.error("queryPriorityOffsets not support cluster");
            throw new JMSClientException("queryPriorityOffsets not support cluster", null);
        }
        SubscriptionData subscriptionData = this.getSubscriptionInner();
        return this.queryPriorityOffsets(subscriptionData, brokerInfos.iterator().next(), consumer, startTimeStamp, endTimeStamp ,timeout);
    }

    /**
     * Fixed pool sized to the processor count, with numbered thread names. Being synchronized with
     * a second null check, racing first callers still create only one pool.
     */
    private synchronized void initPullOneExecutorService() {
        if (pullOneExecutorService == null) {
            pullOneExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                private AtomicInteger threadIndex = new AtomicInteger(0);
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "pullOnePriorMessageExecutor_" + this.threadIndex.incrementAndGet());
                }
            });
        }
    }

    /**
     * Returns the same map it was given, unchanged.
     */
    private Map<TopicBrokerInfo, Long> offsetsForTime(Map<TopicBrokerInfo, Long> timeStampsToSearch) {
        return timeStampsToSearch;
    }

    /**
     * Runs a normal synchronous pull, then drops expired messages. A null or NO_NEW_MSG result is
     * returned untouched. If every message has expired, the result becomes NO_EFFECT_MSG with an
     * empty list.
     */
    protected PullResult pullMessageExclusiveExpirySyncImpl(PullType pullType, long offset,
                                                            JMSTopicPullConsumerImpl jmsTopicPullConsumer,
                                                            int maxNums, int timeout)throws JMSBrokerException, RemotingException, JMSClientException, InterruptedException {
        PullResult result = pullMessageSyncImpl(pullType, offset, jmsTopicPullConsumer, maxNums, timeout);
        if (result == null || result.getPullStatus() == PullStatus.NO_NEW_MSG) {
            return result;
        }
        // Current time in epoch seconds; converting through the system default zone and back gives
        // the seconds of the current instant.
        long epochSecond = LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
        // expiry -1 never expires, -2 is always expired, otherwise seconds after the message time
        List<MessageExt> effectMessageList = result.getMsgFoundList().stream().filter(msg -> {
            String expiryStr = msg.getProperty("EXPIRY");
            if (expiryStr == null) {
                return true;
            }
            // A non-numeric EXPIRY property throws NumberFormatException out of the filter and out
            // of this method.
            int expiry = Integer.parseInt(expiryStr);
            if (expiry == -1) {
                return true;
            }
            if (expiry == -2) {
                return false;
            }
            // Example: message time 1000 with EXPIRY 60 is kept while the current second is below
            // 1060.
            int time = msg.getTime();
            return epochSecond < (time + expiry);
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(effectMessageList)) {
            result.setMsgFoundList(Collections.EMPTY_LIST);
            result.setPullStatus(PullStatus.NO_EFFECT_MSG);
            return result;
        }
        result.setMsgFoundList(effectMessageList);
        return result;
    }

}
