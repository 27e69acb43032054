/*
 * Wraps a single TLQPairProducer for point-to-point sending and tags it with the LIGHT client
 * type. Every public method forwards straight to that inner producer. This covers start and
 * shutdown, single, file and batch sends, and the configuration getters and setters, so all state
 * lives in the inner producer and the wrapper holds only the reference. Exceptions from the inner
 * producer reach callers unchanged.
 */
package com.pelbevia.client.light.producer.pair;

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
import com.pelbevia.client.producer.pair.TLQPairProducer;
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * Light 端点对point to point 生产者
 */
public class TLQLightPairProducer {
    /**
     * The one inner producer this wrapper owns for its whole life. It is final, so it cannot be
     * swapped after construction; protected, so subclasses can reach settings not forwarded here;
     * and transient, so Java serialization skips it.
     */
    protected final transient TLQPairProducer tlqPairProducer;
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Falls back to the literal group name DEFAULT_PRODUCER, so producers built this way share
     * that group until setProducerGroup is called.
     */
    public TLQLightPairProducer() {
        this("DEFAULT_PRODUCER");
    }

    /**
     * Sets the client type right after creating the inner producer, before any other method can
     * reach it. The wrapper has no setter for that type, so it stays LIGHT.
     */
    public TLQLightPairProducer(String producerGroup) {
        tlqPairProducer = new TLQPairProducer(producerGroup);
        tlqPairProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * Lifecycle calls pass through as they are; any state checks or handling of repeated calls
     * belong to the inner producer.
     */
    public void start() throws TLQClientException {
        this.tlqPairProducer.start();
    }

    public void shutdown() {
        this.tlqPairProducer.shutdown();
    }

    /**
     * Leaves the timeout choice to the inner producer, while the next overload takes one
     * explicitly; broker, remoting and interruption exceptions reach the caller as thrown.
     */
    public SendResult send(final Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.send(msg);
    }

    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.send(msg, timeout);
    }

    /**
     * Only a timed variant exists for files, and it adds IOException to the exceptions the other
     * send methods declare.
     */
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.tlqPairProducer.sendFile(message, timeout);
    }

    /**
     * Reads the batch timeout from the inner producer on every call instead of caching it, so a
     * later change there takes effect here. For example, if it holds 3000, this call equals
     * sendBatch(messages, 3000).
     */
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.sendBatch(messages, this.tlqPairProducer.getSendBatchMsgTimeout());
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.sendBatch(messages, timeout);
    }

    public String getProducerGroup() {
        return tlqPairProducer.getProducerGroup();
    }

    public void setProducerGroup(String producerGroup) {
        tlqPairProducer.setProducerGroup(producerGroup);
    }


    public ProtocolType getProtocolType() {
        return tlqPairProducer.getProtocolType();
    }


    public void setProtocolType(ProtocolType protocolType) {
        tlqPairProducer.setProtocolType(protocolType);
    }


    public String getClientId() {
        return tlqPairProducer.getClientId();
    }


    public void setClientId(String clientId) {
        tlqPairProducer.setClientId(clientId);
    }


    public ClientConfig getClientConfig() {
        return tlqPairProducer.getClientConfig();
    }

    public Integer getManagerReconnectCount() {
        return tlqPairProducer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        tlqPairProducer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return tlqPairProducer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        tlqPairProducer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public BreakPointState getBreakPointTrans() {
        return tlqPairProducer.getBreakPointTrans();
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        tlqPairProducer.setBreakPointTrans(breakPointTrans);
    }

    public int getUserProxy() {
        return tlqPairProducer.getUserProxy();
    }

    /**
     * Lacks the set prefix the other setters use; it forwards to the inner method of the same name
     * and pairs with getUserProxy.
     */
    public void userProxy(int userProxy) {
        tlqPairProducer.userProxy(userProxy);
    }

    public String getConfigPath() {
        return tlqPairProducer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        tlqPairProducer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return tlqPairProducer.getNamesrvAddr();
    }


    /**
     * Unlike most setters here, this one declares TLQClientException, which the inner producer may
     * raise for the given address and which passes to the caller; setDomain below does the same.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        tlqPairProducer.setNamesrvAddr(namesrvAddr);
    }


    public int getClientCallbackExecutorThreads() {
        return tlqPairProducer.getClientCallbackExecutorThreads();
    }


    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        tlqPairProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }


    public long getPullTimeDelayMillsWhenException() {
        return tlqPairProducer.getPullTimeDelayMillsWhenException();
    }


    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        tlqPairProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
    }


    public String getDomain() {
        return tlqPairProducer.getDomain();
    }



    public void setDomain(String domain) throws TLQClientException{
        tlqPairProducer.setDomain(domain);
    }


    public int getHeartbeatWorkInterval() {
        return tlqPairProducer.getHeartbeatWorkInterval();
    }


    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqPairProducer.setHeartbeatWorkInterval(heartbeatInterval);
    }


    public int getRetryTimesWhenSendFailed() {
        return tlqPairProducer.getRetryTimesWhenSendFailed();
    }


    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        tlqPairProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Username and password are write-only through this wrapper: no getters exist, and each value
     * goes straight to the inner producer.
     */
    public void setUsername(String username) {
        this.tlqPairProducer.setUsername(username);
    }


    public void setPassword(String password) {
        this.tlqPairProducer.setPassword(password);
    }
}
