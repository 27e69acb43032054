/*
 * Carries out admin operations for a JMSManager over a client instance. start moves a one-shot
 * state machine from CREATE_JUST to RUNNING: it obtains the client instance from the
 * JMSClientManager singleton, registers the manager id, and optionally starts the instance;
 * shutdown unregisters and stops it. Each operation checks that its names are non-empty, requires
 * RUNNING, then calls the client's manager API with the JMSManager's address, the client id, its
 * arguments and the send timeout, returning the remote result unchanged.
 */
package com.daldario.client.admin;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.ServiceState;
import com.daldario.client.common.TopicType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * jms 调用的实现体 
 * 
 */
public class JMSManagerImpl implements AdminExtInner {

	private static Logger log = LoggerFactory.getLogger(JMSManagerImpl.class);

	/**
	 * CREATE_JUST until start, RUNNING after a successful start, SHUTDOWN_ALREADY after shutdown;
	 * START_FAILED remains if start throws partway, which blocks any later start.
	 */
	private ServiceState serviceState = ServiceState.CREATE_JUST;

	/**
	 * Null until start obtains it; operations reach it only after makeSureStateOK, so none uses it
	 * while it is null.
	 */
	private JMSClientInstance mQClientFactory;

	/**
	 * Supplies manager id, register type, address and send timeout for every call.
	 */
	private JMSManager jmsManager;

	public JMSManagerImpl(JMSManager jmsManager) {
		this.jmsManager = jmsManager;
	}

