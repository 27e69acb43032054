package com.pelbevia.client.light.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * Thin facade over TLQProducer. Each call forwards to the wrapped producer, so retries, timeouts
 * and validation are its behaviour, not this class's.
 */
public class TLQLightProducer {
    /**
     * Final and assigned once in the constructor. Transient, so it is left out of Java
     * serialization.
     */
    protected final transient TLQProducer tlqTopicProducer;
    private static Logger log = LoggerFactory.getLogger(TLQLightProducer.class);

    /**
     * Constructor using the default producerGroup.
     */
    public TLQLightProducer() {
        // With no group given, all such producers share the group name "DEFAULT_PRODUCER".
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying producerGroup.
     * 
     * @param producerGroup
     */
    public TLQLightProducer(String producerGroup) {
		super();
		tlqTopicProducer = new TLQProducer(producerGroup);
		// The LIGHT client type is set before the instance is handed out, so it is fixed before
		// start() and before any configuration setter.
		tlqTopicProducer.setClientType(ClientType.LIGHT);
	}

    /**
     * Start this producer instance. </p>
     * 
     * <strong> Much internal initializing procedureS are carried out to make this instance prepared, thus, it's a must to
     * invoke this method before sending or querying messages. </strong> </p>
     * 
     * @throws TLQClientException
     *             if there is any unexpected error.
     */
    public  void start() throws TLQClientException {
    	tlqTopicProducer.start();

    }

    /**
     * This method shuts down this producer instance and releases related resources.
     */
    public void shutdown() {
    	tlqTopicProducer.shutdown();
    }

    /**
     * Send message in synchronous mode. This method returns only when the sending procedure totally completes. </p>
     * <strong>Warn:</strong> this method has internal retry-mechanism, that is, internal implementation will retry
     * {@link #getRetryTimesWhenSendFailed()} times before claiming failure. As a result, multiple messages
     * may potentially delivered to broker(s). It's up to the application developers to resolve potential duplication
     * issue.
     * 
     * @param msg
     *            Message to send.
     * @return {@link SendResult} instance to inform senders details of the deliverable, say Message ID of the message,
     *         {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     */
    public SendResult send(Message msg)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return tlqTopicProducer.send(msg);
    }

    /**
     * Same to {@link #send(Message)} with send timeout specified in addition.
     * 
     * @param msg
     *            Message to send.
     * @param timeout
     *            send timeout, Unit：ms.
     * @return {@link SendResult} instance to inform senders details of the deliverable, say Message ID of the message,
     *         {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     */
    public SendResult send(Message msg, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return tlqTopicProducer.send(msg, timeout);
    }
    
    /**
     * Send a file message in synchronous mode. This method returns only when the sending procedure totally completes. </p>
     * <strong>Warn:</strong> this method has internal retry-mechanism, that is, internal implementation will retry
     * {@link #getRetryTimesWhenSendFailed()} times before claiming failure. As a result, multiple messages
     * may potentially delivered to broker(s). It's up to the application developers to resolve potential duplication
     * issue.
     * 
     * @param message
     *            File message to send.
     * @param timeout
     *            send timeout, Unit：ms.
     * @return {@link SendFileResult} instance to inform senders details of the deliverable, say:
     *         {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     * @throws RemotingException 
     * @throws TLQBrokerException 
     * @throws IOException 
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     */
    public SendFileResult sendFile(FileMessage message, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // File sending can also fail with IOException. Reading the file and any MD5 check set via
        // setCheckFileMD5 are done by the wrapped producer.
        return tlqTopicProducer.sendFile(message, timeout);
    }
    
