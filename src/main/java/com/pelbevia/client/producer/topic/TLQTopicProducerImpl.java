/*
 * Does the sending work for a TLQTopicProducer. It inherits the send, file and batch routines from
 * TLQProducerAbstract and passes itself as the TLQProducerInner argument to each. The shared
 * routines then read settings back through the overrides here, each of which reads the owning
 * producer's current value. Synchronous methods pass CommunicationMode.SYNC with a null callback,
 * while callback methods go to the matching async routine. Both batch paths validate the messages
 * before anything is sent.
 */
package com.pelbevia.client.producer.topic;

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

public class TLQTopicProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducerImpl.class);

    /**
     * Back-reference to the producer that built this impl; the getters below read settings from it
     * instead of from local copies.
     */
    private final TLQTopicProducer tlqTopicProducer;


    public TLQTopicProducerImpl(final TLQTopicProducer tlqTopicProducer) {
        this.tlqTopicProducer = tlqTopicProducer;
    }

    public void start() throws TLQClientException {
        // Gives the base class the owner's client config and this object as the inner producer
        // that supplies per-producer settings.
        this.start(true, this.tlqTopicProducer.getClientConfig(), this);
    }

    public void shutdown() {
        // Hands the async sender executor to the base shutdown along with this object.
        this.shutdown(true, this, this.getAsyncSenderExecutor());
    }

    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The callback is null because in SYNC mode the result is returned to the caller.
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.sendAsync(msg, sendCallback, timeout, this);
    }

    public SendFileResult sendFile(FileMessage message, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.sendFileDefaultImpl(message, CommunicationMode.SYNC, null, this, timeout);
    }

    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException {
        this.sendFileAsync(message, callback, timeout, this);
    }

    @Deprecated
    public SendFileResult sendMultiFile(FileMessage message, long timeout) throws Exception {
        // Even the synchronous multi-file path is given the async sender executor.
        return this.sendMultiFileDefaultImpl(message, CommunicationMode.SYNC, null, this, this.getAsyncSenderExecutor(), timeout);
    }

    @Deprecated
    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout)
            throws Exception {
        this.sendMultiFileAsync(message, callback, timeout, this);
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The time taken to validate is measured so it can be taken out of the caller's timeout.
        long beginStartTime = System.currentTimeMillis();
        Validators.checkBatchMessage(messages, this);
        long costTime = System.currentTimeMillis() - beginStartTime;
        // Validation that takes longer than the whole timeout fails at once; for example, with
        // timeout 3000 ms and validation taking 3050 ms, RemotingTooMuchRequestException is
        // thrown. When validation takes exactly the timeout, the check passes and the send gets 0
        // ms.
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }
        // Only the time left is passed on; for example, with timeout 3000 ms and validation taking
        // 40 ms, the send gets 2960 ms.
        return this.sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null, timeout - costTime, this);
    }

    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // Validation runs here too, but its time is not subtracted, so the async send receives the
        // full timeout.
        Validators.checkBatchMessage(messages, this);
        this.sendBatchAsync(messages, sendCallback, timeout, this);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Sets the executor on the remoting client found through the client factory, which all
        // callbacks from that client share.
        this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public TLQTopicProducer getTLQTopicProducer() {
        return tlqTopicProducer;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    @Override
    public int getPutGet() {
        return this.getTLQTopicProducer().getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        return this.tlqTopicProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return this.tlqTopicProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return this.tlqTopicProducer.getDomain();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return this.tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return tlqTopicProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Uses the owner's producer id so the factory removes and unregisters only this producer's
        // entry for that broker.
        this.getmQClientFactory().removeAndUnRegisterBroker(tlqTopicProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return this.getTLQTopicProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return this.tlqTopicProducer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {
        return this.tlqTopicProducer.getUdpMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr() {
        return this.tlqTopicProducer.getNamesrvAddr();
    }

    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return this.tlqTopicProducer.getRetryTimesWhenSendFileFailed();
    }

    @Override
    public long getSendFileTimeout() {
        // The int setting is widened to long to match this interface method.
        return this.tlqTopicProducer.getSendFileTimeout();
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        // Returns the owner's current resume setting, which is CONTINUATION unless changed on the
        // producer.
        return this.tlqTopicProducer.getBreakPointTrans();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.tlqTopicProducer.getClientRegisterType();
    }
}