	/**
	 * With startFactory false the client instance is not started here; JMSManager always passes
	 * true.
	 */
	public void start(boolean startFactory, ClientConfig clientConfig)
			throws JMSClientException {

		switch (this.serviceState) {
		case CREATE_JUST:

			// Checked before any state change, so a missing address leaves CREATE_JUST and start
			// may be called again.
			if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
				throw new JMSClientException("管理节点地址不能为空!", null);
			}

			log.info("the JMSManager [{}] start beginning.",
					this.jmsManager.getManagerId());

			// Set before the steps that can throw, so an exception while obtaining or starting the
			// client instance leaves START_FAILED and later start calls are rejected.
			this.serviceState = ServiceState.START_FAILED;

			this.mQClientFactory = JMSClientManager.getInstance()
					.getOrCreateMQClientInstance(clientConfig,
							this.jmsManager.getClientRegisterType());

			// 注册到管理运维组
			boolean registerOK = mQClientFactory.registerAdmin(
					this.jmsManager.getManagerId(), this);

			// Registration is refused when the id is already taken; the state is reset to
			// CREATE_JUST so start may be called again.
			if (!registerOK) {
				this.serviceState = ServiceState.CREATE_JUST;
				throw new JMSClientException(
						"The JMSManager adminId["
								+ this.jmsManager.getManagerId()
								+ "] has been created before, specify another name please.",
						null);
			}

			// Runs after registration, so a refused id never starts the instance.
			if (startFactory) {
				mQClientFactory.start();
			}

			log.info("the JMSManager [{}] start OK. ",
					this.jmsManager.getManagerId());

			this.serviceState = ServiceState.RUNNING;

			break;

		// Any state other than CREATE_JUST means start already ran, so a manager cannot restart,
		// even after shutdown or a failed start.
		case RUNNING:
		case START_FAILED:
		case SHUTDOWN_ALREADY:
			throw new JMSClientException(
					"The JMSManager service state not OK, maybe started once, "
							+ this.serviceState, null);

		default:
			break;
		}

	}

	/**
	 * Only RUNNING is acted on; shutdown before start, a second shutdown, or shutdown after a
	 * failed start does nothing.
	 */
	public void shutdown() {

		switch (this.serviceState) {
		case RUNNING:

			// Unregisters before stopping the instance, the reverse of start's register-then-start
			// order.
			this.mQClientFactory.unregisterAdmin(this.jmsManager.getManagerId());
			this.mQClientFactory.shutdown();
			log.info("the JMSManager [{}] shutdown OK",
					this.jmsManager.getManagerId());
			// Terminal state: start throws from here on.
			this.serviceState = ServiceState.SHUTDOWN_ALREADY;

			break;

		default:

			break;
		}

	}

	/**
	 * 创建一个topic节点 未指定类型时默认为STATE
	 */
	public boolean createTopic(String topicName, TopicType topicType,
			String zoneName) throws RemotingException, InterruptedException,
			JMSClientException {
		// Only the topic name is checked here; zoneName is passed on as given, even if empty.
		checkTopicOrZone(topicName);

		// A null type becomes STATE, e.g. createTopic("t", null, "z") creates t as STATE.
		if (topicType == null) {
			topicType = TopicType.STATE;
		}

		// Checked after argument validation, so a blank name is reported even when the manager is
		// not running.
		makeSureStateOK();

		// Address and timeout are read from the JMSManager on each call, the client id from the
		// client instance.
		return mQClientFactory.getJmsClientManagerApi().createTopic(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), topicName, topicType,
				zoneName, this.jmsManager.getSendTimeout());
	}

	public boolean deleteTopic(String topicName, String zoneName)
			throws RemotingException, InterruptedException, JMSClientException {
		checkTopicOrZone(topicName);
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().deleteTopic(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), topicName, zoneName,
				this.jmsManager.getSendTimeout());
	}

	/**
	 * Creates a zone, which JMSManager exposes as a domain.
	 */
	public boolean createZone(String zoneName) throws RemotingException,
			InterruptedException, JMSClientException {

		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().createZone(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName,
				this.jmsManager.getSendTimeout());
	}

	public boolean deleteZone(String zoneName) throws RemotingException,
			InterruptedException, JMSClientException {

		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().deleteZone(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName,
				this.jmsManager.getSendTimeout());
	}

	public List<ClientMsgInfo> getConsumerInfoForTopic(String topicName,
			String zoneName) throws RemotingException, InterruptedException,
			JMSClientException {
		checkTopicOrZone(topicName);
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi()
				.getConsumerInfoForTopic(this.jmsManager.getNamesrvAddr(),
						this.mQClientFactory.getClientId(), topicName, zoneName,
						this.jmsManager.getSendTimeout());
	}

	public boolean queryTopicExist(String topicName, String zoneName)
			throws RemotingException, InterruptedException, JMSClientException {
		checkTopicOrZone(topicName);
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryTopicExist(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), topicName, zoneName,
				this.jmsManager.getSendTimeout());
	}

	public int queryTopicCount(String zoneName) throws RemotingException,
			InterruptedException, JMSClientException {
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryTopicCount(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName,
				this.jmsManager.getSendTimeout());
	}

	/**
	 * Zone comes before topic here; topicType is neither checked nor defaulted, unlike in
	 * createTopic.
	 */
	public boolean modifyTopicType(String zoneName, String topicName,
			TopicType topicType) throws RemotingException, InterruptedException,
			JMSClientException {
		checkTopicOrZone(zoneName);
		checkTopicOrZone(topicName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().modifyTopicType(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName, topicName,
				topicType, this.jmsManager.getSendTimeout());
	}

	public boolean queryZoneExist(String zoneName) throws RemotingException,
			InterruptedException, JMSClientException {
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryZoneExist(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName,
				this.jmsManager.getSendTimeout());
	}

	public int queryZoneUpdateTime(String zoneName) throws RemotingException,
			InterruptedException, JMSClientException {
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryZoneUpdateTime(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), zoneName,
				this.jmsManager.getSendTimeout());
	}

	/**
	 * Takes no name, so only the running state is checked.
	 */
	public int queryZoneCount() throws RemotingException,
			InterruptedException, JMSClientException {

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryZoneCount(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(),
				this.jmsManager.getSendTimeout());
	}

	/**
	 * Shared check for topic names, zone names and the regex; it reads no state, so it works
	 * before start, and Validators.isEmpty decides what counts as blank.
	 */
	public void checkTopicOrZone(String topicOrZone) throws JMSClientException {

		if (Validators.isEmpty(topicOrZone)) {
			throw new JMSClientException("The specified topicOrZoneName is blank", null);
		}

	}

	/**
	 * Guard run by every remote operation; the message carries the current state, e.g. CREATE_JUST
	 * when start was never called.
	 */
	private void makeSureStateOK() throws JMSClientException {
		if (this.serviceState != ServiceState.RUNNING) {
			throw new JMSClientException("The JMSManager service state not OK, " + this.serviceState,null);
		}
	}

	public List<String> queryTopicByRegex(String topicRegex, String zoneName)
			throws JMSClientException, RemotingException, InterruptedException {
		
		// The regex is only checked for being non-empty; it is not compiled or validated as a
		// pattern locally.
		checkTopicOrZone(topicRegex);
		checkTopicOrZone(zoneName);

		makeSureStateOK();

		return mQClientFactory.getJmsClientManagerApi().queryTopicByRegex(
				this.jmsManager.getNamesrvAddr(),
				this.mQClientFactory.getClientId(), topicRegex, zoneName,
				this.jmsManager.getSendTimeout());
	}

}
