package com.daldario.client.request;

import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.exception.RequestTimeoutException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestorResp;

/**
 * 请求接收端接口
 */
public interface JMSReceive {

	/**
	 * 启动消费者
	 * @throws JMSClientException
	 */
	void start() throws JMSClientException;

	/**
	 * 关闭消费者
	 */
	void shutdown();

	/**
	 * 注册消费者
	 * @throws JMSClientException
	 */
	void register() throws JMSClientException;

	/**
	 * 取消注册消费者
	 * @throws JMSClientException
	 */
	void unRegister() throws JMSClientException;

	/**
	 * 注册消息监听
	 * @param messageListener
	 */
	public void registerMessageListener(MessageListener messageListener);
	
	/**
	 * 拉取消息
	 * @param maxNums
	 * @param timeoutMillis
	 * @throws RequestTimeoutException
	 * @throws JMSClientException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws InterruptedException
	 */
	PullRequestResult receive(int maxNums, long timeoutMillis)
			throws RequestTimeoutException, JMSClientException, RemotingException,
			JMSBrokerException, InterruptedException;

	/**
	 * 推送消息
	 * @param requestorResp
	 * @throws InterruptedException
	 * @throws RemotingException
	 * @throws JMSBrokerException
	 * @throws JMSClientException 
	 */
	public void send(RequestorResp requestorResp) throws InterruptedException, RemotingException,
			JMSBrokerException, JMSClientException;
}
