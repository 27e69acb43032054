/*
 * Public producer facade that keeps configuration and forwards every lifecycle and send call to a
 * JMSPairProducerImpl, which the constructor builds with a reference to this object. Overloads
 * without a timeout take it from sendMsgTimeout for single and one-way messages, or from
 * sendBatchMsgTimeout for batches; both default to 3000. The getters share their names with
 * methods in JMSProducerInner, and the setters change the values in place. The executors and the
 * latency-fault switch are not kept here at all but go straight to the implementation.
 */
package com.daldario.client.producer.pair;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.producer.JMSProducer;
import com.daldario.client.producer.SendBatchCallback;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendFileCallback;
import com.daldario.client.producer.SendFileResult;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.topic.JMSTopicProducer;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Implements JMSProducer purely by delegation, while the inherited ClientConfig supplies settings
 * from outside this file.
 */
public class JMSPairProducer extends ClientConfig implements JMSProducer {
    // 生产者实现类
    protected final transient JMSPairProducerImpl defaultMQProducerImpl;

    // 日志记录器
    private static Logger log = LoggerFactory.getLogger(JMSTopicProducer.class);

    // 生产者组
    private String producerGroup;

    // 唯一生产者id
    private String producerId;


    /**
     * This field is private, has no setter and is never written in this class, so getPutGet always
     * returns 0.
     */
    private int putGet = 0;

    // 发送消息默认超时时间
    private int sendMsgTimeout = 3000;

    // 发送批量消息默认超时时间
    private int sendBatchMsgTimeout = 3000;

    // 发送文件默认失败重试次数
    private int retryTimesWhenSendFileFailed = 3;

    // 消息压缩的大小阈值
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    // 设置消息的最大大小
    private int maxMessageSize = 1024 * 1024 * 4;

    // UDP 消息的最大大小
    private int udpMaxMessageSize = 1024 * 1;

    // 断点续传模式
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    /**
     * Defaults to QUEUE, and setModeType can replace it.
     */
    private ModeType modeType = ModeType.QUEUE;

    /**
     * Fixed at PUBLISH_SUBSCRIBE, because the field has a getter but no setter.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;


    /**
     * Delegates with the group name DEFAULT_PRODUCER.
     */
    public JMSPairProducer() {
        this("DEFAULT_PRODUCER");
    }


    /**
     * The group and id are set first, so they already hold values when the implementation is
     * constructed with this.
     */
    public JMSPairProducer(final String producerGroup) {
        this.producerGroup = producerGroup;
        // Assigned only here, and with no setter the id stays fixed for the object's lifetime.
        this.producerId = MessageIdUtils.getRandomUUID(16);
        // Field initializers run before the constructor body, so the defaults above, such as the
        // 3000 timeouts, are already in place when this is handed over.
        defaultMQProducerImpl = new JMSPairProducerImpl(this);
    }

    @Override
    public void start() throws JMSClientException {
        // Start and shutdown belong entirely to the implementation, and this class keeps no
        // started flag of its own.
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Reads sendMsgTimeout at call time, so a later setSendMsgTimeout affects every send made
        // after it.
        return this.defaultMQProducerImpl.send(msg, this.sendMsgTimeout);
    }

    @Override
    public SendResult send(Message msg, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public SendResult sendOneway(Message msg) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // One-way sends reuse sendMsgTimeout, because there is no separate one-way timeout field.
        return this.defaultMQProducerImpl.sendOneway(msg, this.sendMsgTimeout);
    }

    @Override
    public SendResult sendOneway(Message msg, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendOneway(msg, timeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback) throws JMSClientException, RemotingException, InterruptedException {
        // Uses the same default timeout as the synchronous send, and the result arrives through
        // sendCallback instead of a return value.
        this.defaultMQProducerImpl.send(msg, sendCallback, this.sendMsgTimeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout) throws JMSClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    /**
     * Files have no default-timeout overload, so callers always supply the timeout themselves.
     */
    @Override
    public SendFileResult sendFile(FileMessage message, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        return this.defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
        this.defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    /**
     * Not part of JMSProducer, so callers reach it only through this concrete type. It declares
     * the broad throws Exception.
     */
    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout) throws Exception {
        this.defaultMQProducerImpl.sendMultiFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Batch forms use sendBatchMsgTimeout, which can be set apart from the single-message
        // timeout.
        return this.defaultMQProducerImpl.sendBatch(messages, this.sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(messages, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws JMSClientException, RemotingException, InterruptedException {
        // Callback batch form with the same batch default timeout.
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, this.sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws JMSClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, timeout);
    }

    @Override
    public SendBatchResult sendBatchOneway(Collection<Message> messages) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // One-way batches also fall back to the batch timeout.
        return this.defaultMQProducerImpl.sendBatchOneway(messages, this.sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatchOneway(Collection<Message> messages, long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatchOneway(messages, timeout);
    }

    /**
     * The executor is passed on without being stored, so this class offers no getter for it.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    /**
     * Passed straight to the implementation, like the callback executor.
     */
    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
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

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public int getRetryTimesWhenSendFileFailed() {
        return retryTimesWhenSendFileFailed;
    }

    public void setRetryTimesWhenSendFileFailed(int retryTimesWhenSendFileFailed) {
        this.retryTimesWhenSendFileFailed = retryTimesWhenSendFileFailed;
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

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Has no setter, so it stays at 1024 (1024 * 1) for this object.
     */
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
     * Returns the implementation object itself, so callers can reach operations this facade does
     * not wrap.
     */
    public JMSPairProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    /**
     * Forwarded without being stored, so the current value can only be read from the
     * implementation.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }
}
