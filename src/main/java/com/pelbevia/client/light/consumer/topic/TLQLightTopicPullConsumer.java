package com.pelbevia.client.light.consumer.topic;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.topic.TLQTopicPullConsumer;
import com.pelbevia.client.consumer.topic.TLQTopicPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;
import java.util.Set;

/**
 * Thin facade over TLQTopicPullConsumer. Every method forwards to the wrapped consumer, so
 * behaviour, validation and exceptions all come from it, and this class adds no state of its own.
 */
public class TLQLightTopicPullConsumer {
    /**
     * Final and assigned once in the constructor, so each facade drives exactly one consumer for
     * its whole life. Being transient, it is skipped by Java serialization.
     */
    protected final transient TLQTopicPullConsumer defaultMQPullConsumer;

    /**
     * Constructor using the default consumer group.
     */
    public TLQLightTopicPullConsumer() {
        // A caller that picks no group shares the group name "DEFAULT_CONSUMER" with every other
        // consumer built this way.
        this("DEFAULT_CONSUMER");
    }

    /**
     * Constructor specifying consumer group.
     * 
     * @param consumerGroup
     *            Consumer group.
     */
    public TLQLightTopicPullConsumer(final String consumerGroup) {
    	defaultMQPullConsumer = new TLQTopicPullConsumer(consumerGroup);
    	// The LIGHT client type is set straight after construction, so it is already in place
    	// before any setter or start() runs.
    	defaultMQPullConsumer.setClientType(ClientType.LIGHT);
    }
    
    /**
     * Get consumer group.
     */
    public String getConsumerGroup() {
        return defaultMQPullConsumer.getConsumerGroup();
    }

    /**
     * Set consumer group.
     * 
     * @param consumerGroup
     *            Consumer group to set.
     */
    public void setConsumerGroup(String consumerGroup) {
        defaultMQPullConsumer.setConsumerGroup(consumerGroup);
    }

    /**
     * Get consumer pullTimeout.
     */
    public long getConsumerPullTimeoutMillis() {
        return defaultMQPullConsumer.getConsumerPullTimeoutMillis();
    }