    /**
     * Send msg by batch .
     * 
     * @param messages the msgs to send
     * @return SendBatchResult 
     * @throws TLQBrokerException 
     * @throws RemotingException 
     * @throws InterruptedException 
     * @throws TLQClientException
     */
    public SendBatchResult sendBatch(Collection<Message> messages)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The batch timeout is taken from the wrapped producer's configured send-batch timeout at
        // call time, so a later change to that setting affects later calls.
        return tlqTopicProducer.sendBatch(messages, tlqTopicProducer.getSendBatchMsgTimeout());
    }
    
    /**
     * Send msg by batch .
     * 
     * @param messages the msgs to send
     * @param timeout send timeout
     * @return SendBatchResult 
     * @throws TLQBrokerException 
     * @throws RemotingException 
     * @throws InterruptedException 
     * @throws TLQClientException
     */
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The caller's timeout replaces the configured batch timeout for this call only.
        return tlqTopicProducer.sendBatch(messages, timeout);
    }
    
    /**
     * Get producer group.
     */
    public String getProducerGroup() {
        return tlqTopicProducer.getProducerGroup();
    }

    /**
     * Set producer group.
     *
     * @param producerGroup
     *            Producer group.
     */
    public void setProducerGroup(String producerGroup) {
    	tlqTopicProducer.setProducerGroup(producerGroup);
    }

    /**
     * Get protocol type
     */
	public ProtocolType getProtocolType() {
		return tlqTopicProducer.getProtocolType();
	}

    /**
     * Set protocol type.
     *
     * @param protocolType
     *            ProtocolType.
     */
	public void setProtocolType(ProtocolType protocolType) {
		tlqTopicProducer.setProtocolType(protocolType);
	}

	/*
	 * Get client id.
	 */
	public String getClientId() {
		return tlqTopicProducer.getClientId();
	}

	/*
	 * Set client id.
	 */
	public void setClientId(String clientId) {
		tlqTopicProducer.setClientId(clientId);
	}

	/**
     * Get client config
     */
	public ClientConfig getClientConfig() {
		// The config comes from the producer's own getClientConfig(). The consumer facade instead
		// returns the consumer object itself.
		return tlqTopicProducer.getClientConfig();
	}

	
	/**
	 * Get management reconnect counts
	 * @return Management reconnect counts
	 */
	public Integer getManagerReconnectCount() {
		// Boxed Integer, so null can be passed through here and by the matching setter.
		return tlqTopicProducer.getManagerReconnectCount();
	}
	
	/**
	 * Set management reconnect counts
	 * @param managerReconnectCount
	 */
	public void setManagerReconnectCount(Integer managerReconnectCount) {
		tlqTopicProducer.setManagerReconnectCount(managerReconnectCount);
	}

	/**
	 * Get broker max reconnect counts
	 * @return Broker max reconnect counts
	 */
	public Integer getBrokerReconnectCount() {
		return tlqTopicProducer.getBrokerReconnectCount();
	}
	
	/**
	 * Set broker max reconnect counts
	 * @param brokerReconnectCount
	 */
	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		tlqTopicProducer.setBrokerReconnectCount(brokerReconnectCount);
	}

	/**
	 * Breakpoint-transfer state stored on the wrapped producer. It is exposed here only as a
	 * BreakPointState value.
	 */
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
	 * The setter for the user proxy value has no "set" prefix. The name is kept as it is part of
	 * the public API.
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
	 * Declares TLQClientException, so the wrapped producer may refuse the address when it is set.
	 */
	public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
		tlqTopicProducer.setNamesrvAddr(namesrvAddr);
	}
	
	public int getClientCallbackExecutorThreads() {
		return tlqTopicProducer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		this.tlqTopicProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	/**
	 * A pull-related delay kept on the producer because it shares its configuration type with the
	 * consumer. It is forwarded unchanged.
	 */
	public long getPullTimeDelayMillsWhenException() {
		return tlqTopicProducer.getPullTimeDelayMillsWhenException();
	}
	
	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.tlqTopicProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}
	
	public String getDomain() {
		return tlqTopicProducer.getDomain();
	}

	/**
	 * Can throw TLQClientException, so the domain may be rejected when it is assigned.
	 */
	public void setDomain(String domain) throws TLQClientException{
		tlqTopicProducer.setDomain(domain);
	}
	
	public int getHeartbeatWorkInterval() {
		return tlqTopicProducer.getHeartbeatWorkInterval();
	}
	public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
		tlqTopicProducer.setHeartbeatWorkInterval(heartbeatWorkInterval);
	}
	
	public int getRetryTimesWhenSendFailed() {
		return tlqTopicProducer.getRetryTimesWhenSendFailed();
	}
	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		tlqTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}
	public ModeType getModeType() {
		return tlqTopicProducer.getModeType();
	}
	/**
	 * The consumer facade only exposes a getter for ModeType; only the producer lets callers
	 * change it.
	 */
	public void setModeType(ModeType modeType) {
		tlqTopicProducer.setModeType(modeType);
	}
	
	/**
     * If md5 checking is required for a file
     *
     */
	public boolean isCheckFileMD5() {
        return this.tlqTopicProducer.isCheckFileMD5();
    }
	/**
     * If md5 checking is required for a file
     *
     */
    public void setCheckFileMD5(boolean checkFileMD5) {
    	this.tlqTopicProducer.setCheckFileMD5(checkFileMD5);
    }
}
