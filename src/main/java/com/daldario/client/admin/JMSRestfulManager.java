/*
 * Administrative client that sends domain, topic, strategy, cluster and link operations to a
 * management REST endpoint and turns each reply into results or a JMSClientException. Every public
 * method first calls assertRestfulApisNotNull, which builds the proxy from the inherited address
 * and credentials or reuses the cached one, and then makes one remote call. A response status of 1
 * means the whole call succeeded. For batch calls with any other status, each requested item is
 * marked failed only when the response data holds a matching entry, and is marked successful
 * otherwise. When that data is null, the server's status and message are thrown instead.
 */
package com.daldario.client.admin;

import com.daldario.client.common.LoadBalanceType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.restful.CreateOrDeleteDomainResult;
import com.daldario.client.message.restful.CreateOrDeleteTopicResult;
import com.daldario.client.message.restful.CreateTopicInfo;
import com.daldario.client.message.restful.DeleteTopicInfo;
import com.daldario.client.message.restful.DomainStrategy;
import com.daldario.client.message.restful.LinkInfo;
import com.daldario.client.message.restful.LinkInfoQueryRes;
import com.daldario.client.message.restful.QueryDomainResult;
import com.daldario.client.message.restful.SetDomainResult;
import com.daldario.client.remoting.restful.IManagerRestfulApis;
import com.daldario.client.remoting.restful.ManagerRestfulApisImpl;
import com.daldario.client.remoting.restful.response.CommonResponse;
import com.daldario.client.remoting.restful.response.CreateAndDeleteDomainRes;
import com.daldario.client.remoting.restful.response.CreateOrDelTopicRes;
import com.daldario.client.remoting.restful.response.SearchDomainRes;
import com.daldario.client.remoting.restful.response.SetDomainRes;
import com.daldario.client.remoting.restful.response.SetLinkRes;
import com.daldario.client.utils.Validators;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 管理实现
 */
public class JMSRestfulManager extends ClientConfig {

    /**
     * Cached remote proxy, assigned only by assertRestfulApisNotNull. It stays null until the
     * first call and is reset to null whenever the configured address is empty.
     */
    private IManagerRestfulApis managerRestfulApis;

    /**
     * 创建域
     *
     * @param domainNames 域名称列表
     */
    public List<CreateOrDeleteDomainResult> createDomain(List<String> domainNames) throws JMSClientException {

        // Every name goes through Validators.checkDomain before the proxy is touched or any
        // request is sent.
        for (String domain : domainNames) {
            Validators.checkDomain(domain);
        }

        // Makes sure the proxy matches the current address, username and password before the
        // remote call.
        assertRestfulApisNotNull();

        CommonResponse<List<CreateAndDeleteDomainRes>> listCommonResponse = managerRestfulApis.addDomain(domainNames);

        // Domain creation and deletion share one reply shape, so both use the same mapping.
        return getCreateOrDeleteDomainResults(domainNames, listCommonResponse);
    }

    /**
     * 启动域
     *
     * @param domainNames 域名称列表
     * @return 启动结果
     */
    public List<SetDomainResult> startDomain(List<String> domainNames) throws JMSClientException {
        // Enable code 1 selects start in the shared setDomain call.
        return setDomain(domainNames, 1);
    }

    /**
     * 保存域
     *
     * @param domainNames 域名称列表
     * @return 保存结果
     */
    public List<SetDomainResult> saveDomain(List<String> domainNames) throws JMSClientException {
        // Enable code 2 selects save.
        return setDomain(domainNames, 2);
    }

    /**
     * 重启域
     *
     * @param domainNames 域名称列表
     * @return 重启结果
     */
    public List<SetDomainResult> restartDomain(List<String> domainNames) throws JMSClientException {
        // Enable code 3 selects restart.
        return setDomain(domainNames, 3);
    }

    /**
     * 删除域
     *
     * @param domainNames 域名称列表
     */
    public List<CreateOrDeleteDomainResult> deleteDomain(List<String> domainNames) throws JMSClientException {
        // Same per-name validation as createDomain, done before any request is sent.
        for (String domain : domainNames) {
            Validators.checkDomain(domain);
        }

        assertRestfulApisNotNull();

        CommonResponse<List<CreateAndDeleteDomainRes>> commonResponse = managerRestfulApis.deleteDomain(domainNames);

        return getCreateOrDeleteDomainResults(domainNames, commonResponse);
    }

