/*
 * User-facing queue producer that holds configuration (client settings are inherited from
 * ClientConfig). It forwards each lifecycle and send call to a TLQPairProducerImpl built in the
 * constructor. The impl keeps a reference back to this object and reads settings through the
 * getters here whenever it needs them, so a setter affects sends made after it. Overloads without
 * a timeout fill in sendMsgTimeout or sendBatchMsgTimeout, while file sends always take an
 * explicit timeout. Starting is refused by the impl when the configured protocol is UDP.
 */
package com.pelbevia.client.producer.pair;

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
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * @description: 队列生产者
 **/

public class TLQPairProducer extends ClientConfig implements ITLQProducer {
    /**
     * 内部实现
     */
    protected final transient TLQPairProducerImpl defaultMQProducerImpl;

    /**
     * 日志
     */
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * 生产者组名
     */
    private String producerGroup;

    /**
     * Set once in the constructor; changing the group name later does not change it.
     */
    private String producerId;
    /**
     * 默认使用队列模式
     */
    private ModeType modeType = ModeType.QUEUE;

    /**
     * 发送消息超时时间
     */
    private int sendMsgTimeout = 3000;

    /**
     * Not used by the file-send methods here, which take their own timeout argument; the impl
     * reports it to the shared file code through getSendFileTimeout.
     */
    private int sendFileTimeout = 3000;

    /**
     * Default for the sendBatch overloads without a timeout. It is in milliseconds, since the impl
     * compares timeouts against elapsed System.currentTimeMillis time.
     */
    private int sendBatchMsgTimeout = 3000;


    /**
     * 发送文件失败重试次数
     */
    private int retryTimesWhenSendFileFailed = 3;

    /**
     * 压缩消息大小阈值
     */
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    /**
     * 最大消息大小
     */
    private int maxMessageSize = 1024 * 1024 * 4;
    /**
     * udp模式下能发最大消息字节数
     */
    private int udpMaxMessageSize = 1500;
    /**
     * 文件发送策略
     */
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    /**
     * 生产者类型
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * No method of this class assigns it, so getPutGet reports 0.
     */
    private int putGet = 0;

    /**
     * Default constructor.
     */
    public TLQPairProducer() {
        // Falls back to the group name DEFAULT_PRODUCER.
        this("DEFAULT_PRODUCER");
    }

    /**
     * @param producerGroup Producer group，see the name-sake field.
     */
    public TLQPairProducer(final String producerGroup) {
        this.producerGroup = producerGroup;
        // A random id from MessageIdUtils, generated once per producer.
        this.producerId = MessageIdUtils.getRandomUUID(16);
        // Built last, after the group and id are set, and given this object as its configuration
        // source. The field is final, so each producer has exactly one impl.
        defaultMQProducerImpl = new TLQPairProducerImpl(this);
    }

    @Override
    public void start() throws TLQClientException {
        // The impl checks the protocol type first and throws instead of starting when it is UDP.
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The overload without a timeout applies sendMsgTimeout, which is 3000 unless changed.
        return this.defaultMQProducerImpl.send(msg, sendMsgTimeout);
    }

    @Override
    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException{
        // Async form using sendMsgTimeout; it returns before the outcome reaches sendCallback.
        this.defaultMQProducerImpl.send(msg,sendCallback,sendMsgTimeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    public SendFileResult sendFile(FileMessage message, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Uses the caller's timeout, not sendFileTimeout.
        return this.defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    /**
     * Only the callback form of multi-file sending is exposed at this level.
     */
    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout) throws Exception {
        this.defaultMQProducerImpl.sendMultiFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> msgs)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Uses sendBatchMsgTimeout; inside the impl, batch validation must finish within this
        // budget or the call throws.
        return this.defaultMQProducerImpl.sendBatch(msgs, sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> msgs, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(msgs, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback)
            throws TLQClientException, RemotingException, InterruptedException {
        // Async batch with sendBatchMsgTimeout; the impl validates the batch before handing it
        // off.
        this.defaultMQProducerImpl.sendBatch(msgs, sendCallback, sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(msgs, sendCallback, timeout);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Reaches the remoting client through the impl's client factory.
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        // The setter is inherited by the impl from TLQProducerAbstract; that executor is also what
        // the impl's shutdown passes on.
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

    public int getSendFileTimeout() {
        return sendFileTimeout;
    }

    /**
     * Takes an int, while the impl reports it to the shared code as a long.
     */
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

    /**
     * Default is 1024 * 4 = 4096.
     */
    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
    }

    /**
     * No setter exists here, so this stays PUBLISH_SUBSCRIBE as initialized.
     */
    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    /**
     * Default is 1024 * 1024 * 4 = 4194304.
     */
    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    /**
     * Default is 1500.
     */
    public void setUdpMaxMessageSize(int udpMaxMessageSize) {
        this.udpMaxMessageSize = udpMaxMessageSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    /**
     * Defaults to ModeType.QUEUE.
     */
    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public TLQPairProducerImpl getDefaultMQProducerImpl() {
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

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable){
        // Forwards to the impl, which toggles the fault strategy held by its base class.
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }
}
