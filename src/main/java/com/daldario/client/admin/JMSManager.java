/*
 * Public administrative client that carries the connection settings inherited from ClientConfig,
 * such as the name-server address, and forwards every JMSAdmin call unchanged to a JMSManagerImpl
 * created in the constructor. The impl reads this object's manager id, register type, send timeout
 * and address back whenever it needs them, so this class is both facade and configuration holder.
 * Set the address, call start, then use the operations; the domain methods map onto the impl's
 * zone methods.
 */
package com.daldario.client.admin;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.TopicType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.utils.MessageIdUtils;

import java.util.List;

/**
 * JMSManager 是以jms运维的角色连接到jms的客户端
 * 可以对jms的特定主题状态进行修改和删除
 * 
 */
public class JMSManager extends ClientConfig implements JMSAdmin {

	/**
	 * Built once per constructor with this passed in, so the impl can read the id, timeout and
	 * address from this object later.
	 */
	private final JMSManagerImpl managerImpl;

	private String adminGroup;

	/**
	 * Generated once per instance; the impl registers under this id at start, rejects start if the
	 * id is already registered, and unregisters it at shutdown.
	 */
	private String managerId;
	/**
	 * Sent with every remote request the impl makes; there is no setter, so it stays 3000 for the
	 * life of the object.
	 */
	private int sendTimeout = 3000;

	/**
	 * Handed to JMSClientManager when the impl obtains its client instance during start.
	 */
	private ClientRegisterType clientRegisterType = ClientRegisterType.MANAGER;

	public JMSManager() {
		this("DEFAULT_MANAGER_GROUP");
	}

	public JMSManager(String adminGroup) {
		this.adminGroup = adminGroup;
		// The impl only stores the reference here and reads managerId later in start, so creating
		// it before managerId is assigned leaves no null id in use.
		managerImpl = new JMSManagerImpl(this);
		managerId = MessageIdUtils.getRandomUUID(16);
	}

	public void start() throws JMSClientException {
		// true makes the impl also start the client instance; this object doubles as the
		// ClientConfig whose address the impl checks.
		managerImpl.start(true, this);
	}

	public void shutdown() {
		managerImpl.shutdown();
	}

	public boolean createTopic(String topic, TopicType topicType,
			String domainName) throws RemotingException, InterruptedException,
			JMSClientException {
		return managerImpl.createTopic(topic, topicType, domainName);
	}

	public boolean deleteTopic(String topic, String domainName)
			throws RemotingException, InterruptedException, JMSClientException {
		return managerImpl.deleteTopic(topic, domainName);
	}

	public boolean createDomain(String domainName) throws RemotingException,
			InterruptedException, JMSClientException {
		// The impl calls domains zones; createDomain, deleteDomain, queryDomainExist,
		// queryDomainUpdateTime and queryDomainCount all map to its zone methods.
		return managerImpl.createZone(domainName);
	}

	public boolean deleteDomain(String domainName) throws RemotingException,
			InterruptedException, JMSClientException {
		return managerImpl.deleteZone(domainName);
	}

	public List<ClientMsgInfo> getConsumerInfoForTopic(String topic,
			String domainName) throws RemotingException, InterruptedException,
			JMSClientException {
		return managerImpl.getConsumerInfoForTopic(topic, domainName);
	}

	public boolean queryTopicExist(String topic, String domainName)
			throws RemotingException, InterruptedException, JMSClientException {
		return managerImpl.queryTopicExist(topic, domainName);
	}

	public int queryTopicCount(String domainName) throws RemotingException,
			InterruptedException, JMSClientException {
		return managerImpl.queryTopicCount(domainName);
	}

	public boolean modifyTopicType(String domianName, String topic,
			TopicType topicType) throws RemotingException, InterruptedException,
			JMSClientException {
		// Argument order is domain first, then topic, the same order the impl and its remote call
		// use.
		return managerImpl.modifyTopicType(domianName, topic, topicType);
	}

	public boolean queryDomainExist(String domianName) throws RemotingException,
			InterruptedException, JMSClientException {
		return managerImpl.queryZoneExist(domianName);
	}

	public int queryDomainUpdateTime(String domainName)
			throws RemotingException, InterruptedException, JMSClientException {
		return managerImpl.queryZoneUpdateTime(domainName);
	}

	public int queryDomainCount() throws RemotingException,
			InterruptedException, JMSClientException {
		return managerImpl.queryZoneCount();
	}

	public List<String> queryMutiTopics(String topicRegex, String domianName)
			throws JMSClientException, RemotingException, InterruptedException {
		// The regex must be non-empty, or the impl throws before contacting the server.
		return managerImpl.queryTopicByRegex(topicRegex, domianName);
	}

	public JMSManagerImpl getManagerImpl() {
		return managerImpl;
	}

	public String getAdminGroup() {
		return adminGroup;
	}

	public String getManagerId() {
		return managerId;
	}

	public ClientRegisterType getClientRegisterType() {
		return clientRegisterType;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	/**
	 * Changes only the stored group name; registration in start uses managerId, not this value.
	 */
	public void setAdminGroup(String adminGroup) {
		this.adminGroup = adminGroup;
	}

}
