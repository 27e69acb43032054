/*
 * Queue-mode producer implementation that forwards each send variant to the shared routines of
 * TLQProducerAbstract. It passes itself as the TLQProducerInner, and the settings those routines
 * read come from the owning TLQPairProducer at call time. Synchronous variants use
 * CommunicationMode.SYNC with a null callback, and callback variants return once the base async
 * routine takes the work. start refuses the UDP protocol before calling the base start, and both
 * batch paths validate the messages first.
 */
package com.pelbevia.client.producer.pair;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * @description: 队列生产者实现
 **/

public class TLQPairProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static Logger log = LoggerFactory.getLogger(TLQPairProducerImpl.class);

    /**
     * The owning producer; every getter below reads its current value through it.
     */
    private final TLQPairProducer defaultMQProducer;

    public TLQPairProducerImpl(TLQPairProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;

    }

    public void start() throws TLQClientException {
        // getProtocolType reads the owner's inherited client configuration. With UDP, start throws
        // TLQClientException with code 10008, and the base start is never reached.
        if (this.getProtocolType() == ProtocolType.UDP) {
            throw new TLQClientException(10008, "UDP模式下 暂时不支持队列发送信息!");
        }
        // Reached only for non-UDP protocols; passes the owner's client configuration and this
        // instance to the base start.
        this.start(true, this.defaultMQProducer.getClientConfig(), this);
    }

    public void shutdown() {
        // Passes the async sender executor held by the base class to the base shutdown along with
        // this instance.
        shutdown(true, this, this.getAsyncSenderExecutor());
    }

    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // SYNC mode with a null callback, so the result is returned directly.
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        // Returns once the base async routine has the message; the outcome arrives through
        // sendCallback.
        this.sendAsync(msg, sendCallback, timeout, this);
    }

    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return sendFileDefaultImpl(message, CommunicationMode.SYNC, null, this, timeout);
    }

    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException {
        sendFileAsync(message, callback, timeout, this);
    }

    public SendFileResult sendMultiFile(FileMessage message, long timeout) throws Exception {
        // The synchronous multi-file send also passes the async sender executor to the base
        // routine.
        return sendMultiFileDefaultImpl(message, CommunicationMode.SYNC, null, this, getAsyncSenderExecutor(), timeout);
    }

    public void sendMultiFile(FileMessage message, SendFileCallback callback,long timeout) throws Exception {
        sendMultiFileAsync(message, callback, timeout, this);
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Validation must finish within the timeout. With timeout 5 and validation taking 8 ms, 5
        // < 8, so the call throws RemotingTooMuchRequestException before sending. Equal values
        // pass.
        long beginStartTime = System.currentTimeMillis();
        Validators.checkBatchMessage(messages,this);
        long costTime = System.currentTimeMillis() - beginStartTime;
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }
        // Hands the base routine the caller's timeout as given.
        return this.sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null,
                timeout, this);
    }


    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback,
                          long timeout) throws TLQClientException, RemotingException,
            InterruptedException {
        // Validation runs on the caller's thread before the async hand-off, so anything it throws
        // reaches the caller directly rather than the callback.
        Validators.checkBatchMessage(messages,this);
        this.sendBatchAsync(messages, sendCallback, timeout, this);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Replaces the callback executor on the remoting client reached through the base class's
        // client factory.
        this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient()
                .setCallbackExecutor(callbackExecutor);
    }

    public TLQPairProducer getDefaultMQProducer() {
        return defaultMQProducer;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable){
        // Turns latency-based fault handling in the base class's fault strategy on or off.
        this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }


    /**
     * Each getter from here down reads the owner's current value, so changes made through the
     * owner's setters reach later sends.
     */
    @Override
    public int getPutGet() {
        return getDefaultMQProducer().getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        return defaultMQProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return defaultMQProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return defaultMQProducer.getDomain();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return defaultMQProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return defaultMQProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Unregisters this producer from the given broker entry through the client factory, keyed
        // by the owner's producer id.
        this.getmQClientFactory().removeAndUnRegisterBroker(
                defaultMQProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return getDefaultMQProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return defaultMQProducer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {
        return defaultMQProducer.getUdpMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr() {
        return defaultMQProducer.getNamesrvAddr();
    }

    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return defaultMQProducer.getRetryTimesWhenSendFileFailed();
    }

    @Override
    public long getSendFileTimeout() {
        return defaultMQProducer.getSendFileTimeout();
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        return defaultMQProducer.getBreakPointTrans();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQProducer.getClientRegisterType();
    }




}
