package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.util.List;

/**
 * 管理客户端接口
 */
public interface TLQAdmin {

    /**
     * 启动服务
     *
     * @throws TLQClientException
     */
    void start() throws TLQClientException;

    /**
     * 停止服务
     */
    void shutdown();

    /**
     * 创建主题
     *
     * @param topicName  主题名称
     * @param topicType  主题类型
     * @param domainName 域名称
     * @return 是否创建成功
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean createTopic(String topicName, TopicType topicType, String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 删除主题
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean deleteTopic(String topicName, String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 创建域名
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean createDomain(String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 删除域名
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean deleteDomain(String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取订阅信息
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    List<ClientMsgInfo> getConsumerInfoForTopic(String topicName, String domainName) throws
            RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询指定主题是否存在
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean queryTopicExist(String topicName, String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询域下主题数量
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    int queryTopicCount(String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 修改主题类型
     *
     * @param domainName
     * @param topicName
     * @param topicType
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean modifyTopicType(String domainName, String topicName, TopicType topicType) throws
            RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询域是否存在
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean queryDomainExist(String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取域更新时间
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    int queryDomainUpdateTime(String domainName)
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取域数量
     *
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    int queryDomainCount()
            throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取Broker路由数据
     *
     * @param domain
     * @param topic
     * @return
     * @throws TLQClientException
     */
    List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException;

}
