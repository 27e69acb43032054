/*
 * Declares the HTTP operations a client calls on the manager: joining and leaving domains, adding,
 * deleting, setting and paging through domains, resource and activity limits, creating and
 * deleting topics, domain strategy, cluster max domain and load balancing, and looking up and
 * setting links. Each of these returns a CommonResponse whose payload is either a typed result or
 * a wildcard when no payload is used. Every one of them is marked @RetryByInvalidTokenCode and
 * declares JMSClientException. The nested ApiUris enum holds the request paths for these calls and
 * a few others.
 */
package com.daldario.client.remoting.restful;

import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.restful.CreateTopicInfo;
import com.daldario.client.message.restful.DeleteTopicInfo;
import com.daldario.client.message.restful.DomainStrategy;
import com.daldario.client.message.restful.LinkInfo;
import com.daldario.client.message.restful.LinkInfoQueryRes;
import com.daldario.client.remoting.restful.response.CommonResponse;
import com.daldario.client.remoting.restful.response.CreateAndDeleteDomainRes;
import com.daldario.client.remoting.restful.response.CreateOrDelTopicRes;
import com.daldario.client.remoting.restful.response.SearchDomainRes;
import com.daldario.client.remoting.restful.response.SetDomainRes;
import com.daldario.client.remoting.restful.response.SetLinkRes;

import java.util.List;

/**
 * <p>Description: manager提供的http接口列表</p>
 */
public interface IManagerRestfulApis {

    /**
     * 加入domain
     * @param domainId
     * @param content
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> joinDomain(String domainId, String content) throws JMSClientException;

    /**
     * 退出域
     * @param domainId
     * @param content
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> exitDomain(String domainId, String content) throws JMSClientException;

    /**
     * 创建域
     * @param countryIds
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<CreateAndDeleteDomainRes>> addDomain(List<String> countryIds) throws JMSClientException;

    /**
     * 删除域
     * @param countryIds
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<CreateAndDeleteDomainRes>> deleteDomain(List<String> countryIds) throws JMSClientException;

    /**
     * 设置域信息
     * @param countryIds
     * @param state
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<SetDomainRes>> setDomain(List<String> countryIds, int state) throws JMSClientException;

    /**
     * 查询国家
     * @param countryId 查询的国家
     */
    @RetryByInvalidTokenCode
    CommonResponse<SearchDomainRes> searchDomain(String countryId, int pageNo, int pageSize) throws JMSClientException;

    /**
     * 修改资源配额
     * @param cpuLimits CPU限额
     * @param memoryLimit 内存限额
     * @param diskLimits 磁盘限额
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> setResourceLimit(int cpuLimits, int memoryLimit, int diskLimits) throws JMSClientException;

    /**
     * 设置域激活时间
     * @param activeHours 域激活小时
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> setActiveTime(int activeHours) throws JMSClientException;

    /**
     * 创建主题
     * @param topicCommands
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<CreateOrDelTopicRes>> createTopic(List<CreateTopicInfo> topicCommands) throws JMSClientException;

    /**
     * 删除主题
     * @param deleteTopicInfos
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<CreateOrDelTopicRes>> deleteTopic(List<DeleteTopicInfo> deleteTopicInfos) throws JMSClientException;

    /**
     * 设置区域
     * @param domainStrategy
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> setDomainStrategy(DomainStrategy domainStrategy) throws JMSClientException;

    /**
     *  修改最大域
     * @param maxDomain
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> setMaxDomain(int maxDomain) throws JMSClientException;

    /**
     * 修改负载均衡
     * @param loadBalancing
     */
    @RetryByInvalidTokenCode
    CommonResponse<?> setClusterLoadBalancing(int loadBalancing) throws JMSClientException;


    /**
     * 查询link
     * @param linkIds
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<LinkInfoQueryRes>> linkLookup(List<Integer> linkIds) throws JMSClientException;

    /**
     * 设置连接
     * @param linkCmds
     */
    @RetryByInvalidTokenCode
    CommonResponse<List<SetLinkRes>> setLinks(List<LinkInfo> linkCmds) throws JMSClientException;

    boolean isSame(String url);
    /**
     * http客户端请求的Uri
     */
    enum ApiUris{
        /**
         * 加入域
         */
        JOIN_DOMAIN("/domain/join"),
        /**
         * 退出域
         */
        EXIT_DOMAIN("/domain/exit"),
        /**
         * 添加域
         */
        ADD_DOMAIN("/domain/add"),
        /**
         * 修改域，（启用，停用，修改容量）
         */
        SET_DOMAIN("/domain/set"),
        /**
         * 删除域
         */
        DELETE_DOMAIN("/domain/delete"),
        /**
         * 启动域
         */
        START_DOMAIN("/domain/start"),
        /**
         * 查询域
         */
        SEARCH_DOMAIN("/domain/query"),
        /**
         * 登录
         */
        APP_LOGIN("/app/login"),
        /**
         * 区域策略
         */
        QOS_ZONE_STRATEGY("/qos/zoneStrategy"),
        /**
         * 资源策略
         */
        QOS_RESOURCE_STRATEGY("/qos/resourceStrategy"),
        /**
         * 存活策略
         */
        QOS_ALIVE_STRATEGY("/qos/aliveStrategy"),
        /**
         * 创建主题
         */
        CREATE_TOPIC("/topic/add"),
        /**
         * 删除主题
         */
        DELETE_TOPIC("/topic/delete"),
        /**
         * 设置最大域
         */
        CLUSTER_MAX_DOMAIN("/cluster/maxDomain"),
        /**
         * 设置负载均衡
         */
        CLUSTER_LOAD_BALANCING("/cluster/loadBalancing"),
        /**
         * 查询连接
         */
        LINK_LOOKUP("/link/lookup"),
        /**
         * 设置连接
         */
        LINK_SET("/link/set");
        /**
         * Holds only a path starting with a slash, with no scheme, host or query string. It is set
         * once by the constructor and never reassigned in this enum.
         */
        private String uri;

        /**
         * Enum constructors are implicitly private, so the listed constants are the only instances
         * and each supplies its own path here.
         */
        ApiUris(String uri){
            this.uri = uri;
        }

        /**
         * Returns the stored path unchanged; for example LINK_SET.getUri() returns "/link/set" and
         * SEARCH_DOMAIN.getUri() returns "/domain/query".
         */
        public String getUri(){
            return this.uri;
        }
    }

}
