/*
 * Runs the admin client's lifecycle and sends each admin request to the name server. start moves
 * the state from CREATE_JUST through START_FAILED to RUNNING: it obtains a client instance from
 * TLQClientManager, registers itself under the owner's managerId and optionally starts that
 * instance. Each request method first checks that its names are non-empty, then requires RUNNING,
 * then calls the instance's client API with the owner's name server address, the instance's client
 * id and the owner's sendTimeout. shutdown works only from RUNNING and leaves SHUTDOWN_ALREADY,
 * after which no request or restart is accepted.
 */
package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This object is what gets registered with the client instance in start and removed from it in
 * shutdown.
 */
public class TLQManagerImpl implements AdminExtInner {

    /**
     * 日志
     */
    private static Logger log = LoggerFactory.getLogger(TLQManagerImpl.class);

    /**
     * 服务状态
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * TLQ客户端实例，由客户端管理类持有
     */
    private TLQClientInstance mQClientFactory;

    /**
     * The owning facade, the source of managerId, register type, name server address and
     * sendTimeout.
     */
    private TLQManager tlqManager;

    public TLQManagerImpl(TLQManager tlqManager) {
        this.tlqManager = tlqManager;
    }

    /**
     * 启动服务
     *
     * @param startFactory
     * @param clientConfig
     * @throws TLQClientException
     */
    public void start(boolean startFactory, ClientConfig clientConfig) throws TLQClientException {
        // A state machine with one way in: only CREATE_JUST can start, and RUNNING, START_FAILED
        // and SHUTDOWN_ALREADY all reject a second start.
        switch (this.serviceState) {
            case CREATE_JUST:
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }
                log.info("the TLQManager [{}] start beginning.", this.tlqManager.getManagerId());
                // Marked failed before any step that can throw, so if obtaining or starting the
                // client instance throws, the state stays START_FAILED and every later start or
                // request is rejected.
                this.serviceState = ServiceState.START_FAILED;
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, this.tlqManager.getClientRegisterType());
                // Registration fails when the instance already holds an admin under this id; the
                // state is then put back to CREATE_JUST so start may be called again.
                boolean registerOK = mQClientFactory.registerAdmin(this.tlqManager.getManagerId(), this);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The TLQManager adminId[" + this.tlqManager.getManagerId() + "] has been created before, specify another name please.", null);
                }
                // With false, starting the client instance is left to the caller; TLQManager
                // always passes true.
                if (startFactory) {
                    mQClientFactory.start();
                }
                log.info("the TLQManager [{}] start OK. ", this.tlqManager.getManagerId());
                // Set only after registration and the optional instance start both succeed, which
                // is what makeSureStateOK checks.
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException(
                        "The TLQManager service state not OK, maybe started once, " + this.serviceState, null);
            // Any state not listed above falls through with no action and no error.
            default:
                break;
        }

    }

    /**
     * 停止服务
     */
    public void shutdown() {
        // Only RUNNING does any work, so calling shutdown before start, or a second time, changes
        // nothing.
        switch (this.serviceState) {
            case RUNNING:
                // The admin is unregistered under the same id used by start, and only then is the
                // client instance shut down.
                this.mQClientFactory.unregisterAdmin(this.tlqManager.getManagerId());
                this.mQClientFactory.shutdown();
                log.info("the TLQManager [{}] shutdown OK", this.tlqManager.getManagerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            case CREATE_JUST:
            default:
                break;
        }
    }

    /**
     * @param topicName  主题名称
     * @param topicType  主题类型
     * @param domainName 域名称
     * @return
     */
    public boolean createTopic(String topicName, TopicType topicType, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // The emptiness check runs first, then Validators.checkTopic applies its own rules to the
        // name.
        checkTopicOrZone(topicName);
        Validators.checkTopic(topicName);
        // A null type is replaced with STATE, so createTopic("t", null, "d") creates a STATE
        // topic.
        if (topicType == null) {
            topicType = TopicType.STATE;
        }
        // Argument checks come before the state check, so a blank name raises its own error even
        // when the manager is not running.
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .createTopic(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), topicName, topicType, domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * Both names are checked for emptiness only; no format check is applied on delete.
     */
    public boolean deleteTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(topicName);
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .deleteTopic(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), topicName, domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * @param domainName 域名称
     * @return
     */
    public boolean createZone(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        // Beyond emptiness, the domain name must pass Validators.checkDomain before the state
        // check and remote call.
        Validators.checkDomain(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .createZone(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, this.tlqManager.getSendTimeout());
    }

    public boolean deleteZone(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .deleteZone(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, this.tlqManager.getSendTimeout());
    }

    public List<ClientMsgInfo> getConsumerInfoForTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(topicName);
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .getConsumerInfoForTopic(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), topicName, domainName, this.tlqManager.getSendTimeout());
    }

    public boolean queryTopicExist(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(topicName);
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryTopicExist(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), topicName, domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * The count is the integer returned by the remote API.
     */
    public int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryTopicCount(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * topicType is passed on as given; the null-to-STATE default exists only in createTopic.
     */
    public boolean modifyTopicType(String domainName, String topicName, TopicType topicType) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        checkTopicOrZone(topicName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .modifyTopicType(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, topicName, topicType, this.tlqManager.getSendTimeout());
    }

    public boolean queryZoneExist(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryZoneExist(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * The update time is returned as an int from the remote API.
     */
    public int queryZoneUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryZoneUpdateTime(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), domainName, this.tlqManager.getSendTimeout());
    }

    /**
     * No arguments to check, so only the state check precedes the call.
     */
    public int queryZoneCount() throws RemotingException, InterruptedException, TLQClientException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryZoneCount(this.tlqManager.getNamesrvAddr(), mQClientFactory.getClientId(), this.tlqManager.getSendTimeout());
    }

    /**
     * Shared emptiness guard for topic and domain names; the same message is used for both kinds.
     */
    public void checkTopicOrZone(String topicOrZone) throws TLQClientException {
        if (Validators.isEmpty(topicOrZone)) {
            throw new TLQClientException("The specified topicOrDomainName is blank", null);
        }
    }

    /**
     * Any state other than RUNNING fails here, including START_FAILED and SHUTDOWN_ALREADY, and
     * the message includes the current state.
     */
    private void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The TLQManager service state not OK, " + this.serviceState, null);
        }
    }

    /**
     * 获取Broker路由数据
     *
     * @param domain
     * @param topic
     * @return
     * @throws TLQClientException
     */
    public List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException {
        this.makeSureStateOK();
        // The domain and topic are first combined by TopicMapping into one key, and the route is
        // then fetched from the name server on every call.
        TopicPublishInfo mapping = mQClientFactory.updateTopicRouteInfoFromNameServer(
                TopicMapping.getTopicMapping(domain, topic));
        // When the result is not ok, a new empty list is returned, so callers get no null but
        // cannot tell a failed lookup from a topic with no brokers.
        if (mapping.ok()) {
            return mapping.getTopicBrokerInfos();
        }
        return new ArrayList<>();
    }

}
