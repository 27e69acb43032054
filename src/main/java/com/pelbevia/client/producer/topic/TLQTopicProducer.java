/*
 * Lets an application set producer options and send single messages, files and batches. It holds
 * the settings itself and forwards every send, start and shutdown call to one
 * TLQTopicProducerImpl, which it builds in its constructor and hands a reference to itself. That
 * impl reads group, mode, sizes, timeouts and resume state back through this object's getters
 * instead of copying them. A setter therefore takes effect on whatever call the impl makes next
 * that reads the value. Overloads without a timeout fill in the stored default for their kind of
 * send.
 */
package com.pelbevia.client.producer.topic;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.ITLQProducer;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Extending ClientConfig supplies the settings the impl reads but this class does not declare,
 * such as getDomain, getNamesrvAddr, getProtocolType, getRetryTimesWhenSendFailed and
 * getClientConfig.
 */
public class TLQTopicProducer extends ClientConfig implements ITLQProducer {

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Built once in the constructor and never replaced, so the producer and its impl stay paired
     * for life; transient keeps it out of Java serialization.
     */
    protected final transient TLQTopicProducerImpl defaultMQProducerImpl;

    private String producerGroup;

    /**
     * Set once per instance in the constructor; the impl uses it as this producer's identity, for
     * example when removing a broker registration.
     */
    private String producerId;

    // 发布或订阅方式
    private int putGet = 0;

    // 单条消息发送超时时间
    private int sendMsgTimeout = 3000;

    // 发送文件超时时间
    private int sendFileTimeout = 3000;

    /**
     * Default timeout in milliseconds for the batch overloads that take no timeout.
     */
    private int sendBatchMsgTimeout = 3000;

    // 发送文件失败重试次数
    private int retryTimesWhenSendFileFailed = 3;

    /**
     * 消息体的压缩限制阈值
     */
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    /**
     * Maximum message size for TCP
     */
    private int maxMessageSize = 1024 * 1024 * 4;

    /**
     * Maximum message size for UDP
     */
    private int udpMaxMessageSize = 1500;

    // 断点续传状态, 默认开启断点续传
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    // 发布或队列
    private ModeType modeType = ModeType.TOPIC;

    // 客户端连接类型
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;


    /**
     * Constructor using the default producer group.
     */
    public TLQTopicProducer() {
        // Every producer built with the no-argument constructor shares this group name.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying the producer group.
     *
     * @param producerGroup 生产者组
     */
    public TLQTopicProducer(final String producerGroup) {
        this.producerGroup = producerGroup;

        // Generated before the impl exists, so the id is fixed by the time the impl can read it.
        this.producerId = MessageIdUtils.getRandomUUID(16);
        // Passing this from inside the constructor is workable because the impl's constructor only
        // stores the reference; it reads settings through getters later.
        this.defaultMQProducerImpl = new TLQTopicProducerImpl(this);
    }

    @Override
    public void start() throws TLQClientException {
        // Starting the impl starts the shared client machinery.
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The getter is read on each call, so a later setSendMsgTimeout changes every following
        // send; the default is 3000 ms.
        return this.defaultMQProducerImpl.send(msg, this.getSendMsgTimeout());
    }

    @Override
    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback)
            throws TLQClientException, RemotingException, InterruptedException {
        // The outcome is reported to sendCallback rather than returned; the default timeout is
        // read on each call as in the synchronous form.
        this.defaultMQProducerImpl.send(msg, sendCallback, this.getSendMsgTimeout());
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    public SendFileResult sendFile(FileMessage message, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The caller's timeout is used as given; sendFileTimeout is exposed to the impl separately
        // through getSendFileTimeout.
        return this.defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQProducerImpl.sendFile(message, callback, timeout);
    }


    @Override
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Reads the batch default field directly, which holds the same value
        // getSendBatchMsgTimeout returns.
        return this.defaultMQProducerImpl.sendBatch(messages, sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(messages, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, timeout);
    }

    /**
     * Reaches the remoting client through the client factory held by the impl, so callbacks run on
     * the given executor.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    /**
     * Stored on the impl, which hands the same executor to its shutdown and multi-file sends.
     */
    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    /**
     * CONTINUATION by default, as set where the field is declared.
     */
    public BreakPointState getBreakPointTrans() {
        return breakPointTrans;
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public int getRetryTimesWhenSendFileFailed() {
        return retryTimesWhenSendFileFailed;
    }

    public void setRetryTimesWhenSendFileFailed(int retryTimesWhenSendFileFailed) {
        this.retryTimesWhenSendFileFailed = retryTimesWhenSendFileFailed;
    }

    public int getSendFileTimeout() {
        return sendFileTimeout;
    }

    public void setSendFileTimeout(int sendFileTimeout) {
        this.sendFileTimeout = sendFileTimeout;
    }

    public int getSendMsgTimeout() {
        return sendMsgTimeout;
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.sendMsgTimeout = sendMsgTimeout;
    }

    public int getCompressMsgBodyOverHowmuch() {
        return compressMsgBodyOverHowmuch;
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    public void setUdpMaxMessageSize(int udpMaxMessageSize) {
        this.udpMaxMessageSize = udpMaxMessageSize;
    }

    /**
     * TOPIC unless changed; the impl reports this value as its mode.
     */
    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public TLQTopicProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    /**
     * Always returns 0, because nothing in this class assigns putGet after its initializer.
     */
    public int getPutGet() {
        return putGet;
    }

    /**
     * Always PUBLISH_SUBSCRIBE, because this class has no setter for it.
     */
    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    /**
     * Forwards to the fault strategy held by the impl; this class keeps no copy of the flag.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }
}