    /**
     * Maps a batch domain reply to one result per requested name, in request order. Names are
     * matched to data entries by exact equals, and data entries for names that were not requested
     * are ignored. Example: request [a, b, c], status 2, data holding only b with message m gives
     * [a success, b failed with m, c success].
     */
    private List<CreateOrDeleteDomainResult> getCreateOrDeleteDomainResults(List<String> domainNames, CommonResponse<List<CreateAndDeleteDomainRes>> commonResponse) throws JMSClientException {
        // A status of 1 means every domain succeeded, so the data is not read at all.
        if (commonResponse.getStatus() == 1) {
            //整个接口没有任何错误时
            return domainNames.stream()
                              .map(r -> new CreateOrDeleteDomainResult(r, true))
                              .collect(Collectors.toList());
        } else if (commonResponse.getData() != null) {
            //接口返回报错,data有每个请求的执行结果
            return domainNames.stream()
                              .map(s -> commonResponse.getData()
                                                      .stream()
                                                      .filter(d -> d.getDomainName().equals(s))
                                                      .findFirst()
                                                      .map(d -> new CreateOrDeleteDomainResult(d.getDomainName(), false, d.getResultMsg()))
                                                      .orElseGet(() -> new CreateOrDeleteDomainResult(s, true)))
                              .collect(Collectors.toList());
        }
        // Reached when the status is not 1 and there is no per-item data, so no per-domain result
        // can be built.
        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }


    /**
     * 启动、保存、重启域
     *
     * @param domainNames 域名称列表
     * @param enable      1表示启动、2表示保存、3表示重启
     */
    private List<SetDomainResult> setDomain(List<String> domainNames, int enable) throws JMSClientException {
        // All names are validated before the proxy is built or the request is sent.
        for (String domain : domainNames) {
            Validators.checkDomain(domain);
        }

        assertRestfulApisNotNull();

        CommonResponse<List<SetDomainRes>> response = managerRestfulApis.setDomain(domainNames, enable);

        // With status 1, every requested domain is reported successful without looking at the
        // data.
        if (response.getStatus() == 1) {
            //接口没错误，那么所有域的设置结果一定都是成功的
            return domainNames.stream()
                              .map(d -> new SetDomainResult(d, true))
                              .collect(Collectors.toList());
        } else if (response.getData() != null) {
            //这个分支表示接口返回错误，设置结果要从每个请求结果中得到
            return domainNames.stream()
                              .map(d -> {
                                  // findAny picks an arbitrary entry if the server returns several
                                  // for the same name. A failed entry also keeps the server's
                                  // result code, which the create/delete mapping drops.
                                  Optional<SetDomainRes> domainRes = response.getData()
                                                                             .stream()
                                                                             .filter(r -> r.getDomainName().equals(d))
                                                                             .findAny();

                                  return domainRes.map(res -> new SetDomainResult(res.getResultCode(), res.getResultMsg(), res.getDomainName(), false))
                                                  .orElse(new SetDomainResult(d, true));
                              })
                              .collect(Collectors.toList());
        } else {
            // A non-success status with no per-item data leaves nothing to map.
            throw new JMSClientException(response.getStatus(), response.getMsg());
        }
    }

    /**
     * 查询域
     *
     * @param domainName     要查询的域名
     * @param clientPage     客户端分页的页数
     * @param clientPageSize 客户端分页每页大小
     */
    public QueryDomainResult queryDomain(String domainName, int clientPage, int clientPageSize) throws JMSClientException {
        // Only the domain name is validated; the paging values are adjusted below instead of being
        // rejected.
        Validators.checkDomain(domainName);

        assertRestfulApisNotNull();

        //使用默认值
        if (clientPage < 1) {
            clientPage = 1;
        }
        if (clientPageSize < 1) {
            clientPageSize = 1;
        }

        // The adjusted paging values are sent to the server.
        CommonResponse<SearchDomainRes> response = managerRestfulApis.searchDomain(domainName, clientPage, clientPageSize);

        if (response.getStatus() == 1) {
            SearchDomainRes data = response.getData();
            // Returns null when the success response carries no data.
            return convertToQueryDomainResult(data);
        } else {
            throw new JMSClientException(response.getStatus(), response.getMsg());
        }
    }

