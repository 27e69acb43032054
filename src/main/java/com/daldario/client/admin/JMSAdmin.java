/*
 * Defines the administrative contract for the messaging system: start and shutdown bracket a set
 * of remote operations that create, delete, modify and query topics and domains. JMSManager
 * implements it by forwarding each call to JMSManagerImpl, which checks arguments and running
 * state before sending a request with a timeout. Most operations take a domain name next to the
 * topic, but modifyTopicType takes the domain first, then the topic. Failures come as
 * RemotingException or InterruptedException from the remote call, or as JMSClientException from
 * local checks.
 */
package com.daldario.client.admin;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.TopicType;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.exception.RemotingException;

import java.util.List;

/**
 *  jms 运维接口，提供增加/删除的运维功能
 *  
 */
public interface JMSAdmin {
	/**
	 * Must come before every other operation; in JMSManagerImpl a second call throws instead of
	 * restarting.
	 */
	void start() throws JMSClientException;

	/**
	 * Has an effect only while running; after it, the implementation refuses to start again.
	 */
	void shutdown();

	/**
	 *  根据指定状态创建topic
	 *  
	 */
	boolean createTopic(String topic, TopicType topicType, String domainName)
			throws RemotingException, InterruptedException, JMSClientException;

	/**
	 *  根据主题名称删除主题 
	 */
	boolean deleteTopic(String topic, String domainName)
			throws RemotingException, InterruptedException, JMSClientException;

	/**
	 * 根据zone参数创建域
	 *  
	 */
	boolean createDomain(String domainName) throws RemotingException,
			InterruptedException, JMSClientException;

	/**
	 *  删除zone参数创建的域
	 */
	boolean deleteDomain(String domainName) throws RemotingException,
			InterruptedException, JMSClientException;

	/**
	 * 根据topic参数查找topic下消费者的消息数量
	 * 
	 */
	List<ClientMsgInfo> getConsumerInfoForTopic(String topic, String domainName)
			throws RemotingException, InterruptedException, JMSClientException;

	/**
	 * 根据topic和zone参数查找是否存在
	 * 
	 */
	boolean queryTopicExist(String topic, String domainName)
			throws RemotingException, InterruptedException, JMSClientException;

	/**
	 * 获取topic总数量
	 *  
	 */
	int queryTopicCount(String domainName) throws RemotingException,
			InterruptedException, JMSClientException;

	/**
	 * 修改topic的类型
	 */
	boolean modifyTopicType(String domianName, String topic, TopicType topicType)
			throws RemotingException, InterruptedException, JMSClientException;

	/**
	 * 判断域是否存在
	 */
	boolean queryDomainExist(String domianName) throws RemotingException,
			InterruptedException, JMSClientException;

	/**
	 * 获取域的最新更新时间
	 */
	int queryDomainUpdateTime(String domainName) throws RemotingException,
			InterruptedException, JMSClientException;

	/**
	 * 获取域总数量
	 */
	int queryDomainCount() throws RemotingException, InterruptedException,
			JMSClientException;

	/**
	 * 根据正则获取topic
	 */
	List<String> queryMutiTopics(String topicRegex, String domainName)
			throws JMSClientException, RemotingException, InterruptedException;
}