    /**
     * Set consumer pullTimeout.
     * 
     * @param consumerPullTimeoutMillis
     *            Consumer pullTimeout.
     */
    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        defaultMQPullConsumer.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
    }

    /**
     * Start the consumer.
     * 
     * @throws TLQClientException
     *             if there is any client error.
     */
    public void start() throws TLQClientException {
    	defaultMQPullConsumer.start();
    }

    /**
     * Get message queues owned by this consumer.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() {
        return defaultMQPullConsumer.getTopicBrokerInfoList();
    }

    /**
     * Shutdown the consumer.
     */
    public void shutdown() {
    	defaultMQPullConsumer.shutdown();
    }

    /**
     * Subscribe one topic.
     * 
     * @param topicName
     *            Name of the topic this consumer interested.
     * @throws TLQClientException
     *             if there is any client error.
     */
    public void subscribe(String topicName) throws TLQClientException {
    	defaultMQPullConsumer.subscribe(topicName);
    }

    /**
     * Subscribe one topic with a SQL filter expression.
     * 
     * @param topicName
     *            Name of the topic this consumer interested.
     * @param expression
     *            SQL filter expression.
     * @throws TLQClientException
     *             if there is any client error.
     */
    public void subscribeBySql(String topicName, String expression) throws TLQClientException {
    	defaultMQPullConsumer.subscribeBySql(topicName, expression);
    }

    /**
     * Fetch message queues from consumer cache according to the topic.
     * 
     * @param pullType
     *            the method of pulling message.
     * @param consumerOffset
     *            begin offset for the consumer to pull message.
     * @param maxNums
     *            the max number of messages to fetch.
     * @return The resulting {@code PullResult}
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws RemotingException
     */
    public PullResult pullMessage(final PullType pullType, final long consumerOffset, final int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Only a type, an offset and a count are passed; the timeout is left to the wrapped
        // consumer.
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums);
    }

    /**
     * Fetch message queues from consumer cache according to the topic.
     * 
     * @param pullType
     *            the method of pulling message.
     * @param consumerOffset
     *            begin offset for the consumer to pull message.
     * @param maxNums
     *            the max number of messages to fetch.
     * @param timeout
     *            retry timeout, Unit：ms.
     * @return The resulting {@code PullResult}
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws RemotingException
     */
    public PullResult pullMessage(final PullType pullType, final long consumerOffset, final int maxNums, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Same as the three-argument form, but the caller sets the timeout in milliseconds.
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }
    
    /**
     * Pull a file message and store it under the given path.
     * 
     * @param path
     *            local path to store the file.
     * @param pullType
     *            the method of pulling message.
     * @param consumerOffset
     *            begin offset for the consumer to pull message.
     * @param timeout
     *            retry timeout, Unit：ms.
     * @return The resulting {@code DownloadResult}
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws RemotingException
     * @throws IOException
     */
    public DownloadResult pullFileMessage(final String path, final PullType pullType, final long consumerOffset, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Both the path and the IOException are handed to the wrapped consumer, which does the
        // local file handling.
        return defaultMQPullConsumer.pullFileMessage(path, pullType, consumerOffset, timeout);
    }
    
    /**
     * Returns the internal TLQTopicPullConsumerImpl rather than the wrapped consumer. Calls made
     * on it bypass this facade. The lower-case "d" in the name is part of the public API and
     * changing it breaks callers.
     */
    public TLQTopicPullConsumerImpl getdefaultMQPullConsumer() {
        return defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
    }

    /**
     * Commit the consumed information to the server. the consumer can commit ack to the server.
     * 
     * @param consumerAck
     *            the ack information that consumed.
     * @param messageQueue
     *            the topic of the consumer subscribe.
     * 
     * @throws TLQClientException
     *             if there is any client error.
     * @throws InterruptedException
     */

    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue)
        throws InterruptedException, TLQClientException {
        // The ack is sent through the wrapped consumer for the given TopicBrokerInfo, which can be
        // one of those returned by getTopicBrokerInfoList().
        defaultMQPullConsumer.consumerCommitAck(consumerAck, messageQueue);
    }
    
	public String getConsumerId() {
        return defaultMQPullConsumer.getConsumerId();
    }
	public int getPutGet() {
        return defaultMQPullConsumer.getPutGet();
    }
	public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }
	public ModeType getModeType() {
        return defaultMQPullConsumer.getModeType();
    }
	public SubscribeType getSubscribeType() {
        return defaultMQPullConsumer.getSubscribeType();
    }
	public void setSubscribeType(SubscribeType subscribeType) {
		defaultMQPullConsumer.setSubscribeType(subscribeType);
    }
	public ProtocolType getProtocolType() {
        return defaultMQPullConsumer.getProtocolType();
    }
	public void setProtocolType(ProtocolType protocolType) {
		defaultMQPullConsumer.setProtocolType(protocolType);
    }
	public String getClientId() {
        return defaultMQPullConsumer.getClientId();
    }
	public void setClientId(String clientId) {
		defaultMQPullConsumer.setClientId(clientId);
    }
	public ClientConfig getClientConfig() {
		// Returns the wrapped consumer itself typed as ClientConfig, not a copy, so changes made
		// through it act on this consumer directly. The producer facade instead asks its producer
		// for a config.
		return defaultMQPullConsumer;
	}
	
	/**
	 * Boxed Integer, so null can pass through both this getter and the setter below.
	 */
	public Integer getManagerReconnectCount() {
		return defaultMQPullConsumer.getManagerReconnectCount();
	}
	public void setManagerReconnectCount(Integer managerReconnectCount) {
		defaultMQPullConsumer.setManagerReconnectCount(managerReconnectCount);
	}
	public Integer getBrokerReconnectCount() {
		return defaultMQPullConsumer.getBrokerReconnectCount();
	}
	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		defaultMQPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
	}
	public int getUserProxy() {
		return defaultMQPullConsumer.getUserProxy();
	}

	/**
	 * The setter for the user proxy value is named without the "set" prefix. The name is kept
	 * because callers depend on it.
	 */
	public void userProxy(int userProxy) {
		defaultMQPullConsumer.userProxy(userProxy);
	}

	public String getConfigPath() {
		return defaultMQPullConsumer.getConfigPath();
	}

	public void setConfigPath(String configPath) {
		defaultMQPullConsumer.setConfigPath(configPath);
	}

	public String getNamesrvAddr() {
		return defaultMQPullConsumer.getNamesrvAddr();
	}

	/**
	 * Unlike most setters here, this one declares TLQClientException, so the wrapped consumer may
	 * reject the address.
	 */
	public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
		defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
	}
	
	public int getClientCallbackExecutorThreads() {
		return defaultMQPullConsumer.getClientCallbackExecutorThreads();
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		this.defaultMQPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}
	public long getPullTimeDelayMillsWhenException() {
		return defaultMQPullConsumer.getPullTimeDelayMillsWhenException();
	}
	
	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.defaultMQPullConsumer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}
	
	public String getDomain() {
		return defaultMQPullConsumer.getDomain();
	}

	/**
	 * Declares TLQClientException like setNamesrvAddr, so a domain value can be rejected when it
	 * is set.
	 */
	public void setDomain(String domain) throws TLQClientException{
		defaultMQPullConsumer.setDomain(domain);
	}
	public int getHeartbeatWorkInterval() {
		return defaultMQPullConsumer.getHeartbeatWorkInterval();
	}
	public void setHeartbeatWorkInterval(int heartbeatInterval) {
		defaultMQPullConsumer.setHeartbeatWorkInterval(heartbeatInterval);
	}	
	public int getRetryTimesWhenSendFailed() {
		return defaultMQPullConsumer.getRetryTimesWhenSendFailed();
	}
	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		defaultMQPullConsumer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
	}    
	public boolean getAutoCommit() {
		return defaultMQPullConsumer.getAutoCommit();
	}
	public void setAutoCommit(boolean autoCommit) {
		defaultMQPullConsumer.setAutoCommit(autoCommit);
	}

	/**
	 * Credentials are write-only through this facade; there is no getter for the username or the
	 * password.
	 */
	public void setUsername(String username) {
		defaultMQPullConsumer.setUsername(username);
	}

	public void setPassword(String password) {
		defaultMQPullConsumer.setPassword(password);
	}

}
