/*
 * Wraps a single TLQTopicProducer for publish-subscribe sending and marks it as a LIGHT client.
 * Each public method hands its call to that inner producer. This includes start and shutdown,
 * single, file and batch sends, and the configuration accessors, so the wrapper keeps no state of
 * its own beyond the reference. Checked exceptions from the inner producer propagate without being
 * caught or wrapped.
 */
package com.pelbevia.client.light.producer.topic;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * Light 端点对发布-订阅 生产者
 */
public class TLQLightTopicProducer {
    /**
     * The inner topic producer, created once per wrapper and never replaced since the field is
     * final. Subclasses can use it directly because it is protected, and Java serialization leaves
     * it out because it is transient.
     */
    protected final transient TLQTopicProducer tlqTopicProducer;

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);


    /**
     * Uses the fixed group name DEFAULT_PRODUCER, which can still be changed through
     * setProducerGroup.
     */
    public TLQLightTopicProducer() {
        this("DEFAULT_PRODUCER");
    }

    /**
     * Marks the inner producer as LIGHT before the constructor returns, so no caller can use it
     * untagged. No setter on this class can undo that.
     */
    public TLQLightTopicProducer(String producerGroup) {
        tlqTopicProducer = new TLQTopicProducer(producerGroup);
        tlqTopicProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * Start and shutdown are delegated unchanged, so behaviour on a second start or on shutdown
     * before start is decided by the inner producer.
     */
    public void start() throws TLQClientException {
        this.tlqTopicProducer.start();
    }

    public void shutdown() {
        this.tlqTopicProducer.shutdown();
    }


    /**
     * Lets the inner producer pick the timeout; use the overload below to pass one in milliseconds
     * or whatever unit the inner producer expects.
     */
    public SendResult send(final Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.send(msg);
    }

    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.send(msg, timeout);
    }

    /**
     * File sending is offered only with an explicit timeout and may also throw IOException, on top
     * of the usual send exceptions.
     */
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.tlqTopicProducer.sendFile(message, timeout);
    }

    /**
     * Fetches getSendBatchMsgTimeout from the inner producer each time, so this call tracks any
     * later change to it. With a stored value of 5000, this behaves exactly like
     * sendBatch(messages, 5000).
     */
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.sendBatch(messages, this.tlqTopicProducer.getSendBatchMsgTimeout());
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.sendBatch(messages, timeout);
    }

    public String getProducerGroup() {
        return tlqTopicProducer.getProducerGroup();
    }

    public void setProducerGroup(String producerGroup) {
        tlqTopicProducer.setProducerGroup(producerGroup);
    }


    public ProtocolType getProtocolType() {
        return tlqTopicProducer.getProtocolType();
    }


    public void setProtocolType(ProtocolType protocolType) {
        tlqTopicProducer.setProtocolType(protocolType);
    }

    public String getClientId() {
        return tlqTopicProducer.getClientId();
    }

    public void setClientId(String clientId) {
        tlqTopicProducer.setClientId(clientId);
    }


    public ClientConfig getClientConfig() {
        return tlqTopicProducer.getClientConfig();
    }

    public Integer getManagerReconnectCount() {
        return tlqTopicProducer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        tlqTopicProducer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return tlqTopicProducer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        tlqTopicProducer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public BreakPointState getBreakPointTrans() {
        return tlqTopicProducer.getBreakPointTrans();
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        tlqTopicProducer.setBreakPointTrans(breakPointTrans);
    }

    public int getUserProxy() {
        return tlqTopicProducer.getUserProxy();
    }

    /**
     * Named userProxy rather than setUserProxy; it forwards to the inner method of that name, and
     * getUserProxy reads the value back.
     */
    public void userProxy(int userProxy) {
        tlqTopicProducer.userProxy(userProxy);
    }

    public String getConfigPath() {
        return tlqTopicProducer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        tlqTopicProducer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return tlqTopicProducer.getNamesrvAddr();
    }


    /**
     * Declares TLQClientException, as setDomain does, because the inner setter can reject the
     * value; the exception is not caught here.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        tlqTopicProducer.setNamesrvAddr(namesrvAddr);
    }


    public int getClientCallbackExecutorThreads() {
        return tlqTopicProducer.getClientCallbackExecutorThreads();
    }


    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        tlqTopicProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public long getPullTimeDelayMillsWhenException() {
        return tlqTopicProducer.getPullTimeDelayMillsWhenException();
    }


    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        tlqTopicProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
    }


    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }


    public void setDomain(String domain) throws TLQClientException {
        tlqTopicProducer.setDomain(domain);
    }


    public int getHeartbeatWorkInterval() {
        return tlqTopicProducer.getHeartbeatWorkInterval();
    }


    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqTopicProducer.setHeartbeatWorkInterval(heartbeatInterval);
    }


    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }


    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        tlqTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }


    /**
     * Credentials can only be written through this class, as there is no getter for either one.
     * Each value goes straight to the inner producer.
     */
    public void setUsername(String username) {
        this.tlqTopicProducer.setUsername(username);
    }


    public void setPassword(String password) {
        this.tlqTopicProducer.setPassword(password);
    }

}
