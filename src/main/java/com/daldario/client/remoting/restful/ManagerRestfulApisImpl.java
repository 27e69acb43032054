/*
 * A client for a manager service's HTTP API. Each operation builds a JSON body with Gson, posts it
 * to the host plus an ApiUris path through HttpClientUtil.doPostByRetry, and parses the reply into
 * a CommonResponse. An IOException from the post becomes a JMSClientException with code 10011.
 * Every request except the login passes an x-access-token header map from getTokenHeader, which
 * logs in again once the cached token is older than tokenExpireSecond; when the user name is empty
 * it passes null instead. getProxy wraps this instance so that methods marked
 * RetryByInvalidTokenCode get a fresh token and one more call when the reply reports an invalid
 * token.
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
import com.daldario.client.utils.Validators;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerRestfulApisImpl implements IManagerRestfulApis {

    /**
     * token过期时间(毫秒)，略小于一小时的3240秒
     */
    private final int tokenExpireSecond =  new Double(60 * 60 * 0.9d).intValue() * 1000;
    Logger logger = LoggerFactory.getLogger(ManagerRestfulApisImpl.class);
    private final String host;
    /**
     * Derived once from the normalized host and passed to every HttpClientUtil call.
     */
    private boolean isHttps;
    private final Gson gson;
    /**
     * token获取时间
     */
    private long getTokenTime;

    /**
     * Cached header value. getTokenHeader replaces it when it expires, refreshToken replaces it on
     * demand, and it is set to null when there is no user name.
     */
    private String token;

    private final String userName;

    private final String password;


    public ManagerRestfulApisImpl(String host, String userName, String password) {
        this.userName = userName;
        this.password = password;
        if (!host.startsWith("https://") && !host.startsWith("http://")) {
            host = "http://" + host;
        }
        this.host = host;
        this.isHttps = host.startsWith("https://");
        this.gson = CommonResponse.getGson();
    }

    /**
     * Each call builds a new proxy over this same instance, so all proxies share one token and its
     * fetch time. Calls made directly on this object bypass the invalid-token retry.
     */
    public IManagerRestfulApis getProxy() {
        return (IManagerRestfulApis) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IManagerRestfulApis.class}, new TokenRefreshInvocationHandler());
    }

    private String getUrl(ApiUris apiUris) {
        if (host.endsWith("/")) {
            return host.substring(0, host.length() - 1) + apiUris.getUri();
        } else {
            return host + apiUris.getUri();
        }
    }

    @Override
    public CommonResponse<?> joinDomain(String domainName, String clientId) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("domainName", domainName);
        params.addProperty("clientId", clientId);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.JOIN_DOMAIN), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromJson(s);
        } catch (IOException e) {
            logger.error("加入通信域失败[{}]", e);
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> exitDomain(String domainName, String clientId) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("domainName", domainName);
        params.addProperty("clientId", clientId);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.EXIT_DOMAIN), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromJson(s);
        } catch (IOException e) {
            logger.error("退出通信域失败 {}", e);
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<List<CreateAndDeleteDomainRes>> addDomain(List<String> domains) throws JMSClientException {
        JsonObject params = new JsonObject();
        JsonArray array = new JsonArray();
        domains.forEach(array::add);
        params.add("domainName", array);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.ADD_DOMAIN), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromArrayJson(s, CreateAndDeleteDomainRes.class);
        } catch (IOException e) {
            logger.error("创建通信域 {}", e);
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<List<SetDomainRes>> setDomain(List<String> domainNames, int enable) throws JMSClientException {
        JsonObject jsonObject = new JsonObject();
        // Each name becomes {"domainName": name, "state": enable}, so ["a","b"] with enable 1
        // yields two objects, both with state 1. The reduce appends every object to its single
        // identity array; the combiner runs only for parallel streams, and this stream is
        // sequential.
        JsonArray jsonElements = domainNames.stream().map(domain -> {
            JsonObject o = new JsonObject();
            o.addProperty("domainName", domain);
            o.addProperty("state", enable);
            return o;
        }).reduce(new JsonArray(), (array, object) -> {
            array.add(object);
            return array;
        }, (a1, a2) -> a1);
        jsonObject.add("domainInfo", jsonElements);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.SET_DOMAIN), gson.toJson(jsonObject), getTokenHeader());
            return CommonResponse.fromArrayJson(s, SetDomainRes.class);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }

    }

    @Override
    public CommonResponse<List<CreateAndDeleteDomainRes>> deleteDomain(List<String> domainNames) throws JMSClientException {
        JsonObject params = new JsonObject();
        JsonArray array = new JsonArray();
        domainNames.forEach(array::add);
        params.add("domainName", array);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.DELETE_DOMAIN), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromArrayJson(s, CreateAndDeleteDomainRes.class);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<SearchDomainRes> searchDomain(String domainName, int currentPage, int pageSize) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("domainName", domainName);
        params.addProperty("currentPage", currentPage);
        params.addProperty("pageSize", pageSize);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.SEARCH_DOMAIN), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromJson(s, SearchDomainRes.class);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> setResourceLimit(int maxUserNum, int maxBrokerNum, int  maxConnection) throws JMSClientException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("maxUserNum", maxUserNum);
        jsonObject.addProperty("maxBrokerNum", maxBrokerNum);
        jsonObject.addProperty("maxConnection", maxConnection);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.QOS_RESOURCE_STRATEGY), gson.toJson(jsonObject), getTokenHeader());
            return CommonResponse.fromJson(s);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> setActiveTime(int activeTimeSec) throws JMSClientException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timeOut", activeTimeSec);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.QOS_ALIVE_STRATEGY), gson.toJson(jsonObject), getTokenHeader());
            return CommonResponse.fromJson(s);
        } catch (IOException e) {
            logger.error("活跃度设置失败 {}", e);
            throw new JMSClientException(10011, e);
        }
    }

    public CommonResponse<?> setTopicBalanceType(int type) {
        return null;
    }

    /**
     * Posts account and password without a token header, because this is the login that produces
     * the token. Status 1 counts as success and the "token" entry of the data map is returned. Any
     * other status throws JMSClientException carrying the server's status and message. This method
     * does not store the token or its fetch time itself.
     */
    public String getTokenFromManager() throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("account", userName);
        params.addProperty("password", password);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.APP_LOGIN), gson.toJson(params));
            CommonResponse<Map<String, String>> response = CommonResponse.formMapJson(s, String.class, String.class);
            if (response.getStatus() == 1) {
                return response.getData().get("token");
            }
            throw new JMSClientException(response.getStatus(), response.getMsg());
        } catch (IOException e) {
            logger.error("获取token失败，{}", e);
            throw new JMSClientException(10011, e);
        }
    }

    /**
     * With an empty user name, token and fetch time stay as they are. Otherwise it logs in
     * unconditionally, whatever the token's age; the proxy calls it after an invalid-token reply.
     */
    private void refreshToken() throws JMSClientException {
        if (Validators.isEmpty(userName)) {
            return;
        }
        token = getTokenFromManager();
        getTokenTime = System.currentTimeMillis();
    }

    /**
     * Runs on every request and may trigger a login. Example: a token fetched at 1,000,000 ms and
     * used at 4,240,001 ms has age 3,240,001, which exceeds 3,240,000, so it logs in again; at an
     * age of exactly 3,240,000 the old token is still used. A fresh map is returned on each call.
     */
    private Map<String, String> getTokenHeader() throws JMSClientException {
        if (Validators.isEmpty(userName)) {
            token = null;
            return null;
        }
        if (System.currentTimeMillis() - getTokenTime > tokenExpireSecond) {
            token = getTokenFromManager();
            getTokenTime = System.currentTimeMillis();
        }
        Map<String, String> tokenHeader = new HashMap<>(4);
        String tokenHeaderKey = "x-access-token";
        tokenHeader.put(tokenHeaderKey, token);
        return tokenHeader;
    }

    @Override
    public boolean isSame(String key) {
        if (!(key.startsWith("https://") || key.startsWith("http://"))) {
            key = "http://" + key;
        }
        return key.equals(host + userName + password);
    }

    @Override
    public CommonResponse<List<CreateOrDelTopicRes>> createTopic(List<CreateTopicInfo> createTopicInfo) throws JMSClientException {
        Map<String, List<CreateTopicInfo>> params = new HashMap<>(1);
        params.put("topicInfo", createTopicInfo);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.CREATE_TOPIC), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromArrayJson(s, CreateOrDelTopicRes.class);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<List<CreateOrDelTopicRes>> deleteTopic(List<DeleteTopicInfo> deleteTopicInfo) throws JMSClientException {
        Map<String, List<DeleteTopicInfo>> params = new HashMap<>(1);
        params.put("topics", deleteTopicInfo);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.DELETE_TOPIC), gson.toJson(params), getTokenHeader());
            return CommonResponse.fromArrayJson(s, CreateOrDelTopicRes.class);
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> setDomainStrategy(DomainStrategy domainStrategy) throws JMSClientException {
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.QOS_ZONE_STRATEGY), gson.toJson(domainStrategy), getTokenHeader());
            CommonResponse<?> commonResponse = CommonResponse.fromJson(s);
            return commonResponse;
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> setMaxDomain(int maxDomain) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("maxDomain", maxDomain);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.CLUSTER_MAX_DOMAIN), gson.toJson(params), getTokenHeader());
            CommonResponse<?> commonResponse = CommonResponse.fromJson(s);
            return commonResponse;
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }

    @Override
    public CommonResponse<?> setClusterLoadBalancing(int ordinal) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.addProperty("type", ordinal);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.CLUSTER_LOAD_BALANCING), gson.toJson(params), getTokenHeader());
            CommonResponse<?> commonResponse = CommonResponse.fromJson(s);
            return commonResponse;
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }

    }


    /**
     * Sends every proxy call to the outer instance. The annotation is read from the Method the
     * proxy receives, which is the IManagerRestfulApis method, so the marker takes effect only
     * when declared there.
     */
    private class TokenRefreshInvocationHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final ManagerRestfulApisImpl org = ManagerRestfulApisImpl.this;
            boolean annotationPresent = method.isAnnotationPresent(RetryByInvalidTokenCode.class);
            if (!annotationPresent) {
                return invokeOn(org, method, args);
            } else {
                // Annotated methods must return CommonResponse, or this cast throws
                // ClassCastException. An exception from the first call propagates without any
                // retry.
                CommonResponse<?> result = (CommonResponse<?>) invokeOn(org, method, args);
                // 3842: token invalid, refresh it and call once more
                if (result.getStatus() != 3842) {
                    return result;
                }
                logger.info("token error, try refresh token and retry");
            }
            // Only the annotated path reaches this point. The second call's result is returned as
            // is, even if it reports the same status again, so there is at most one retry.
            org.refreshToken();
            return invokeOn(org, method, args);
        }

        /**
         * Reflection wraps what the call throws in InvocationTargetException, which the proxy would
         * turn into UndeclaredThrowableException; the cause is rethrown so the caller gets the
         * JMSClientException the interface declares.
         */
        private Object invokeOn(ManagerRestfulApisImpl org, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(org, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    @Override
    public CommonResponse<List<LinkInfoQueryRes>> linkLookup(List<Integer> linkNos) throws JMSClientException {
        JsonObject params = new JsonObject();
        JsonArray array = new JsonArray();
        linkNos.forEach(array::add);
        params.add("linkNo", array);
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.LINK_LOOKUP), gson.toJson(params), getTokenHeader());
            CommonResponse<List<LinkInfoQueryRes>> commonResponse = CommonResponse.fromArrayJson(s, LinkInfoQueryRes.class);
            return commonResponse;
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }

    }

    @Override
    public CommonResponse<List<SetLinkRes>> setLinks(List<LinkInfo> linkInfos) throws JMSClientException {
        JsonObject params = new JsonObject();
        params.add("linkInfo", gson.toJsonTree(linkInfos));
        try {
            String s = HttpClientUtil.doPostByRetry(isHttps, getUrl(ApiUris.LINK_SET), gson.toJson(params), getTokenHeader());
            CommonResponse<List<SetLinkRes>> commonResponse = CommonResponse.fromArrayJson(s, SetLinkRes.class);
            return commonResponse;
        } catch (IOException e) {
            throw new JMSClientException(10011, e);
        }
    }
}
