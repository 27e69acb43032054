/*
 * Adapts a TLQProducer to the shared send routines of TLQProducerAbstract. Each send variant
 * forwards to a base routine and passes this instance as the TLQProducerInner. Those routines then
 * read configuration back through the getters at the end, which delegate to the owning
 * TLQProducer. Synchronous variants pass CommunicationMode.SYNC with a null callback and return a
 * result; callback variants hand off to the base async routines and return nothing. The interface
 * methods not written here (fault updates, queue selection, broker registration) are inherited
 * from the base class.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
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
 * @description: 话题生产者实现
 **/

public class TLQProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static Logger log = LoggerFactory.getLogger(TLQProducerImpl.class);

    /**
     * The user-facing producer that owns this instance; it is the only source of configuration for
     * the getters below.
     */
    private final TLQProducer tlqTopicProducer;

    public TLQProducerImpl(TLQProducer tlqTopicProducer) {
        this.tlqTopicProducer = tlqTopicProducer;
    }

    public void start() throws TLQClientException {
        // Starts the base machinery with the owner's client configuration and this instance as the
        // view the base reads settings from.
        this.start(true, this.tlqTopicProducer.getClientConfig(), this);
    }

    public void shutdown() {
        // Passes the async sender executor held by the base class to the base shutdown, together
        // with this instance.
        shutdown(true, this, this.getAsyncSenderExecutor());
    }

    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Synchronous path: SYNC mode and a null callback, so the outcome comes back as the return
        // value.
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        // Returns once the base async routine has the message; the outcome is delivered to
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
        // The synchronous multi-file send also hands the base routine the async sender executor,
        // alongside SYNC mode and a null callback.
        return sendMultiFileDefaultImpl(message, CommunicationMode.SYNC, null, this, getAsyncSenderExecutor(), timeout);
    }

    public void sendMultiFile(FileMessage message, SendFileCallback callback,long timeout) throws Exception {
        sendMultiFileAsync(message, callback, timeout, this);
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Time spent validating is charged against the caller's timeout. With timeout 3000 ms and
        // validation taking 12 ms, the batch is sent with 2988 ms left. If validation takes longer
        // than the whole timeout, the call throws before anything is sent.
        long beginStartTime = System.currentTimeMillis();
        // Validation is given this instance as well as the messages.
        Validators.checkBatchMessage(messages,this);
        long costTime = System.currentTimeMillis() - beginStartTime;
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }
        // Passes the remaining budget, not the original timeout.
        return this.sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null,
                timeout - costTime, this);
    }


    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback,
                          long timeout) throws TLQClientException, RemotingException,
            InterruptedException {
        // No timing or validation happens here; the full timeout goes straight to the base async
        // routine.
        this.sendBatchAsync(messages, sendCallback, timeout, this);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Replaces the callback executor on the remoting client reached through the base class's
        // client factory.
        this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient()
                .setCallbackExecutor(callbackExecutor);
    }

    public TLQProducer getTLQTopicProducer() {
        return tlqTopicProducer;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        // Turns latency-based fault handling in the base class's fault strategy on or off.
        this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    /**
     * The getters from here down form the TLQProducerInner view. Each reads the owner's value at
     * call time, so setters called on the owner after construction are seen by later sends.
     */
    @Override
    public int getPutGet() {
        return getTLQTopicProducer().getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        return tlqTopicProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return tlqTopicProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return tlqTopicProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Unregisters this producer from the given broker entry through the client factory, keyed
        // by the owner's producer id.
        this.getmQClientFactory().removeAndUnRegisterBroker(tlqTopicProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return getTLQTopicProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return tlqTopicProducer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {
        return tlqTopicProducer.getUdpMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr() {
        return tlqTopicProducer.getNamesrvAddr();
    }

    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFileFailed();
    }

    @Override
    public long getSendFileTimeout() {
        return tlqTopicProducer.getSendFileTimeout();
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        return tlqTopicProducer.getBreakPointTrans();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return tlqTopicProducer.getClientRegisterType();
    }


}
