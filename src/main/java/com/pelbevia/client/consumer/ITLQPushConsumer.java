package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.TLQClientException;

/**
*The encapsulation of TLQ push mode consumers,
 *Register callback interface to complete message pull.
 */
public interface ITLQPushConsumer {
	/**
	 *Start, must be called before use.
	 *@throws TLQClientException
	 */
	void start() throws TLQClientException;

	/**
	 *Release consumer object.
	 *This method is called before process termination. It will disconnect the TCP / IP connection of the client and release the created resources, such as thread pool, local queue, etc.
	 */
	void shutdown();
	/** Register the callback interface for pushing message. When the message arrives, the callback will be triggered.
	 * @param messageListener The interface to process messages can be customized by the user.
	 */
	void registerMessageListener(MessageListener messageListener);


	/** Subscribe a topic. After the topic is successfully subscribed, the local queue of the client is synchronized with the server queue.
	 *
	 *  @param topic Subscribed topic.
	 * @throws TLQClientException
	 */
	void subscribe(String topic) throws TLQClientException;


	/** Subscribe a topic using SQL method
	 *After the subscription service is successful, the local queue of the client is synchronized with the server queue.
	 *@param topic topic to subscribe
	 *@param sql SQL Conditions
	 *@throws TLQClientException
	 */
	void subscribeBySql(String topic, String sql) throws TLQClientException;


	/** Unsubscribe the topic that specifies the unsubscribed from the client.
	 *It will unsubscribe from subscribed topics, disconnect from the corresponding server, and remove the local
	 queue of the topic.
	 * @param topic topic that needs to be unsubscribed from.
	 */
	void unsubscribe (String topic);


	/**
	 * @description: Hang the current queue for a period of time
	 */
	void suspend();


	/**
	 * @description: Resume the hanging queue.
	 */
	void resume();

}
