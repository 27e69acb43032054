/*
 * Provides the public producer: it holds the sending configuration (group, generated id, timeouts,
 * size limits, retry count and mode settings) and forwards every start, shutdown and send call to
 * a TLQProducerImpl created in the constructor. The impl receives this object, so it can read the
 * settings back through the getters. Overloads without a timeout fill in sendMsgTimeout for single
 * messages and sendBatchMsgTimeout for batches, while both file methods take the caller's timeout.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class TLQProducer extends ClientConfig implements ITLQProducer {
    /**
     * Marked transient so Java serialization skips it, and final so each producer keeps the one
     * impl built in its constructor.
     */
    protected final transient TLQProducerImpl defaultMQProducerImpl;
    private static Logger log = LoggerFactory.getLogger(TLQProducer.class);

    /**
     * Producer group this producer instance belongs to.
     */
    private String producerGroup;

    /**
     * 发送者id，初始化时随机生成
     */
    private String producerId;

    /**
     * Has no setter here, so getPutGet always returns 0.
     */
    private int putGet = 0;

    /**
     * 发送普通消息时的超时时间，默认3s
     */
    private int sendMsgTimeout = 3000;

    /**
     * 发送文件时的超时时间，默认3s
     */
    private int sendFileTimeout = 3000;

    /**
     * 发送批量消息时的超时时间，默认3s
     */
    private int sendBatchMsgTimeout = 3000;

    /**
     * 发送文件失败后的再次发送次数
     */
    private int retryTimesWhenSendFileFailed = 3;

    /**
     * 压缩消息体的阈值，默认4k
     */
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    /**
     * 消息的最大长度
     */
    private int maxMessageSize = 1024 * 1024 * 4;

    /**
     * UDP 最大发送包大小
     */
    private int udpMaxMessageSize = 1500;

    /**
     * 断点续传
     */
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    /**
     * 调用模式
     */
    private ModeType modeType = ModeType.TOPIC;

    /**
     * 注册模式
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Constructor using the default producer group.
     */
    public TLQProducer() {
        // Delegates so the default group "DEFAULT_PRODUCER" goes through the same id and impl
        // setup.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying producer group.
     *
     * @param producerGroup Producer group, see the name-sake field.
     */
    public TLQProducer(String producerGroup) {
        // Group and id are assigned before the impl is built, so both are already set when the
        // impl receives this.
        this.producerGroup = producerGroup;
        // A new random id per instance, from MessageIdUtils with argument 16.
        this.producerId = MessageIdUtils.getRandomUUID(16);
        this.defaultMQProducerImpl = new TLQProducerImpl(this);
    }

    @Override
    public void start() throws TLQClientException {
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Widens the int timeout, 3000 ms by default, to the long parameter; the getter is read on
        // every call, so a later setSendMsgTimeout affects the next send.
        return this.defaultMQProducerImpl.send(msg, getSendMsgTimeout());
    }

    @Override
    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // The callback form uses the same default timeout as the blocking send.
        this.defaultMQProducerImpl.send(msg, sendCallback, getSendMsgTimeout());
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messageList) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Reads sendBatchMsgTimeout directly rather than through its getter; the default is 3000
        // ms.
        return this.defaultMQProducerImpl.sendBatch(messageList, this.sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messageList, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(messageList, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messageList, final SendBatchCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // Same default batch timeout as the blocking batch overload.
        this.defaultMQProducerImpl.sendBatch(messageList, sendCallback, this.sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> messageList, final SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messageList, sendCallback, timeout);
    }

    /**
     * Set custom executor to serve asynchronous callback invocation.
     *
     * @param callbackExecutor Thread pool to server.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Forwarded to the impl at call time rather than stored on this object.
        defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    /**
     * Set custom executor to serve asynchronous sender.
     *
     * @param asyncSenderExecutor Thread pool to server.
     */
    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        // Also forwarded straight to the impl, with no copy kept here.
        defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    public BreakPointState getBreakPointTrans() {
        return breakPointTrans;
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    /**
     * Changing the group after construction updates only this field; the producer id stays as
     * generated.
     */
    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }


    public int getRetryTimesWhenSendFileFailed() {
        return retryTimesWhenSendFileFailed;
    }

    /**
     * Default 3; stored and returned as given, with no range check.
     */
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

    /**
     * Default 4096 (1024 * 4); stored and returned as given.
     */
    public int getCompressMsgBodyOverHowmuch() {
        return compressMsgBodyOverHowmuch;
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
    }

    /**
     * No setter exists for maxMessageSize, so it stays 4194304 bytes (1024 * 1024 * 4); the UDP
     * limit below likewise stays 1500.
     */
    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    /**
     * Exposes the impl itself, so callers can reach operations this class does not forward.
     */
    public TLQProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    /**
     * Set once in the constructor with no setter, so the id never changes for this instance.
     */
    public String getProducerId() {
        return producerId;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    public int getPutGet() {
        return putGet;
    }

    /**
     * Fixed at PUBLISH_SUBSCRIBE with no setter, while modeType (default TOPIC) can be changed.
     */
    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    /**
     * Not stored here: the flag goes straight to the impl, so this class has no matching getter.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }
}
