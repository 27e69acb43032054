/*
 * Admin client facade that carries the client configuration (it extends ClientConfig) and the
 * identity fields the implementation reads: managerId, clientRegisterType and sendTimeout. Every
 * TLQAdmin operation is handed unchanged to a TLQManagerImpl built in the constructor, which holds
 * a back-reference to this object and reads those values and the name server address from it. The
 * public "domain" operations map onto the implementation's "zone" methods. start must succeed
 * before any other operation, because the implementation rejects requests unless its state is
 * RUNNING.
 */
package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.List;

/**
 * 客户端管理类
 */
public class TLQManager extends ClientConfig implements TLQAdmin {

    /**
     * 管理客户端实现类
     */
    private final TLQManagerImpl managerImpl;
    /**
     * 管理组名
     */
    private String adminGroup = "tlq_admin_group";

    /**
     * 管理客户端ID
     */
    private String managerId;

    /**
     * 消息发送超时时间, 毫秒
     */
    private int sendTimeout = 3000;

    /**
     * 客户端类型
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.MANAGER;

    /**
     * 构造方法
     */
    public TLQManager() {
        // The implementation constructor only stores this reference, so managerId not being
        // assigned yet here does no harm; it is first read when start runs.
        this.managerImpl = new TLQManagerImpl(this);
        // A fresh id per instance; start registers the implementation with the shared client
        // instance under this id, and a rejected registration makes start throw.
        this.managerId = MessageIdUtils.getRandomUUID(16);
    }

    @Override
    public void start() throws TLQClientException {
        // Passing true makes the shared client instance start as well; this object is passed as
        // the ClientConfig, whose name server address must be non-empty and which selects the
        // client instance.
        this.managerImpl.start(true, this);
    }

    @Override
    public void shutdown() {
        this.managerImpl.shutdown();
    }

    @Override
    public boolean createTopic(String topicName, TopicType topicType, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.createTopic(topicName, topicType, domainName);
    }

    @Override
    public boolean deleteTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.deleteTopic(topicName, domainName);
    }

    @Override
    public boolean createDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Domain operations are named "zone" in the implementation; createZone also runs the
        // domain format check on the name.
        return this.managerImpl.createZone(domainName);
    }

    @Override
    public boolean deleteDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.deleteZone(domainName);
    }

    @Override
    public List<ClientMsgInfo> getConsumerInfoForTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Both names must be non-empty or the implementation throws before any remote call.
        return this.managerImpl.getConsumerInfoForTopic(topicName, domainName);
    }

    @Override
    public boolean queryTopicExist(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryTopicExist(topicName, domainName);
    }

    @Override
    public int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryTopicCount(domainName);
    }

    @Override
    public boolean modifyTopicType(String domainName, String topicName, TopicType topicType) throws RemotingException, InterruptedException, TLQClientException {
        // The argument order here is domain, topic, type, which differs from createTopic's topic,
        // type, domain; the same order is passed on to the remote API.
        return this.managerImpl.modifyTopicType(domainName,topicName,topicType);
    }

    @Override
    public boolean queryDomainExist(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Answered by the name server through the implementation's queryZoneExist; a blank name
        // throws instead of returning false.
        return this.managerImpl.queryZoneExist(domainName);
    }

    @Override
    public int queryDomainUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryZoneUpdateTime(domainName);
    }

    @Override
    public int queryDomainCount() throws RemotingException, InterruptedException, TLQClientException {
        // Takes no name, so only the running-state check applies before the remote call.
        return this.managerImpl.queryZoneCount();
    }

    @Override
    public List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException {
        // Unlike the other operations, no blank-name check runs here; only the running-state check
        // applies, and a failed route lookup yields an empty list rather than null.
        return this.managerImpl.fetchBrokerRouteInfos(domain,topic);
    }

    /**
     * 获取管理客户端实现
     *
     * @return
     */
    public TLQManagerImpl getManagerImpl() {
        return managerImpl;
    }

    /**
     * 获取客户端分组
     *
     * @return
     */
    public String getAdminGroup() {
        return adminGroup;
    }

    /**
     * 获取客户端ID
     *
     * @return
     */
    public String getManagerId() {
        return managerId;
    }

    /**
     * 获取客户端类型
     *
     * @return
     */
    public ClientRegisterType getClientRegisterType() {
        // Always MANAGER; the implementation passes it to TLQClientManager when it obtains the
        // client instance during start.
        return clientRegisterType;
    }

    /**
     * 获取客户端超时时间
     *
     * @return
     */
    public int getSendTimeout() {
        // Fixed at 3000 ms, as no setter is present here; the implementation passes it as the
        // timeout of every remote admin request.
        return sendTimeout;
    }

}