    /**
     * Copies the search reply field by field into the public result type. A null input gives null,
     * and a null client list stays null rather than becoming an empty list.
     */
    private QueryDomainResult convertToQueryDomainResult(SearchDomainRes item) {
        if (item == null) {
            return null;
        }
        QueryDomainResult result = new QueryDomainResult();

        result.setDomainName(item.getDomainName());
        result.setRuntime(item.getRuntime());
        result.setState(item.getState());
        result.setClientNum(item.getClientNum());

        List<SearchDomainRes.ClientsDTO> clients = item.getClients();

        if (clients == null) {
            result.setClients(null);
        } else {
            // Each client is built as an inner instance of this result, so the enclosing result
            // object is passed along.
            result.setClients(clients.stream().map(clientsDTO -> convertToClient(clientsDTO, result)).collect(Collectors.toList()));
        }

        return result;
    }

    private QueryDomainResult.Client convertToClient(SearchDomainRes.ClientsDTO item, QueryDomainResult queryDomainResult) {
        if (item == null) {
            return null;
        }

        // Client is an inner class, so its instances need the outer QueryDomainResult to be
        // created.
        QueryDomainResult.Client result = queryDomainResult.new Client();

        result.setCondition(item.getCondition());
        result.setIpv4(item.getIpv4());
        result.setIpv6(item.getIpv6());
        result.setPort(item.getPort());
        result.setClientId(item.getClientId());
        result.setLastConnTime(item.getLastConnTime());
        // The reply's resultCode is stored in the result's code field.
        result.setCode(item.getResultCode());
        result.setResultMsg(item.getResultMsg());
        result.setBwListState(item.getBwListState());

        return result;
    }

    /**
     * 批量创建Topic
     *
     * @param createTopicInfos 要创建的TOPIC信息
     */
    public List<CreateOrDeleteTopicResult> createTopic(List<CreateTopicInfo> createTopicInfos) throws JMSClientException {

        // A null or empty list is rejected with code 10010 before any validation or request.
        if (createTopicInfos == null || createTopicInfos.size() == 0) {
            throw new JMSClientException(10010, "参数为空");
        }

        // Each entry's type, topic name and domain name are validated before anything is sent.
        for (CreateTopicInfo createTopicInfo : createTopicInfos) {
            Validators.checkTopicType(createTopicInfo.getTopicType());
            Validators.checkTopic(createTopicInfo.getTopicName());
            Validators.checkDomain(createTopicInfo.getDomainName());
        }

        assertRestfulApisNotNull();

        CommonResponse<List<CreateOrDelTopicRes>> response = managerRestfulApis.createTopic(createTopicInfos);

        // Status 1 marks every requested topic as created.
        if (response.getStatus() == 1) {
            return createTopicInfos.stream()
                                   .map(r -> new CreateOrDeleteTopicResult(true, r.getTopicName(), r.getDomainName()))
                                   .collect(Collectors.toList());
        } else if (response.getData() != null) {
            // A failure entry must match both the topic name and the domain name. For example,
            // request (t1, d1) and (t1, d2) with data holding only (t1, d2) gives (t1, d1) success
            // and (t1, d2) failed. Output order follows the request list.
            return createTopicInfos.stream()
                                   .map(r -> response.getData()
                                                     .stream()
                                                     .filter(createOrDelTopicRes -> createOrDelTopicRes.getTopicName()
                                                                                                       .equals(r.getTopicName()) && createOrDelTopicRes.getDomainName()
                                                                                                                                                       .equals(r.getDomainName()))
                                                     .findAny()
                                                     .map(createOrDelTopicRes -> new CreateOrDeleteTopicResult(false, createOrDelTopicRes.getTopicName(), createOrDelTopicRes.getDomainName(), createOrDelTopicRes.getResultMsg()))
                                                     .orElse(new CreateOrDeleteTopicResult(true, r.getTopicName(), r.getDomainName())))
                                   .collect(Collectors.toList());
        } else {
            // A non-success status with no per-item data is thrown as a whole-call error.
            throw new JMSClientException(response.getStatus(), response.getMsg());
        }
    }

