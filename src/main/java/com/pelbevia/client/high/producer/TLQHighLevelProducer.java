/*
 * Holds the settings of a batching producer and forwards start, shutdown, send and executor setup
 * to one TLQHighLevelProducerImpl built in the constructor. The impl reads group, id, timeouts,
 * mode and batching limits back through this object's getters, and it gets connection settings
 * through the inherited ClientConfig. Because the impl keeps a reference to this object rather
 * than copies, setter changes are seen on its later reads.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class TLQHighLevelProducer extends ClientConfig implements ITLQHighLevelProducer {

    /**
     * Built in the constructor with a back-reference to this object. Its constructor only stores
     * that reference, so setters called before start still take effect.
     */
    protected final transient TLQHighLevelProducerImpl defaultMQProducerImpl;
    private String producerGroup;
    private String producerId;
    /**
     * Has no setter, so the impl always reports 0 through getPutGet.
     */
    private int putGet = 0;
    /**
     * In milliseconds. It bounds each batch send and also how long shutdown waits for the async
     * sender to drain.
     */
    private int sendMsgTimeout = 3000;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, reported to the shared producer code through
     * getMaxMessageSize.
     */
    private int maxMessageSize = 1024 * 1024 * 4;//4mb
    private ModeType modeType = ModeType.TOPIC;//topic/queue,默认是topic
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Period of the flush task scheduled in start. It is read once there, so changing it after
     * start does not alter the running schedule.
     */
    private long batchingMaxPublishDelayMs = TimeUnit.MILLISECONDS.toMillis(30);
    private int batchingMaxMessages = 200;


    /**
     * Default constructor.
     */
    public TLQHighLevelProducer() {
        this("DEFAULT_PRODUCER");
    }


    /**
     * Constructor specifying producer group.
     *
     * @param producerGroup Producer group, see the name-sake field.
     */
    public TLQHighLevelProducer(final String producerGroup) {
        this.producerGroup = producerGroup;
        // Each instance gets a fresh random id, which the impl also uses when unregistering a
        // broker.
        this.producerId = MessageIdUtils.getRandomUUID(16);
        this.defaultMQProducerImpl = new TLQHighLevelProducerImpl(this);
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
    public void send(final Message msg, final SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback);
    }

    /**
     * Sets the executor on the remoting client, reached through the impl's client factory. The
     * executor that sends batches is a separate one, set by setAsyncSenderExecutor.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public int getSendMsgTimeout() {
        return sendMsgTimeout;
    }


    public int getMaxMessageSize() {
        return maxMessageSize;
    }


    public ModeType getModeType() {
        return modeType;
    }

    public TLQHighLevelProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public void setSendLatencyFaultEnable(final boolean sendLatencyFaultEnable) {
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    public long getBatchingMaxPublishDelayMs() {
        return batchingMaxPublishDelayMs;
    }


    public int getBatchingMaxMessages() {
        return batchingMaxMessages;
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.sendMsgTimeout = sendMsgTimeout;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public void setBatchingMaxPublishDelayMs(long batchingMaxPublishDelayMs) {
        this.batchingMaxPublishDelayMs = batchingMaxPublishDelayMs;
    }

    public void setBatchingMaxMessages(int batchingMaxMessages) {
        this.batchingMaxMessages = batchingMaxMessages;
    }

    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

}
