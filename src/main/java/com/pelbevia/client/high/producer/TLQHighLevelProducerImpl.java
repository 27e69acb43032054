/*
 * Collects sent messages into batches and ships each batch asynchronously. send validates a
 * message and adds it to a shared BatchMessageContainerImpl; a full or overflowing batch is
 * flushed at once, and a scheduled task flushes whatever is waiting every
 * batchingMaxPublishDelayMs. A flush empties the container and submits the batch to the async
 * sender executor, which sends it synchronously and then fires each message's callback. All
 * container access happens under this object's monitor, which send, the timer task and shutdown
 * share. start must come before send, and shutdown flushes before stopping.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.high.batch.BatchMessageContainerBase;
import com.pelbevia.client.high.batch.BatchMessageContainerImpl;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TLQHighLevelProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static Logger log = LoggerFactory.getLogger(TLQHighLevelProducerImpl.class);

    private final TLQHighLevelProducer tlqTopicProducer;
    private final BatchMessageContainerBase batchMessageContainer = new BatchMessageContainerImpl();
    /**
     * A single named thread that only runs the periodic flush. The network send itself happens on
     * the async sender executor.
     */
    private final ScheduledExecutorService sendMessageExecutorService;

    public TLQHighLevelProducerImpl(TLQHighLevelProducer tlqTopicProducer) {
        this.tlqTopicProducer = tlqTopicProducer;
        this.sendMessageExecutorService = Executors
                .newSingleThreadScheduledExecutor(r -> new Thread(r, "TLQHighLevelSendThread"));

    }


    public void start() throws TLQClientException {
        // Set before the timer is scheduled, so the first flush already finds the container bound
        // to the producer.
        batchMessageContainer.setProducer(tlqTopicProducer);
        super.start(true, this.tlqTopicProducer.getClientConfig(), this);
        // Initial delay is 0 and the period is taken from the producer at this moment. The whole
        // body is caught because an exception escaping a scheduleAtFixedRate task cancels all its
        // later runs.
        sendMessageExecutorService.scheduleAtFixedRate(() -> {
            try {
                // Uses the same monitor as send and shutdown, so a timer flush never interleaves
                // with an add to the container. The state check skips flushing whenever the
                // service is not RUNNING.
                synchronized (TLQHighLevelProducerImpl.this) {
                    if (getServiceState() != ServiceState.RUNNING) {
                        return;
                    }
                    batchMessageAndSend();
                }
            } catch (Exception e) {
                log.error("ScheduledTask batchMessageAndSend exception", e);
            }
        }, 0, tlqTopicProducer.getBatchingMaxPublishDelayMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * A batch still in the container when this runs is handed to the async sender, which is
     * given up to the send timeout to finish before the producer shuts down.
     */
    public void shutdown() {
        synchronized (this) {
            batchMessageAndSend();
        }
        ExecutorService executor = getAsyncSenderExecutor();
        executor.shutdown();
        try {
            // An interrupt during this wait is re-flagged on the thread rather than swallowed, and
            // shutdown carries on.
            executor.awaitTermination(tlqTopicProducer.getSendMsgTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.shutdown(true, this, executor);
        // The flush timer is stopped only after the client shutdown. A tick that runs in between
        // still checks the service state first.
        sendMessageExecutorService.shutdown();
    }


    public void send(Message msg, final SendCallback sendCallback)
            throws TLQClientException, RemotingException, InterruptedException {
        // Checked before validation, so a message sent while the service is not RUNNING never
        // reaches the container.
        if (this.getServiceState() != ServiceState.RUNNING) {
            throw new TLQClientException("The producer service state not OK, " + this.getServiceState(), null);
        }
        // 校验消息
        Validators.checkMessage(msg, this);
        // 设置发送信息
        setMessageInfo(msg, this);
        // Validation and setMessageInfo run outside the lock; only the container update is
        // serialized. Errors found up to here are thrown to the caller, while send failures reach
        // only the callback.
        synchronized (this) {
            batchAndSendMessage(msg, sendCallback);
        }
    }


    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }


    public TLQHighLevelProducer getTLQTopicProducer() {
        return tlqTopicProducer;
    }

    public void setSendLatencyFaultEnable(final boolean sendLatencyFaultEnable) {
        getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    /**
     * batchAndSendMessage:(批量发送消息). <br/>
     *
     * @param msg
     */
    private void batchAndSendMessage(Message msg, SendCallback callback) {
        // If the current batch lacks space for msg, that batch is flushed first and msg starts the
        // next one. If msg fits and add reports the batch full, the batch including msg is flushed
        // immediately instead of waiting for the timer.
        if (canAddToCurrentBatch(msg)) {
            boolean isBatchFull = batchMessageContainer.add(msg, callback);
            if (isBatchFull) {
                batchMessageAndSend();
            }
        } else {
            doBatchSendAndAdd(msg, callback);
        }
    }

    /**
     * canAddToCurrentBatch:(判断当前批量消息是否可以添加到). <br/>
     *
     * @param msg 消息对象
     * @return true 当前消息可以添加到此批次中；false 不可添加
     */
    private boolean canAddToCurrentBatch(Message msg) {
        return batchMessageContainer.haveEnoughSpace(msg);
    }

    private void doBatchSendAndAdd(Message msg, SendCallback callback) {
        batchMessageAndSend();
        batchMessageContainer.add(msg, callback);
    }

    /**
     * Does nothing on an empty container, so the timer can call it every tick. The container is
     * cleared after its messages and callbacks are taken, before the submit.
     */
    private void batchMessageAndSend() {
        if (!batchMessageContainer.isEmpty()) {
            List<Message> sendMsgs = batchMessageContainer.getSendMessages();
            Map<String, SendCallback> sendCallbackMap = batchMessageContainer.getSendCallbackMap();
            batchMessageContainer.clear();
            asyncSendBatch(sendMsgs, sendCallbackMap);
        }
    }

    private void asyncSendBatch(List<Message> sendMsgs, Map<String, SendCallback> sendCallbackMap) {
        getAsyncSenderExecutor().submit(() -> {
            SendBatchResult sendBatchResult = null;
            Exception exception = null;
            try {
                // Uses SYNC mode on an executor thread, so the submitting thread returns at once
                // while this thread blocks up to sendMsgTimeout for the whole batch.
                sendBatchResult = this.sendBatchDefaultImpl(sendMsgs, CommunicationMode.SYNC, null, tlqTopicProducer.getSendMsgTimeout(), this);
            } catch (Exception e) {
                exception = e;
            }
            for (Message sendMsg : sendMsgs) {
                // Callbacks are matched by message id, and a message with no registered callback
                // gets no notification.
                SendCallback sendCallback = sendCallbackMap.get(sendMsg.getMsgId());
                if (sendCallback != null) {
                    if (sendBatchResult != null) {
                        // Every message in a successful batch gets SEND_OK with its own id and the
                        // broker id of the batch result.
                        SendResult sendResult = new SendResult(SendStatus.SEND_OK, sendMsg.getMsgId(), sendBatchResult.getBrokerId());
                        sendCallback.onSuccess(sendResult);
                    } else {
                        if (exception == null) {
                            // A null result without an exception still fails the batch. One
                            // generic exception is created and shared by all remaining callbacks.
                            exception = new TLQClientException("消息发送失败", null);
                        }
                        sendCallback.onException(exception);
                    }
                }
            }
        });
    }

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

    /**
     * The file transfer, breakpoint and UDP settings are fixed at 0 or null for this producer.
     */
    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return 0;
    }

    @Override
    public long getSendFileTimeout() {
        return 0;
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        return null;
    }

    @Override
    public int getUdpMaxMessageSize() {
        return 0;
    }

    @Override
    public String getProducerId() {
        return tlqTopicProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Unregisters the broker from the client factory under this producer's random id.
        getmQClientFactory().removeAndUnRegisterBroker(tlqTopicProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return getTLQTopicProducer().getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return tlqTopicProducer.getClientRegisterType();
    }

    @Override
    public int getMaxMessageSize() {
        return this.tlqTopicProducer.getMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr() {
        return this.tlqTopicProducer.getNamesrvAddr();
    }
}