    /**
     * 批量删除Topic
     *
     * @param deleteTopicInfos 要删除的topic
     */
    public List<CreateOrDeleteTopicResult> deleteTopic(List<DeleteTopicInfo> deleteTopicInfos) throws JMSClientException {

        // Only topic names are validated here; domain names are sent without a check.
        for (DeleteTopicInfo deleteTopicInfo : deleteTopicInfos) {
            Validators.checkTopic(deleteTopicInfo.getTopicName());
        }

        assertRestfulApisNotNull();

        CommonResponse<List<CreateOrDelTopicRes>> response = managerRestfulApis.deleteTopic(deleteTopicInfos);

        // Status 1 marks every requested topic as deleted.
        if (response.getStatus() == 1) {
            return deleteTopicInfos.stream()
                                   .map(r -> new CreateOrDeleteTopicResult(true, r.getTopicName(), r.getDomainName()))
                                   .collect(Collectors.toList());
        } else if (response.getData() != null) {

            return deleteTopicInfos.stream().map(r -> {
                // Matching uses the same topic-plus-domain pair as createTopic, and unmatched
                // requests count as successes.
                Optional<CreateOrDelTopicRes> delTopicRes = response.getData().stream()
                                                                    .filter(createOrDelTopicRes -> createOrDelTopicRes.getTopicName().equals(r.getTopicName()) && createOrDelTopicRes.getDomainName().equals(r.getDomainName()))
                                                                    .findAny();
                return delTopicRes.map(res -> new CreateOrDeleteTopicResult(false, res.getTopicName(), res.getDomainName(), res.getResultMsg()))
                                  .orElse(new CreateOrDeleteTopicResult(true, r.getTopicName(), r.getDomainName()));
            }).collect(Collectors.toList());
        } else {
            // A non-success status without data is thrown with the server's status and message.
            throw new JMSClientException(response.getStatus(), response.getMsg());
        }
    }

