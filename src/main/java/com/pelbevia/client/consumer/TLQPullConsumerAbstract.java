/*
 * Implements the shared machinery behind a pull consumer: its lifecycle, resolving broker routes
 * for its subscription, pulling messages or files, and acknowledging what was consumed. subscribe
 * or subscribeBySql stores the subscription; start then obtains the client instance, builds the
 * pull wrapper, registers the consumer locally and, for TCP, with every routed broker. Every pull
 * entry point first requires the RUNNING state, validates the consumer and pull type, maps the
 * pull type to an offset, and fetches the broker set. With one broker it pulls from it directly;
 * with several it fans out and parks results in two bounded queues that later calls drain. File
 * pulls go through downloadFile, which writes to disk in chunks under a time budget and may send
 * an ack; shutdown undoes the registrations.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.DownloadResponse;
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
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.FileUtils;
import com.pelbevia.client.utils.FileWriter;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Subclasses reach this class through its protected pull methods; the four BrokerSelector
 * overloads at the end bypass the fan-out queues and use only the broker whose id matches the
 * selector.
 */
public abstract class TLQPullConsumerAbstract {

    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);

    /**
     * Written only inside the synchronized start and shutdown, but read without a lock by
     * makeSureStateOK on pull threads, hence volatile. The path is CREATE_JUST, then START_FAILED
     * while start runs, then RUNNING, then SHUTDOWN_ALREADY; only a duplicate-id failure during
     * start moves it back to CREATE_JUST.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Stays null until start assigns it; pull methods dereference it only after makeSureStateOK
     * has confirmed RUNNING.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * Built in start and bound to the consumer group name; all remote pull, download and
     * result-processing calls go through it.
     */
    protected PullAPIWrapper pullAPIWrapper;

    /**
     * Replaced by each subscribe or subscribeBySql call, so the last call wins. start reads it
     * when building the relation info, so one of those calls must run on this instance before
     * start, or that step fails on a null.
     */
    protected SubscriptionData subscriptionInner;

    /**
     * Capacity of each fan-out queue below; put blocks once a queue holds this many results.
     */
    public static final int REQUEST_MESSAGE_SIZE = 10000;

    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();

    /**
     * Filled only when empty and only by the multi-broker message paths, which stop after the
     * first FOUND result. Both the sync and async message pulls share this one queue and poll one
     * entry per call.
     */
    private final BlockingQueue<PullResult> pullMessageTables = new LinkedBlockingQueue<PullResult>(REQUEST_MESSAGE_SIZE);
    /**
     * Filled only when empty, with every DOWNLOAD_OK result from one pass over all brokers, then
     * drained one result per file-pull call. Sync and async file pulls share it.
     */
    private final BlockingQueue<DownloadResult> pullFileMessageTables = new LinkedBlockingQueue<DownloadResult>(REQUEST_MESSAGE_SIZE);

    /**
     * Checks the name, then builds subscription data from the topic or queue alone, with no filter
     * expression.
     */
    public void subscribe(String topicOrQueue) throws TLQClientException {
        //校验当前订阅的topic
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue);
        this.subscriptionInner = subscriptionData;
    }

    /**
     * Same as subscribe, but the filter expression is also passed to FilterAPI, ahead of the topic
     * argument.
     */
    public void subscribeBySql(String topicOrQueue, String expression) throws TLQClientException{
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topicOrQueue);
        this.subscriptionInner = subscriptionData;
    }

    public SubscriptionData getSubscriptionInner() {
        return subscriptionInner;
    }

    /**
     * Synchronized, so two concurrent starts cannot both pass the CREATE_JUST check. Any state
     * other than CREATE_JUST throws, so an instance can start at most once, and a failed start
     * cannot simply be retried.
     */
    public synchronized void start(ClientConfig clientConfig, final TLQConsumerPullInner consumer) throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }
                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                // Set before any step that can throw, so an exception midway leaves the state at
                // START_FAILED. Later starts then throw, and later pulls are rejected by
                // makeSureStateOK.
                this.serviceState = ServiceState.START_FAILED;
                Validators.checkConsumerPullMode(consumer);
                this.mQClientFactory =
                        TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
                // Runs after the factory lookup because it needs the factory's client id. Note
                // that it checks the consumer's own subscription, not this instance's field.
                this.checkConfig(consumer.getConsumerGroupName(), mQClientFactory.getClientId(), consumer.getSubscriptionInner(), consumer.getConsumerId());
                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory,consumer.getConsumerGroupName());
                // 当前consumer register到 consumerEntityTable
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
                // A false result is reported as a duplicate consumer id. Resetting to CREATE_JUST
                // here, unlike other failures, allows start to be called again with another id.
                if (!registerOK){
                    log.error("The pull consumer consumerId [" + consumer.getConsumerId()
                            + "] has been created before, specify another name please.");
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The pull consumer consumerId[" + consumer.getConsumerId()
                            + "] has been created before, specify another name please.", null);
                }
                // 设置consumer Relation info
                mQClientFactory.start();
                // Maps the consumer id to its topic or queue, domain, client id and group;
                // publicPullSync and publicPullAsync look this entry up by the id carried in a
                // pull result before processing it.
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(), new ConsumerRelationInfo(this.getSubscriptionInner().getTopicOrQueue(), consumer.getDomain(), mQClientFactory.getClientId(), consumer.getConsumerGroupName()));
                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                // RUNNING is set before the TCP broker registration below on purpose: shutdown
                // acts only in RUNNING, so the failure path in the catch can still unregister and
                // shut the factory down.
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The PullConsumer service state not OK, maybe started once, "+ this.serviceState);
                throw new TLQClientException("The PullConsumer service state not OK, maybe started once, "+ this.serviceState, null);
            // Any state value not listed above skips the start block, yet still reaches the TCP
            // registration that follows.
            default:
                break;
        }
        // Only TCP consumers resolve routes and register with brokers at start; other protocols
        // never start the scheduled work task.
        if (ProtocolType.TCP == consumer.getProtocolType()){
            try {
                //根据订阅topic更新本地订阅队列信息
                Set<TopicBrokerInfo> brokerInfoSet = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(), consumer.getDomain(),
                        consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());

                // A null or empty broker set makes registerConsumerAllBroker throw rather than
                // return false, so both failure kinds end up in the catch below.
                boolean register = registerConsumerAllBroker(brokerInfoSet, consumer);
                if(!register){
                    log.error("The pull consumer consumerId[" + consumer.getConsumerId() + "] register to broker failed.");
                    throw new TLQClientException("The pull consumer consumerId[" + consumer.getConsumerId() + "] register to broker failed.", null);
                }
            } catch (TLQClientException e) {
                // A failed registration shuts the consumer down, so it is not left running.
                this.shutdown(consumer);
                // The original exception is rethrown after shutdown, which leaves the state at
                // SHUTDOWN_ALREADY, so this instance cannot be started again.
                throw e;
            }
            // Reached only after every broker registration step succeeded.
            mQClientFactory.startWorkScheduledTask();
        }

    }

    /**
     * Rejects a null subscription or one with an empty topic or queue name before any route lookup
     * is made.
     */
    private void checkeTopic(SubscriptionData subscriptionInner) throws TLQClientException {
        if (null ==  subscriptionInner || Validators.isEmpty(subscriptionInner.getTopicOrQueue())){
            throw  new TLQClientException("订阅信息不能为空! ", null);
        }
    }

    /**
     * Every pull path gets its broker set here. It throws unless RUNNING or if the subscription
     * has no topic; otherwise the factory resolves the set of brokers serving the subscription.
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(SubscriptionData subTable, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType) throws TLQClientException {
        makeSureStateOK();
        this.checkeTopic(subTable);
        return mQClientFactory.getTopicBrokerInfo(subTable, domain, modeType, putGet,consumerId,groupName, subscribeType);
    }


    /**
     * Narrows the fetched set to a single broker chosen by the factory. When the factory picks
     * none, a TLQBrokerException with code 0 is thrown instead of returning null.
     */
    protected TopicBrokerInfo getTopicBrokerInfo(SubscriptionData subTable, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType) throws TLQClientException, TLQBrokerException {
        Set<TopicBrokerInfo> brokerInfoSet = this.fetchSubscribeMessageQueues(subTable, domain, modeType, putGet, consumerId, groupName, subscribeType);
        TopicBrokerInfo mq = mQClientFactory.findBrokerAddrByTopic(new ArrayList<>(brokerInfoSet));
        if (mq == null){
            throw new TLQBrokerException(0, "路由为空!");
        }
        return mq;
    }

    /**
     * Brokers where the factory already records this consumer count as success and skip the remote
     * call. The others are registered remotely under the factory's lock, one at a time in the
     * set's iteration order.
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, final TLQConsumerPullInner consumer) throws TLQClientException {
        boolean register=false;
        if (null != brokerInfoSet && !brokerInfoSet.isEmpty()){
            for (TopicBrokerInfo brokerInfo:brokerInfoSet){
                if(!mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())){
                    register = mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(), brokerInfo, consumer.getConsumerId(), consumer.getModeType(), consumer.getDomain(), consumer.getSubscriptionInner().getTopicOrQueue(), consumer.getSubscribeType());
                }else{
                    register = true;
                }
            }
            return register;
        }
        log.error("No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]");
        throw new TLQClientException("No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
    }


    /**
     * Unlike fetchSubscribeMessageQueues, this skips the state and topic checks, which is why
     * start can use it before routes are confirmed.
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(SubscriptionData subscriptionInner, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType) throws TLQClientException {
        SubscriptionData subTable = subscriptionInner;
        return mQClientFactory.getTopicBrokerInfo(subTable, domain, modeType, putGet, consumerId, groupName, subscribeType);
    }


    /**
     * Checks run in order: consumer id, group, client id, then subscription. The first failure
     * throws, and the later checks do not run.
     */
    private void  checkConfig(String consumerGroup, String clientId, SubscriptionData subscriptionInner, String consumerId) throws TLQClientException {
        Validators.checkConsumerId(consumerId);
        Validators.checkGroup(consumerGroup);
        Validators.checkClientId(clientId);
        if (null == subscriptionInner  || Validators.isEmpty(subscriptionInner.getTopicOrQueue())){
            log.error("消费者订阅信息 is null");
            throw new TLQClientException("订阅信息 is null", null);
        }

    }

    /**
     * Requires RUNNING. A null ack is rejected with InterruptedException before any remote call;
     * otherwise the ack goes to the given broker.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException {
        makeSureStateOK();
        if (consumerAck == null){
            throw new InterruptedException("consumerAck is null");
        }
        mQClientFactory.consumerAck(brokerInfo, consumerAck);
    }


    /**
     * With several brokers, one call may download from all of them and return the rest on later
     * calls. With one broker the result can be null when the connection fails. An empty route set
     * throws.
     */
    protected DownloadResult pullFileMessageSyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        DownloadResult downloadResult = null;
        makeSureStateOK();
        //校验消费者信息
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        //同步拉去文件
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(),
                consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;
        if(null != brokerInfos && !brokerInfos.isEmpty()){
            size = brokerInfos.size();
            //校验消费者的offset
            long consumerOffset = getConsumerOffset(pullType, offset);
            path = Validators.checkConsumerFilePath(path);
            // Example: three brokers, queue empty, two downloads come back OK. Both are queued and
            // the first is returned; the next call returns the second without contacting any
            // broker. Because every broker is tried, each file is written to disk, possibly acked,
            // and then cached.
            if (size > 1){
                if (pullFileMessageTables.isEmpty()){
                    for (TopicBrokerInfo brokerInfo:brokerInfos){
                        DownloadResult result = this.publicFileSync(path, pullType, consumerOffset, brokerInfo, consumer, timeout);
                        if (result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK){
                            pullFileMessageTables.put(result);
                        }
                    }
                }
                downloadResult = pullFileMessageTables.poll();
                // If no broker produced a finished download, the caller gets
                // DOWNLOAD_FILE_NOT_EXIST rather than null.
                if (downloadResult == null){
                    downloadResult = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                }
            }else{
                downloadResult = this.publicFileSync(path, pullType, consumerOffset, brokerInfos.iterator().next(), consumer, timeout);
            }
        }else{
            throw new TLQClientException("TopicBrokerInfo is null", null);
        }
        return downloadResult;
    }

    /**
     * Issues the first file request, then hands the response to downloadFile with whatever time is
     * left. It returns null only when the connection fails, which lets fan-out loops skip to the
     * next broker.
     */
    private DownloadResult publicFileSync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The consumer must be registered with this broker before pulling; failing that is
        // reported as RemotingTooMuchRequestException.
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)){
            throw new RemotingTooMuchRequestException(
                    "consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        PullFileResult pullResult = null;
        try {
            // First request: count 1, synchronous, no callback. Its result carries the file name,
            // hash, real size, offsets and possibly data.
            pullResult = pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), consumer, 1, consumerOffset, timeout, CommunicationMode.SYNC, null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException){
                TLQBrokerException brokerException = (TLQBrokerException)e;
                // The broker's response code is compared with the enum's ordinal. On a
                // not-registered reply the factory's record of this broker registration is removed
                // before the exception propagates.
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            // Connection failures become a null result; every other exception, including the
            // broker exception above, is rethrown.
            if (e instanceof RemotingConnectException){
                return null;
            }else{
                throw e;
            }
        }
        beginTimestampPrev = System.currentTimeMillis();
        // Example: timeout 3000 ms and the first request took 1200 ms, so downloadFile gets 1800
        // ms. Had the request taken 3100 ms, this throws first.
        long costTime = beginTimestampPrev - beginTimestampFirst;
        if(timeout < costTime){
            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
        }
        if (pullResult != null){
            int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
            log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
        }
        return downloadFile(pullResult, path, timeout-costTime, brokerInfo, consumer, pullType);
    }

    /**
     * Despite the name, the multi-broker branch downloads synchronously on the caller's thread and
     * then calls the callback there. Only the single-broker branch hands off to publicFileAsync. A
     * null callback is rejected before any route lookup.
     */
    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        if (null == callback) {
            log.error("pull file message DownloadCallback is null");
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(),
                consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);

        int size = 0;
        if(null != brokerInfos && !brokerInfos.isEmpty()){
            size = brokerInfos.size();
            //校验消费者的文件存储路径
            path = Validators.checkConsumerFilePath(path);

            long consumerOffset = getConsumerOffset(pullType, offset);
            if (size > 1){
                DownloadResult result = null;
                if (pullFileMessageTables.isEmpty()){
                    for (TopicBrokerInfo brokerInfo:brokerInfos){
                        result = this.publicFileSync(path, pullType, consumerOffset, brokerInfo, consumer, timeout);
                        if (result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK){
                            pullFileMessageTables.put(result);
                        }
                    }
                }
                try {
                    result = pullFileMessageTables.poll();
                    if (result == null) result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                    // An exception thrown from inside callback.onSuccess is caught and passed to
                    // callback.onException as well.
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onException(e);
                }
            }else{
                // Returns once the request is sent; the outcome reaches the callback from
                // publicFileAsync's listener.
                this.publicFileAsync(path, pullType, consumerOffset, brokerInfos.iterator().next(), consumer, timeout, callback);
            }
        }else {
            log.error("pull file message broker is null");
            throw new TLQClientException("pull file message broker is null", null);
        }
    }

    /**
     * Same flow as publicFileSync, but the first request is asynchronous, and the timing check,
     * the chunked download and the ack all run inside the success listener.
     */
    private void publicFileAsync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, final long timeout, final DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)){
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        final long beginTimestampFirst = System.currentTimeMillis();
        // A one-element array lets the anonymous listener write a captured local, which Java
        // requires to be effectively final.
        final long[] beginTimestampPrev = {beginTimestampFirst};
        pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), consumer, 1, consumerOffset, timeout, CommunicationMode.ASYNC, new PullFileCallback() {
            @Override
            public void onSuccess(PullFileResult pullResult) {
                try {
                    beginTimestampPrev[0] = System.currentTimeMillis();
                    long costTime = beginTimestampPrev[0] - beginTimestampFirst;
                    // Elapsed time here covers everything from sending the request to the listener
                    // running.
                    if(timeout < costTime){
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }
                    if (pullResult != null){
                        int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
                        log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
                    }
                    // The chunked download below runs on whatever thread invokes this listener.
                    DownloadResult result = downloadFile(pullResult, path, timeout-costTime,brokerInfo, consumer, pullType);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onException(e);
                }
            }

            @Override
            public void onException(Throwable e) {
                // Same not-registered cleanup as in publicFileSync before the error is forwarded.
                if (e instanceof TLQBrokerException){
                    TLQBrokerException brokerException = (TLQBrokerException)e;
                    if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                    }
                }
                callback.onException(e);
            }
        });

    }

    /**
     * Writes the pulled file under path and builds the result. When the first response says FOUND
     * it writes that data directly; otherwise it downloads the rest in 4 MiB ranges until the real
     * size is reached. A successful result may then trigger an ack.
     */
    private DownloadResult downloadFile(PullFileResult pullResult, String path, long timeout, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, PullType pullType) throws RemotingException, InterruptedException, IOException, TLQClientException, TLQBrokerException {
        DownloadResult result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FAILED);
        long beginTimestampPrev = System.currentTimeMillis();
        long endTimestamp = beginTimestampPrev;
        // rename is false, so the broker's file name is used. An existing file of exactly the
        // expected size aborts with IOException; a partial file is kept.
        File file = this.getPathFile(path, pullResult.getFileName(), pullResult.getRealFileSize(), false);
        // APPEND keeps any partial content already on disk, which the chunked branch resumes from.
        FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        try {
            if(pullResult.getPullStatus() == PullStatus.FOUND){
                // A FOUND response carries the content itself, so any partial bytes are discarded
                // before writing it.
                fileChannel.truncate(0);
                FileUtils.writeFile(fileChannel, pullResult.getData());
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK, pullResult.getMsgHeader(), pullResult.getMsgAttr(), pullResult.getFileAttr(), pullResult.getHash(),
                        pullResult.getFileName(), pullResult.getRealFileSize(), pullResult.getOriginalSize(), pullResult.getMinConsumeQueueOffset(), pullResult.getMaxConsumeQueueOffset(),
                        pullResult.getConsumeHistoryOffset(), pullResult.getFileId(), pullResult.getMsgId());
            }else{
                // An empty hash combined with the MD5 check being on is taken as a missing file.
                // The placeholder is closed and deleted; the second close in finally has no effect
                // on a closed channel.
                if (Validators.isEmpty(pullResult.getHash()) && mQClientFactory.getClientConfig().isCheckFileMD5()){
                    result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST, pullResult.getMsgHeader(),pullResult.getMsgAttr(), pullResult.getFileAttr(), pullResult.getHash(),
                            pullResult.getFileName(), pullResult.getRealFileSize(), pullResult.getOriginalSize(), pullResult.getMinConsumeQueueOffset(), pullResult.getMaxConsumeQueueOffset(),
                            pullResult.getConsumeHistoryOffset(), pullResult.getFileId(), pullResult.getMsgId());
                    fileChannel.close();
                    file.delete();
                }else {
                    // Resuming starts at the bytes already on disk. Example: 10 MiB file with 3
                    // MiB present, so the first range is 3 MiB to 7 MiB.
                    long position = file.length();
                    //默认把文件分消息4M大小拉去文件
                    long donwnloadSize = (1024*1024*4);
                    int pullFileTotal = 1;
                    FileWriter fileWriter = new FileWriter(fileChannel);
                    // The time budget starts when downloadFile is entered, not at the first
                    // request, so it only limits the chunk loop.
                    while (position < pullResult.getRealFileSize()) {
                        endTimestamp = System.currentTimeMillis();
                        long costTime = endTimestamp-beginTimestampPrev;
                        if(timeout < costTime){
                            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                        }
                        log.info("consumer 第【{}】次拉取文件信息,beginOffset 【{}】,endOffset 【{}】,fileId 【{}】", pullFileTotal, position, position + donwnloadSize, pullResult.getFileId());
                        pullFileTotal++;
                        // Each request asks for [position, position + donwnloadSize) and is given
                        // the time still left.
                        DownloadResponse downloadResponse = pullAPIWrapper.downloadFileRequest(brokerInfo, pullResult.getMsgId(), pullResult.getFileName(), consumer.getConsumerId(), position, position + donwnloadSize, pullResult.getFileId(), timeout-costTime);
                        fileWriter.put(downloadResponse.getData());
                        // The next position comes from the broker's reported end offset, not from
                        // the length of the data written.
                        position = downloadResponse.getEndFileOffset();
                        // Shrinks the final range so it ends at the real size. Example: a 10 MiB
                        // file at 8 MiB leaves 2 MiB, so the last request ends exactly at 10 MiB.
                        if ((pullResult.getRealFileSize() - position) < donwnloadSize){
                            donwnloadSize = pullResult.getRealFileSize() - position;
                        }
                    }
                    // The writer is finished before the result is built and before the channel
                    // closes in finally.
                    fileWriter.endWrite();
                    result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK, pullResult.getMsgHeader(),pullResult.getMsgAttr(), pullResult.getFileAttr(), pullResult.getHash(),
                            pullResult.getFileName(), pullResult.getRealFileSize(), pullResult.getOriginalSize(), pullResult.getMinConsumeQueueOffset(), pullResult.getMaxConsumeQueueOffset(),
                            pullResult.getConsumeHistoryOffset(), pullResult.getFileId(), pullResult.getMsgId());
                }
            }
        } finally {
            // Runs on every path, including timeouts and errors, so a partial file is left on disk
            // for a later resume.
            fileChannel.close();
        }
        // Acks only a successful download, and only when the mode is QUEUE, or TOPIC with
        // PullContinue or PullEndContinue, or the original size exceeds 4 MiB. Example: TOPIC with
        // PullLatest acks a 5 MiB file but not a 1 MiB one.
        if (result.getStatus() == DownloadFileStatus.DOWNLOAD_OK && (
                (ModeType.QUEUE == consumer.getModeType()) ||
                        (consumer.getModeType() == ModeType.TOPIC && PullType.PullContinue == pullType) ||
                        (consumer.getModeType() == ModeType.TOPIC && PullType.PullEndContinue == pullType) ||
                        (result.getOriginalSize() > 1024*1024*4) )){
            ConsumerAck consumerAck = new ConsumerAck();
            consumerAck.setClientId(mQClientFactory.getClientId());
            consumerAck.setConsumerId(consumer.getConsumerId());
            // QUEUE mode takes the queue id from the header's priority; other modes use the
            // header's queue id.
            if (consumer.getModeType() == ModeType.QUEUE){
                consumerAck.setQueueId(pullResult.getMsgHeader().getPriority());
            }else{
                consumerAck.setQueueId(pullResult.getMsgHeader().getQueueID());
            }
            consumerAck.setMinConsumeQueueOffset(pullResult.getMinConsumeQueueOffset());
            consumerAck.setMaxConsumeQueueOffset(pullResult.getMaxConsumeQueueOffset());
            consumerAck.setConsumeHistoryOffset(pullResult.getConsumeHistoryOffset());
            // One file counts as one acknowledged unit.
            consumerAck.setAckNum(1);
            consumerAck.setDomain(consumer.getDomain());
            consumerAck.setTopicOrQueue(consumer.getSubscriptionInner().getTopicOrQueue());
            consumerAck.setGroupName(consumer.getConsumerGroupName());
            mQClientFactory.consumerAck(brokerInfo, consumerAck);
        }
        return result;
    }

    /**
     * Gate used by every public pull and ack path; any state but RUNNING throws.
     */
    protected void  makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING ){
            log.error("The consumer is not in running status, "+ this.serviceState);
            throw new TLQClientException("The consumer is not in running status, "+ this.serviceState, null);
        }
    }


    /**
     * Resolves the target file under path, refuses names that escape it, creates missing parent
     * directories and an empty file, and refuses a file that already has the expected size.
     */
    private File getPathFile(String path, String fileName, long fileSize, boolean rename) throws IOException {
        String newFileName = "";
        if (rename){
            // The random-name branch keeps only the original suffix; downloadFile always passes
            // false.
            newFileName = path + File.separatorChar + UUID.randomUUID().toString() + FileUtils.getFileSuffix(fileName);
        }else{
            newFileName = path + File.separatorChar + fileName;
        }
        File file = new File(newFileName);
        File baseDir = new File(path + File.separatorChar).getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        // Canonical paths catch names such as "../x" that resolve outside path, and names that
        // resolve to the directory itself.
        if (!canonicalFile.toPath().startsWith(baseDir.toPath()) || canonicalFile.equals(baseDir)) {
            throw new IOException("文件 【" + fileName + "】不在目录 【" + path + "】下");
        }
        File fileParent = file.getParentFile();
        // The result of mkdirs is not checked; a failure surfaces later when the file is created
        // or opened.
        if(!fileParent.exists()){//如果文件夹不存在
            fileParent.mkdirs();//创建文件夹
        }
        // An existing file whose length differs from fileSize is returned unchanged, so
        // downloadFile can resume or overwrite it.
        if(file.exists()){
            if(file.length() == fileSize) throw new IOException("文件 【"+ path + File.separatorChar + fileName + "】已经存在 ");
        }else{
            file.createNewFile();
        }
        return file;
    }


    /**
     * Routes with this instance's subscriptionInner field rather than the consumer's. With several
     * brokers it serves cached results first; with one broker it pulls directly and may return
     * null on a connection failure.
     */
    protected PullResult pullMessageSyncImpl(PullType pullType, long offset, TLQConsumerPullInner consumer, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = getConsumerOffset(pullType, offset);
        //获取brokers
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);

        int size = 0;
        if(brokerInfos != null && !brokerInfos.isEmpty()){
            size = brokerInfos.size();
            //校验批量拉取消息数量maxNums
            maxNums = Validators.checkPullMaxNums(consumer, maxNums);
            // Example: brokers A, B, C in iteration order, A has nothing and B returns FOUND. B's
            // result is cached and returned, and C is not asked on this call. Each broker tried
            // still runs the auto-ack step inside publicPullSync.
            if (size > 1){
                if (pullMessageTables.isEmpty()){
                    // 只缓存第一个拉到消息的broker结果
                    for (TopicBrokerInfo brokerInfo:brokerInfos){
                        PullResult result = this.publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                        if (result != null && result.getPullStatus() == PullStatus.FOUND){
                            pullMessageTables.put(result);
                            break;
                        }
                    }
                }
                pullResult = pullMessageTables.poll();
                // When no broker returned FOUND, the caller gets NO_NEW_MSG rather than null.
                if (pullResult == null) pullResult = new PullResult(PullStatus.NO_NEW_MSG);
            }else{
                pullResult = this.publicPullSync(pullType, consumerOffset, brokerInfos.iterator().next(), consumer, maxNums, timeout);
            }
        }else{
            log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
        }
        return pullResult;
    }


    /**
     * Registers if needed, pulls synchronously, processes a FOUND result and runs the auto-ack
     * step. A connection failure yields null; other errors propagate after the not-registered
     * cleanup.
     */
    private PullResult publicPullSync(PullType pullType,long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)){
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        try {
            pullResult = pullAPIWrapper.pullMessageKernelImpl(brokerInfo, consumerOffset, mQClientFactory.getClientId(), consumer, maxNums, timeout, CommunicationMode.SYNC, null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException){
                TLQBrokerException brokerException = (TLQBrokerException)e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            log.error("consumer pull message exception {}", e.getMessage());
            if (e instanceof RemotingConnectException){
                // pullResult is still null here, so the caller sees null instead of an exception.
                return pullResult;
            }else{
                throw e;
            }
        }
        // Only FOUND results are post-processed with the consumer's relation info and tagged with
        // the broker they came from.
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
            ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
            pullAPIWrapper.processPullResult(pullResult,relationInfo);
            pullResult.setMessageQueue(brokerInfo);
        }
        // Called for every outcome, including a null result; whether an ack is sent is up to the
        // factory.
        this.autoConsumerAck(consumer, pullResult, brokerInfo, pullType);
        return pullResult;
    }


    /**
     * Maps each pull type to the offset sent to the broker: PullLatest becomes -2, PullContinue
     * -1, PullEndContinue -3. Only PullOffset keeps the caller's value, which must be at least 0.
     * Example: PullContinue with 500 yields -1, and the 500 is ignored.
     */
    public long getConsumerOffset(PullType pullType, long consumerOffset) throws TLQClientException {
        if(pullType == null){
            throw new TLQClientException("PullType 不能为空 ", null);
        }
        switch (pullType){
            case PullLatest:
                consumerOffset= -2L;
                break;
            case PullOffset:
                if (consumerOffset < 0){
                    throw new TLQClientException("consumerOffset 不能小于0", null);
                }
                break;
            case PullContinue:
                consumerOffset = -1L;
                break;
            case PullEndContinue:
                consumerOffset = -3L;
                break;
            // Any other pull type passes the caller's offset through unchanged.
            default:
                break;
        }
        return consumerOffset;
    }


    /**
     * Passes the consumer's mode and autoCommit flag with the result; the factory decides whether
     * and what to ack.
     */
    public void autoConsumerAck(TLQConsumerPullInner consumer, PullResult pullResult, TopicBrokerInfo brokerInfo, PullType pullType) {
        mQClientFactory.consumerAutoCommitAck(consumer.getModeType(), consumer.autoCommit(), pullType, pullResult, brokerInfo);
    }

    /**
     * The callback is checked only after routing and validation, so those errors are thrown to the
     * caller, not reported to the callback. The multi-broker branch pulls synchronously on the
     * caller's thread and then calls the callback there.
     */
    protected void  pullMessageAsyncImpl(PullType pullType, long offset, TLQConsumerPullInner consumer, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = getConsumerOffset(pullType, offset);
        //获取brokers
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);

        int size = 0;
        if (brokerInfos != null && !brokerInfos.isEmpty()){
            size = brokerInfos.size();
            SubscriptionData subscriptionData = this.getSubscriptionInner();
            //校验批量拉取消息数量maxNums
            maxNums = Validators.checkPullMaxNums(consumer, maxNums);
            if (null == pullCallback){
                throw new TLQClientException("pullCallback is null", null);
            }
            if (size > 1){
                if (pullMessageTables.isEmpty()){
                    // 只缓存第一个拉到消息的broker结果
                    for (TopicBrokerInfo brokerInfo:brokerInfos){
                        PullResult result = this.publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                        if (result != null && result.getPullStatus() == PullStatus.FOUND){
                            pullMessageTables.put(result);
                            break;
                        }
                    }
                }
                try {
                    PullResult pullResult = pullMessageTables.poll();
                    if (pullResult == null) pullResult = new PullResult(PullStatus.NO_NEW_MSG);
                    // An exception thrown from inside pullCallback.onSuccess is also passed to
                    // pullCallback.onException.
                    pullCallback.onSuccess(pullResult);
                } catch (Exception e) {
                    pullCallback.onException(e);
                }
            }else{
                // Only this single-broker branch is truly asynchronous.
                this.publicPullAsync(pullType, consumerOffset, brokerInfos.iterator().next(), subscriptionData, consumer, maxNums, pullCallback, timeout);
            }
        }else{
            log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
        }
    }


    /**
     * Sends an asynchronous pull; the topic comes from the given subscription, and the listener
     * processes FOUND results and runs auto-ack before forwarding to the caller's callback.
     */
    private void publicPullAsync(final PullType pullType, long consumerOffset, final TopicBrokerInfo brokerInfo, SubscriptionData subscriptionData, final TLQConsumerPullInner consumer, int maxNums, final PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)){
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        try {
            pullAPIWrapper.pullKernelImpl(brokerInfo, consumerOffset, mQClientFactory.getClientId(), consumer.getConsumerGroupName(),
                    subscriptionData.getTopicOrQueue(), consumer.getDomain(), consumer.getConsumerId(), maxNums, consumer.getRecvBufSize(),
                    timeout, CommunicationMode.ASYNC, new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            if(null != pullResult && pullResult.getPullStatus() == PullStatus.FOUND){
                                ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                pullAPIWrapper.processPullResult(pullResult,relationInfo);
                                pullResult.setMessageQueue(brokerInfo);
                            }
                            // A failing ack is only logged, so the caller's onSuccess still runs.
                            try {
                                TLQPullConsumerAbstract.this.autoConsumerAck(consumer, pullResult, brokerInfo, pullType);
                            } catch (Exception e) {
                                log.error("the consumer [{}] ack exception: {} ", consumer.getConsumerId(),e);
                            }
                            pullCallback.onSuccess(pullResult);
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (e instanceof TLQBrokerException){
                                TLQBrokerException brokerException = (TLQBrokerException)e;
                                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    });
        } catch (TLQBrokerException e) {
            // A broker exception thrown while sending is rethrown wrapped as TLQClientException;
            // listener errors go to onException instead.
            log.error("consumer pullAsync unknow exception", e);
            throw new TLQClientException("pullAsync unknow exception", e);
        }
    }

    public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer) {
        mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * Does work only in RUNNING, so a second call or a call on an unstarted instance does nothing.
     * It unregisters locally, then from brokers for TCP, then shuts the factory down.
     */
    public synchronized void shutdown(TLQConsumerPullInner consumer) {
        switch (this.serviceState) {
            case RUNNING:
                mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                if (consumer.getProtocolType() == ProtocolType.TCP){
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

    public PullAPIWrapper getPullAPIWrapper() {
        return pullAPIWrapper;
    }

    /**
     * Always asynchronous, on the first broker whose id equals the selector's, and never touches
     * the fan-out queue. No match throws before any request is sent.
     */
    protected void pullMessageImpl(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback pullCallback, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        PullResult pullResult = null;
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = getConsumerOffset(pullType, offset);
        //获取brokers
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        //校验批量拉取消息数量maxNums
        maxNums = Validators.checkPullMaxNums(consumer, maxNums);

        List<TopicBrokerInfo> infoList = brokerInfos.stream().filter(o -> o.getBrokerId() == brokerSelector.getBrokerId()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(infoList)){
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +
                    consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId [" + brokerSelector.getBrokerId() +  "]", null);
        }
        SubscriptionData subscriptionData = this.getSubscriptionInner();
        this.publicPullAsync(pullType, consumerOffset, infoList.iterator().next(), subscriptionData, consumer, maxNums, pullCallback, timeout);

    }

    /**
     * Synchronous file pull from the first broker matching the selector's id; the result may be
     * null on a connection failure, and the fan-out queue is not used.
     */
    protected DownloadResult pullFileMessageImpl(BrokerSelector brokerSelector, String path, PullType pullType, long offset, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        DownloadResult downloadResult = null;
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        //同步拉去文件
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(),
                consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        if(null != brokerInfos && !brokerInfos.isEmpty()){
            List<TopicBrokerInfo> infoList = brokerInfos.stream().filter(o -> o.getBrokerId() == brokerSelector.getBrokerId()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(infoList)){
                throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +
                        consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId [" + brokerSelector.getBrokerId() +  "]", null);
            }

            //校验消费者的offset
            long consumerOffset = getConsumerOffset(pullType, offset);
            path = Validators.checkConsumerFilePath(path);
            downloadResult = this.publicFileSync(path, pullType, consumerOffset, infoList.iterator().next(), consumer, timeout);
        }else{
            throw new TLQClientException("TopicBrokerInfo is null", null);
        }
        return downloadResult;
    }

    /**
     * Asynchronous file pull from the first broker matching the selector's id; the callback must
     * be non-null and is checked before the route lookup.
     */
    protected void pullFileMessageImpl(BrokerSelector brokerInfo, String path, PullType pullType, long offset, final long timeout, DownloadCallback callback, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        if (null == callback) {
            log.error("pull file message DownloadCallback is null");
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(),
                consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);

        if(null != brokerInfos && !brokerInfos.isEmpty()){
            List<TopicBrokerInfo> infoList = brokerInfos.stream().filter(o -> o.getBrokerId() == brokerInfo.getBrokerId()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(infoList)){
                throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +
                        consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId [" + brokerInfo.getBrokerId() +  "]", null);
            }

            // 校验消费者的文件存储路径
            path = Validators.checkConsumerFilePath(path);
            long consumerOffset = getConsumerOffset(pullType, offset);
            this.publicFileAsync(path, pullType, consumerOffset, infoList.iterator().next(), consumer, timeout, callback);
        }else {
            log.error("pull file message broker is null");
            throw new TLQClientException("pull file message broker is null", null);
        }
    }

    /**
     * Synchronous message pull from the first broker matching the selector's id, bypassing the
     * queue; it returns null on a connection failure.
     */
    protected PullResult pullMessageImpl(BrokerSelector brokerInfo, PullType pullType, long offset, int maxNums, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        PullResult pullResult = null;
        makeSureStateOK();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = getConsumerOffset(pullType, offset);
        //获取brokers
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        Validators.checkPullMessageType(brokerInfos, pullType);
        //校验批量拉取消息数量maxNums
        maxNums = Validators.checkPullMaxNums(consumer, maxNums);
        List<TopicBrokerInfo> infoList = brokerInfos.stream().filter(o -> o.getBrokerId() == brokerInfo.getBrokerId()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(infoList)){
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" +
                    consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId [" + brokerInfo.getBrokerId() +  "]", null);
        }
        pullResult = this.publicPullSync(pullType, consumerOffset, infoList.iterator().next(), consumer, maxNums, timeout);
        return pullResult;
    }
}
