package com.pelbevia.client.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.io.IOException;
import java.util.Set;

/**
 * Pull mode consumer API interface
 */
public interface ITLQPullConsumer {
	/**
	 *Start consumer service.
	 *Applications must call this method before pulling messages.
	 *@throws TLQClientException When the consumer cannot be started.
	 */
	void start() throws TLQClientException;

	/**
	 * Strong refresh local queue resource list
	 *@throws TLQClientException
	 */
	Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException;

	/**
	 *Release consumer object.
	 *This method is called before process termination. It will disconnect the TCP / IP connection of the client and release the created related resources, such as thread pool, local queue resources, etc.
	 */
	void shutdown();

	/** Subscribe a topic
	 *After the subscription service is successful, the local queue of the client is synchronized with the server queue.
	 *@param topic topic to subscribe
	 *@throws TLQClientException
	 */
	void subscribe(String topic) throws TLQClientException;

	/** Subscribe a topic using SQL method
	 *After the subscription service is successful, the local queue of the client is synchronized with the server queue.
	 *@param topic topic to subscribe
	 *@param sql SQL Conditions
	 *@throws TLQClientException
	 */
	void subscribeBySql(String topic, String sql) throws TLQClientException;

	/**
	 *
	 * Pull the message for the consumer subscribed with the specified 'subscriptionexpression'.
	 * This method will immediately return an object 'pullresult'. You need to determine whether the results can be obtained according to the pullstatus.
	 * If you get the results you can get the consumer queue messages
	 *
	 *
	 * @param type consumption mode
	 * @param offset Location to pull
	 * @param maxNums Maximum number of pull messages
	 * @return the pull result
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	PullResult pullMessage(final PullType type, final long offset,
			final int maxNums) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;




	/**
	 *
	 * Pull the message for the consumer subscribed with the specified 'subscriptionexpression'.
	 * This method will immediately return an object 'pullresult'. You need to determine whether the results can be obtained according to the pullstatus.
	 * If you get the results you can get the consumer queue messages
	 *
	 *
	 * @param type consumption mode
	 * @param offset Location to pull
	 * @param maxNums Maximum number of pull messages
	 * @param timeoutMillis Synchronized pull message timeout
	 * @return the pull result
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	public PullResult pullMessage(final PullType type, final long offset,
								  final int maxNums, final long timeoutMillis) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;


	/**
	 *
	 * Pull the message for the consumer subscribed with the specified 'subscriptionexpression'.
	 * The result is delivered to the callback interface.
	 *
	 *@param type consumption mode
	 *@param offset Location to pull
	 *@param maxNums In pull mode, the maximum number of pull messages.<br />
	 *  In push mode, the number of messages in a single batch
	 *@param pullCallback Asynchronous pull callback interface
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	void pullMessage(final PullType type, final long offset,
			final int maxNums, final PullCallback pullCallback) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;

	/**
	 *
	 * Pull the message for the consumer subscribed with the specified 'subscriptionexpression'.
	 * The result is delivered to the callback interface.
	 *
	 *@param type consumption mode
	 *@param offset Location to pull
	 *@param maxNums In pull mode, the maximum number of pull messages.<br />
	 *  In push mode, the number of messages in a single batch
	 *@param pullCallback Asynchronous pull callback interface
	 *@param timeoutMillis Pull timeout
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	void pullMessage(final PullType type, final long offset,
			final int maxNums, final PullCallback pullCallback, final long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException;



	/**
	 * Pull data binary stream
	 *
	 * @param topic topic is obtained through ConsumerMessageInner.getTopic()
	 * @param type consumer mode
	 * @param offset obtained through ConsumerMessageInner.getOffset()
	 * @param fileId file identifier
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	DownloadResult pullFileMessage(String topic, PullType type, long offset, long fileId) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException, IOException;


	/**
	 * Pull data binary stream
	 *
	 * @param topic topic is obtained through ConsumerMessageInner.getTopic()
	 * @param type consumer mode
	 * @param offset obtained through ConsumerMessageInner.getOffset()
	 * @param fileId The file identifier obtained through pullresult.
	 * @param callback Callback object to return the result of file pull request
	 *@throws TLQClientException
	 *@throws RemotingException
	 *@throws InterruptedException
	 *@throws TLQBrokerException
	 */
	void pullFileMessage(String topic, PullType type, long offset, long fileId, DownloadCallback callback) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException, IOException;


	/**
	 * Submit confirmation information
	 * @param ack Confirm content
     * @param info Broker information
	 * @throws InterruptedException
	 * @throws TLQClientException
     */
	public void consumerCommitAck(ConsumerAck ack, TopicBrokerInfo info) throws InterruptedException, TLQClientException;


	// Advanced pull data interface with broker selector
	PullResult pullMessage(final BrokerSelector brokerSelector, final PullType type, final long offset,
			final int maxNums) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;

	/**
	 * Same as the four-argument BrokerSelector form, with a timeout for this call in place of the
	 * default.
	 */
	public PullResult pullMessage(final BrokerSelector brokerSelector, final PullType type, final long offset,
								  final int maxNums, final long timeoutMillis) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;

	/**
	 * Asynchronous BrokerSelector form: the result reaches pullCallback rather than being
	 * returned; the declared exceptions cover only the sending of the request.
	 */
	void pullMessage(final BrokerSelector brokerSelector, final PullType type, final long offset,
			final int maxNums, final PullCallback pullCallback) throws TLQClientException, RemotingException,
			TLQBrokerException, InterruptedException;

	/**
	 * Asynchronous BrokerSelector form with a timeout for this pull request.
	 */
	void pullMessage(final BrokerSelector brokerSelector, final PullType type, final long offset,
			final int maxNums, final PullCallback pullCallback, final long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException;

	// Advanced pull data interface with broker selector
	DownloadResult pullFileMessage(final BrokerSelector brokerSelector, String topic, PullType type, long offset, long fileId) throws TLQClientException,
			RemotingException, TLQBrokerException, InterruptedException, IOException;

	/**
	 * Asynchronous file download through a BrokerSelector; the outcome, including failure status,
	 * reaches the DownloadCallback rather than being returned.
	 */
	void pullFileMessage(final BrokerSelector brokerSelector, String topic, PullType type, long offset, long fileId, DownloadCallback callback) throws TLQClientException,
			RemotingException, TLQBrokerException, InterruptedException, IOException;

}
