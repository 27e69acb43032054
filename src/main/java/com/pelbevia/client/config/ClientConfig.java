package com.pelbevia.client.config;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.RemotingUtil;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientConfig {


    private static Logger log = LoggerFactory.getLogger(ClientConfig.class);

    /**
     * resetClientConfig applies content only when its configMode equals this value; any other
     * mode, or null, leaves every field as it is.
     */
    private static final String configMode = "1";
    private String namesrvAddr;
    private String domain;
    private int userProxy = 0;
    /**
     * Resolved once per instance at construction through RemotingUtil; setClientIP replaces it.
     */
    private String clientIP = RemotingUtil.getLocalAddress();
    /**
     * Defaults to the JVM's available processor count, e.g. 8 on an eight-core machine.
     */
    private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();
    private String configPath;
    private String clientId;


    private ProtocolType protocolType = ProtocolType.TCP;

    private ClientType clientType = ClientType.HEAVY;

    /**
     * Milliseconds, 30 000 by default; resetClientConfig sets it from a value in seconds times
     * 1000.
     */
    private int heartbeatWorkInterval = 1000 * 30;

    private int heartbeatManagerInterval = 1000 * 30;

    /**
     * Fifteen minutes in milliseconds: 1000 × 60 × 15 = 900 000.
     */
    private int heartbeatTopicUpdateInterval = 1000 * 60 * 15;

    /**
     * Overwritten from messageRepeatSendCount by resetClientConfig.
     */
    private int retryTimesWhenSendFailed = 3;

    /**
     * Boxed, so a setter or resetClientConfig can store null here, and any caller that unboxes it
     * must allow for that.
     */
    private Integer managerReconnectCount = 2;

    private Integer brokerReconnectCount = 2;

    private long pullTimeDelayMillsWhenException = 1000;

    private boolean checkFileMD5 = false;

    private String username;
    private String password;

    /**
     * Each instance starts with its own id from MessageIdUtils.generateNumber; setClientId or
     * resetClientConfig can replace it later.
     */
    public ClientConfig() {
        clientId = MessageIdUtils.generateNumber();
    }

    /**
     * Produces a new value on every call through MessageIdUtils.getRandomUUID(8); it neither reads
     * nor stores clientId.
     */
    public String buildMQClientId() {
        return MessageIdUtils.getRandomUUID(8);
    }


    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientIP() {
        return clientIP;
    }

    public com.pelbevia.client.common.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(com.pelbevia.client.common.ClientType clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    /**
     * heartbeatWorkInterval is written before the address is parsed, so if the address throws
     * TLQClientException, that field keeps its new value and the later ones stay unchanged.
     * updateTime and messageRepeatSendCount unbox into int fields, so a null in either throws
     * NullPointerException.
     */
    public ClientConfig resetClientConfig(final ClientConfigContent content) throws TLQClientException {
        if (content != null && (configMode.equals(content.getConfigMode()))) {
            // Seconds to milliseconds: an updateTime of 20 gives 20000.
            heartbeatWorkInterval = content.getUpdateTime() * 1000;
            setNamesrvAddrAndProtocolType(content.getManagerAddress());
            retryTimesWhenSendFailed = content.getMessageRepeatSendCount();
            managerReconnectCount = content.getManagerReconnectCount();
            brokerReconnectCount = content.getBrokerReconnectCount();
            clientId = content.getClientID();
        }
        return this;
    }

    /**
     * Returns this same instance, not a copy, so changes made through it affect the original.
     */
    public ClientConfig getClientConfig() {
        return this;
    }

    public Integer getManagerReconnectCount() {
        return managerReconnectCount;
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        this.managerReconnectCount = managerReconnectCount;
    }

    public Integer getBrokerReconnectCount() {
        return brokerReconnectCount;
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        this.brokerReconnectCount = brokerReconnectCount;
    }

    /**
     * 【表示使用的节点类型  0:普通节点 1：代理节点】
     */
    public int getUserProxy() {
        return userProxy;
    }

    /**
     * 【设置参数  0:普通节点 1：代理节点】
     */
    public void userProxy(int userProxy) {
        // Validators.checkPersistence judges the decimal string, e.g. "1" for 1; a rejected value
        // throws and leaves the field unchanged.
        if (!Validators.checkPersistence(String.valueOf(userProxy))) {
            throw new IllegalArgumentException("参数异常！【0:普通节点 1：代理节点】");
        }
        this.userProxy = userProxy;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        setNamesrvAddrAndProtocolType(namesrvAddr);
    }

    /**
     * Throws TLQClientException for an empty address, for anything that does not split into two
     * non-empty parts around "//", or when the part before it does not contain tcp or udp; in each
     * of those cases neither field is touched.
     */
    private void setNamesrvAddrAndProtocolType(String namesrvAddr) throws TLQClientException {
        String regex = "(?i)(tcp)|(udp)";
        if (Validators.isEmpty(namesrvAddr)) {
            log.error("管理节点地址不能为空!");
            throw new TLQClientException("管理节点地址不能为空!", null);
        }
        String[] item = namesrvAddr.split("//");
        if (item == null || item.length != 2) {
            log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
        } else {
            String prefix = item[0];
            String suffix = item[1];
            if (Validators.isEmpty(prefix) || Validators.isEmpty(suffix)) {
                log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
                throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
            }
            Pattern r = Pattern.compile(regex);
            Matcher m = r.matcher(prefix);
            // find searches anywhere in the prefix and ignores case, so "TCP:" and "udp:" both
            // pass.
            if (m.find()) {
                // 去掉协议前缀末尾的冒号
                prefix = prefix.substring(0, prefix.length() - 1);
                // 重新设置
                if (prefix.equalsIgnoreCase("tcp")) {
                    // Reached only when the prefix, with its last character cut, equals tcp
                    // ignoring case, e.g. "TCP:" becomes "TCP"; any other matching prefix selects
                    // UDP.
                    this.protocolType = com.pelbevia.client.remoting.netty.ProtocolType.TCP;
                } else {
                    this.protocolType = com.pelbevia.client.remoting.netty.ProtocolType.UDP;
                }
                // Keeps only host:port; the scheme survives solely as protocolType.
                this.namesrvAddr = suffix;
            } else {
                log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
                throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
            }

        }
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
    }


    public long getPullTimeDelayMillsWhenException() {
        return pullTimeDelayMillsWhenException;
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Validators.checkDomain runs first, so a rejected domain throws and the old value stays.
     */
    public void setDomain(String domain) throws TLQClientException {
        Validators.checkDomain(domain);
        this.domain = domain;
    }

    public int getHeartbeatWorkInterval() {
        return heartbeatWorkInterval;
    }

    public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
        this.heartbeatWorkInterval = heartbeatWorkInterval;
    }

    public int getHeartbeatManagerInterval() {
        return heartbeatManagerInterval;
    }

    public void setHeartbeatManagerInterval(int heartbeatManagerInterval) {
        this.heartbeatManagerInterval = heartbeatManagerInterval;
    }

    public int getHeartbeatTopicUpdateInterval() {
        return heartbeatTopicUpdateInterval;
    }

    public void setHeartbeatTopicUpdateInterval(int heartbeatTopicUpdateInterval) {
        this.heartbeatTopicUpdateInterval = heartbeatTopicUpdateInterval;
    }

    public int getRetryTimesWhenSendFailed() {
        return retryTimesWhenSendFailed;
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }

    public boolean isCheckFileMD5() {
        return checkFileMD5;
    }

    public void setCheckFileMD5(boolean checkFileMD5) {
        this.checkFileMD5 = checkFileMD5;
    }

    /**
     * Leaves out username, password and checkFileMD5.
     */
    @Override
    public String toString() {
        return "ClientConfig{" +
                "namesrvAddr='" + namesrvAddr + '\'' +
                ", domain='" + domain + '\'' +
                ", useProxy=" + userProxy +
                ", clientIP='" + clientIP + '\'' +
                ", clientCallbackExecutorThreads=" + clientCallbackExecutorThreads +
                ", configPath='" + configPath + '\'' +
                ", clientId='" + clientId + '\'' +
                ", heartbeatWorkInterval=" + heartbeatWorkInterval +
                ", heartbeatManagerInterval=" + heartbeatManagerInterval +
                ", heartbeatTopicUpdateInterval=" + heartbeatTopicUpdateInterval +
                ", retryTimesWhenSendFailed=" + retryTimesWhenSendFailed +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", ProtocolType=" + protocolType +
                ", pullTimeDelayMillsWhenException=" + pullTimeDelayMillsWhenException +

                '}';
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