    /**
     * 管理员设置域下用户配置策略
     */
    public void setDomainStrategy(DomainStrategy domainStrategy) throws JMSClientException {
        // The whole strategy object is validated before the proxy is built.
        Validators.checkDomainStrategy(domainStrategy);

        assertRestfulApisNotNull();

        CommonResponse<?> commonResponse = managerRestfulApis.setDomainStrategy(domainStrategy);

        // Status 1 is the only success; any other status becomes an exception.
        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 管理员设置资源配置策略
     *
     * @param maxUserNum    域内用户数量
     * @param maxBrokerNum  硬件版broker的最大数量，可以设置为0，但不能超过32
     * @param maxConnection 整机版connection最大连接数
     */
    public void setResourceStrategy(int maxUserNum, int maxBrokerNum, int maxConnection) throws JMSClientException {
        // Negative broker counts become 0 and values above 32 are rejected, so -3 is sent as 0
        // while 40 throws. maxUserNum and maxConnection are sent without checks.
        if (maxBrokerNum < 0) {
            maxBrokerNum = 0;
        }

        if (maxBrokerNum > 32) {
            // This error is raised locally, so it uses the message-and-cause constructor with no
            // server status.
            throw new JMSClientException("error param maxBrokerNum, it max value is 32", null);
        }

        assertRestfulApisNotNull();

        CommonResponse<?> commonResponse = managerRestfulApis.setResourceLimit(maxUserNum, maxBrokerNum, maxConnection);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 管理员设置存活检测策略
     *
     * @param timeOut 心跳包的间隔时间，不大于0时使用90
     */
    public void setAliveStrategy(int timeOut) throws JMSClientException {
        // A non-positive interval falls back to 90, so 0 or -1 is sent as 90.
        if (timeOut <= 0) {
            timeOut = 90;
        }

        assertRestfulApisNotNull();

        // The interval is sent through setActiveTime.
        CommonResponse<?> commonResponse = managerRestfulApis.setActiveTime(timeOut);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 管理员设置集群中最大域的个数
     *
     * @param maxDomainCount 要设置的最大域个数
     */
    public void setClusterMaxDomain(int maxDomainCount) throws JMSClientException {

        // The count is sent as given, with no range check.
        assertRestfulApisNotNull();

        CommonResponse<?> commonResponse = managerRestfulApis.setMaxDomain(maxDomainCount);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 设置集群中查询负载均衡
     *
     * @param loadBalanceType 负载均衡类型
     */
    public void setClusterLoadBalancing(LoadBalanceType loadBalanceType) throws JMSClientException {
        assertRestfulApisNotNull();

        // The enum's ordinal is what is sent, so reordering LoadBalanceType constants changes the
        // value the server receives.
        CommonResponse<?> commonResponse = managerRestfulApis.setClusterLoadBalancing(loadBalanceType.ordinal());

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 设置集群中最大域的数量
     *
     * @param maxDomainCount 要设置的最大域个数
     */
    public void setClusterMaxDomainCount(int maxDomainCount) throws JMSClientException {
        assertRestfulApisNotNull();

        // This uses the same remote call as setClusterMaxDomain.
        CommonResponse<?> commonResponse = managerRestfulApis.setMaxDomain(maxDomainCount);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 添加用户
     *
     * @param domainName 域名
     * @param clientId   用户id
     */
    public void joinDomain(String domainName, String clientId) throws JMSClientException {
        assertRestfulApisNotNull();

        // The domain name and client id are sent without validation.
        CommonResponse<?> commonResponse = managerRestfulApis.joinDomain(domainName, clientId);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 删除用户
     *
     * @param domainName 域名
     * @param clientId   用户id
     */
    public void exitDomain(String domainName, String clientId) throws JMSClientException {
        assertRestfulApisNotNull();

        // Like joinDomain, the inputs are sent as given, and only status 1 counts as success.
        CommonResponse<?> commonResponse = managerRestfulApis.exitDomain(domainName, clientId);

        if (commonResponse.getStatus() == 1) {
            return;
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }


    /**
     * 查询各节点的连接情况
     */
    public List<LinkInfo> lookUpLink(List<Integer> linkNos) throws JMSClientException {
        assertRestfulApisNotNull();

        CommonResponse<List<LinkInfoQueryRes>> commonResponse = managerRestfulApis.linkLookup(linkNos);

        if (commonResponse.getStatus() == 1) {
            // On success, each query reply is unwrapped to its LinkInfo, keeping the server's
            // order.
            return commonResponse.getData()
                                 .stream()
                                 .map(LinkInfoQueryRes::getLinkInfo)
                                 .collect(Collectors.toList());
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * 设置各节点的链路状态
     */
    public List<SetLinkRes> setLink(List<LinkInfo> linkInfos) throws JMSClientException {
        // Here the proxy is checked before the inputs, so a missing address is reported ahead of a
        // missing linkNo.
        assertRestfulApisNotNull();

        // Any entry without a linkNo aborts the whole batch with an unchecked RuntimeException
        // before the request is sent.
        linkInfos.stream().filter(r -> r.getLinkNo() == null).findAny().ifPresent(missing -> {
            throw new RuntimeException("必须指定linkNo");
        });

        CommonResponse<List<SetLinkRes>> commonResponse = managerRestfulApis.setLinks(linkInfos);

        if (commonResponse.getStatus() == 1) {
            // The server's per-link results are returned as received, with no mapping.
            return commonResponse.getData();
        }

        throw new JMSClientException(commonResponse.getStatus(), commonResponse.getMsg());
    }

    /**
     * Keeps the cached proxy in step with the inherited configuration and throws if no management
     * address is set.
     */
    private void assertRestfulApisNotNull() throws JMSClientException {

        // An empty address discards any cached proxy, so a later call cannot reuse a proxy built
        // for an earlier address.
        if (Validators.isEmpty(getNamesrvRestfulAddr())) {
            managerRestfulApis = null;
        } else if (managerRestfulApis == null ||
                !managerRestfulApis.isSame(getNamesrvRestfulAddr() + getUsername() + getPassword())) {
            // The proxy is rebuilt when there is none yet or when isSame rejects the concatenation
            // of address, username and password. Changing any of the three therefore causes a
            // rebuild on the next call.
            managerRestfulApis = new ManagerRestfulApisImpl(getNamesrvRestfulAddr(), getUsername(), getPassword()).getProxy();
        }

        if (managerRestfulApis == null) {
            // Code 10009 reports that no management REST address is configured.
            throw new JMSClientException(10009, "未设置管理节点restful地址");
        }
    }
}
