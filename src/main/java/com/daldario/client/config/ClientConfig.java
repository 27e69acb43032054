/*
 * Holds one client's settings: management-node address and protocol, domain, identity, heartbeat
 * and retry tuning, credentials and SSL options. Values come from setters or from
 * resetClientConfig, which copies a ClientConfigContent parsed from XML; FileListener calls it
 * again on each file change, so the same instance is updated in place. The management address is
 * never stored as given: setNamesrvAddr and resetClientConfig both pass it through
 * setNamesrvAddrAndProtocolType, which splits the scheme off into protocolType. clientId starts as
 * a generated number and clientIP as the local address.
 */
package com.daldario.client.config;

import com.daldario.client.common.ClientType;
import com.daldario.client.common.SystemConfig;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.common.RemotingUtil;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 客户配置文件。可以通过xml配置文件写入或者java编写进程序。
 */
public class ClientConfig {

    private static Logger log = LoggerFactory.getLogger(ClientConfig.class);

    /** 1:xml文件修改  2:前端修改 */
    private static final String configMode = "1";

    /** 管理节点地址(ip:port) */
    private String namesrvAddr;

    /** 管理节点的restful访问地址 */
    protected String namesrvRestfulAddr;

    /** 客户端所属的通信域名 */
    private String domain;

    /** 是否使用代理节点 */
    private int userProxy = 0;

    /** 本地IP地址 */
    private String clientIP = RemotingUtil.getLocalAddress();

    /** 客户端回调线程数 */
    private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();

    /** 客户端配置文件路径 */
    private String configPath;

    /** 客户端ID */
    private String clientId;

    /**
     * TCP until an address is parsed; after that it holds whatever scheme the last accepted
     * address carried.
     */
    private ProtocolType protocolType = ProtocolType.TCP;

    public String getNamesrvRestfulAddr() {
        return namesrvRestfulAddr;
    }

    public void setNamesrvRestfulAddr(String namesrvRestfulAddr) {
        this.namesrvRestfulAddr = namesrvRestfulAddr;
    }

    /**
     * Every instance starts with an identifier from MessageIdUtils.generateNumber; setClientId or
     * resetClientConfig replace it.
     */
    public ClientConfig () {
        this.clientId = MessageIdUtils.generateNumber();
    }

    /**
     * Returns a new random identifier, passing JMS_MAX_CLIENT_ID_LEN (8) as the length argument;
     * clientId is not touched, so a caller must store the result itself.
     */
    public String buildMQClientId() {
        return MessageIdUtils.getRandomUUID(SystemConfig.JMS_MAX_CLIENT_ID_LEN);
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

    /**
     * There is no setter; the value is fixed at construction from RemotingUtil.getLocalAddress.
     */
    public String getClientIP() {
        return clientIP;
    }

    /**
     * HEAVY unless changed through setClientType.
     */
    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    /**
     * 客户端类型：重客户端／轻客户端
     */
    private ClientType clientType = ClientType.HEAVY;

    /**
     * the client send heart message to the server each period.Default Per 30s<br/>
     * 单位ms，可以通过配置项修改。client发送客户端心跳到服务器端的时间间隔，目的为了服务端确认client的状态。
     */
    private int heartbeatInterval = 1000 * 30;

    /**
     * the client send heart message to the server each period.Default Per 30s<br/>
     * 单位ms，可以通过配置项修改。client发送管理类消息，服务端确认client的状态。
     */
    private int heartbeatManagerInterval = 1000 * 30;

    /** 发送失败后的重试次数 */
    private int retryTimesWhenSendFailed = 3;

    /**
     * 默认消息持久性,0:内存缓存消息 1:磁盘持久化消息
     */
    private Integer defaultPersistence = 0;

    /**
     * 管理器描述 管理服务器（namesrv）断链重连次数
     */
    private Integer managerReconnectCount = 2;

    /**
     * 管理器描述 Broker服务节点断链重连次数
     */
    private Integer brokerReconnectCount = 2;

    /**
     * <pre>
     * 异常出现时重新建立连接的间隔时间<br>
     * </pre>
     */
    private long pullTimeDelayMillsWhenException = 1000;

    /**
     * 流控限制订阅通道的接收速率,若为0则不限制
     */
    private int speedLimit = 0;

    /** 用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 是否启用国密标准认证证书安全连接
     * 是否启用证书连接。
     * 0:不启用
     * 1:启用链接器证书链接
     * 2:启用双向加密
     */
    private int sslFlag;

    /** 链接器证书文件名称 正确路径：由全路径配置。配置文件同路径 */
    private String sslCertFileName;

    /** CA证书文件名称 */
    private String sslCAFileName;

    /** 证书密码 */
    private String sslCertPwd;

    /** 安全连接协议版本 0为TLS 国密版本 1为tcps */
    private int sslProtocolVersion;

    /**
     * Applies the snapshot only when content is non-null and its configMode equals "1"; otherwise
     * returns this unchanged. The address is parsed first, so a malformed managerAddress throws
     * JMSClientException before any other field changes. Returns this for chaining.
     */
    public  ClientConfig resetClientConfig(ClientConfigContent content) throws JMSClientException {
        if (content != null && configMode.equals(content.getConfigMode())){
            this.setNamesrvAddrAndProtocolType(content.getManagerAddress());
            // updateTime is in seconds and heartbeatInterval in milliseconds, so 5 becomes 5000. A
            // null updateTime throws NullPointerException on unboxing, after the address has
            // already been applied.
            this.heartbeatInterval = content.getUpdateTime() * 1000;
            // Unboxed into an int, so a null messageRepeatSendCount also throws
            // NullPointerException here, after the address and heartbeat are set.
            this.retryTimesWhenSendFailed = content.getMessageRepeatSendCount();
            this.defaultPersistence = content.getDefaultPersistence();
            this.managerReconnectCount = content.getManagerReconnectCount();
            this.brokerReconnectCount = content.getBrokerReconnectCount();
            // Replaces the generated clientId with the file's value, which is null when the file
            // leaves it unset.
            this.clientId = content.getClientID();
            this.password = content.getPassword();
            this.username = content.getUsername();
            this.namesrvRestfulAddr = content.getNamesrvRestfulAddr();
            this.sslCertPwd = content.getSslCertPwd();
            this.sslFlag = content.getSslFlag();
            this.sslCertFileName = content.getSslCertFileName();
            this.sslCAFileName = content.getSslCAFileName();

        }
        return this;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 返回当前配置对象
     */
    public ClientConfig getClientConfig() {
        // Returns the same instance, not a copy.
        return this;
    }

    public Integer getDefaultPersistence() {
        return defaultPersistence;
    }

    public void setDefaultPersistence(Integer defaultPersistence) {
        this.defaultPersistence = defaultPersistence;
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
     *  获取用户类型（是否为代理节点client）:<br>
     *          【0:普通节点 1：代理节点】
     * @return 0,1
     */
    public int getUserProxy() {
        // Starts at 0 and changes only through userProxy(int).
        return userProxy;
    }

    /**
     * 是否为代理节点：
     * @param userProxy 0:普通节点 1：代理节点
     */
    public void userProxy(int userProxy) {
        // The value goes to Validators.checkPersistence as a string; if rejected,
        // IllegalArgumentException is thrown before assignment and userProxy keeps its previous
        // value.
        if (!Validators.checkPersistence(String.valueOf(userProxy))) {
            throw  new IllegalArgumentException("参数异常！【0:普通节点 1：代理节点】");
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

    /**
     * Shares parsing with resetClientConfig; on success namesrvAddr and protocolType change
     * together.
     */
    public void setNamesrvAddr(String namesrvAddr) throws JMSClientException {
        this.setNamesrvAddrAndProtocolType(namesrvAddr);
    }

    private void setNamesrvAddrAndProtocolType(String namesrvAddr) throws JMSClientException {
        // 协议类型(tcp/udp)
        final String regex = "(?i)(tcp)|(udp)";
        // Checked first so split never runs on a null address.
        if (Validators.isEmpty(namesrvAddr) ) {
            throw new JMSClientException("管理节点地址不能为空!",null);
        }
        //namesrvAddr按照tcp://ip:port 这种格式去解析ip和port
        String[] item = namesrvAddr.split("//");
        // Anything other than exactly two pieces is rejected: no "//" gives one piece, a second
        // "//" gives three.
        if(item != null && item.length==2){
            String prefix = item[0];
            String suffix = item[1];
            if(!Validators.isEmpty(prefix)&&!Validators.isEmpty(suffix)){
                Matcher matcher = Pattern.compile(regex).matcher(prefix);
                // find() accepts the pattern anywhere in the prefix, not only when it is the whole
                // prefix.
                if(matcher.find()){
                    // Removes a single trailing character, the colon in "tcp:" or "udp:", before
                    // the name is compared.
                    prefix = prefix.substring(0,prefix.length()-1);
                    if(prefix.equalsIgnoreCase(ProtocolType.TCP.name())){
                        this.protocolType =ProtocolType.TCP;
                    }else {
                        this.protocolType =ProtocolType.UDP;
                    }
                    this.namesrvAddr = suffix;
                }else {
                    throw new JMSClientException("管理节点地址格式错误,格式:[tcp://ip:port]!",null);
                }
            }else {
                throw new JMSClientException("管理节点地址格式错误,格式:[tcp://ip:port]!",null);
            }
        }else {
            throw new JMSClientException("管理节点地址格式错误,格式:[tcp://ip:port]!",null);
        }
    }

    /**
     * Defaults to the JVM's available processor count at construction.
     */
    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
    }

    /**
     * One second by default.
     */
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
     * Validators.checkDomain runs before assignment, so a domain it rejects with
     * JMSClientException is never stored.
     */
    public void setDomain(String domain) throws JMSClientException {
        Validators.checkDomain(domain);
        this.domain = domain;
    }

    /**
     * Milliseconds, 30000 by default; resetClientConfig overwrites it from updateTime in seconds.
     */
    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public int getHeartbeatManagerInterval() {
        return heartbeatManagerInterval;
    }

    public void setHeartbeatManagerInterval(int heartbeatManagerInterval) {
        this.heartbeatManagerInterval = heartbeatManagerInterval;
    }

    /**
     * Three by default; resetClientConfig overwrites it from messageRepeatSendCount.
     */
    public int getRetryTimesWhenSendFailed() {
        return retryTimesWhenSendFailed;
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    /**
     * 0 means no limit on the subscription receive rate.
     */
    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getSslFlag() {
        return sslFlag;
    }

    public void setSslFlag(int sslFlag) {
        this.sslFlag = sslFlag;
    }

    public String getSslCertFileName() {
        return sslCertFileName;
    }

    public void setSslCertFileName(String sslCertFileName) {
        this.sslCertFileName = sslCertFileName;
    }

    public String getSslCAFileName() {
        return sslCAFileName;
    }

    public void setSslCAFileName(String sslCAFileName) {
        this.sslCAFileName = sslCAFileName;
    }

    public String getSslCertPwd() {
        return sslCertPwd;
    }

    public void setSslCertPwd(String sslCertPwd) {
        this.sslCertPwd = sslCertPwd;
    }

    public int getSslProtocolVersion() {
        return sslProtocolVersion;
    }

    public void setSslProtocolVersion(int sslProtocolVersion) {
        this.sslProtocolVersion = sslProtocolVersion;
    }

    @Override
    public String toString() {
        // Lists the settings for logging; username and password are left out, and a non-null
        // sslCertPwd prints as "******" while null prints as null. The label useProxy shows the
        // userProxy field.
        return "ClientConfig{" +
                "namesrvAddr='" + namesrvAddr + '\'' +
                ", namesrvRestfulAddr='" + namesrvRestfulAddr + '\'' +
                ", domain='" + domain + '\'' +
                ", useProxy=" + userProxy +
                ", clientIP='" + clientIP + '\'' +
                ", clientCallbackExecutorThreads=" + clientCallbackExecutorThreads +
                ", configPath='" + configPath + '\'' +
                ", clientId='" + clientId + '\'' +
                ", heartbeatInterval=" + heartbeatInterval +
                ", retryTimesWhenSendFailed=" + retryTimesWhenSendFailed +
                ", defaultPersistence=" + defaultPersistence +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", ProtocolType=" + protocolType +
                ", pullTimeDelayMillsWhenException=" + pullTimeDelayMillsWhenException +
                ", sslFlag=" + sslFlag +
                ", sslCertFileName='" + sslCertFileName + '\'' +
                ", sslCAFileName='" + sslCAFileName + '\'' +
                // 证书密码不输出明文
                ", sslCertPwd='" + (sslCertPwd == null ? null : "******") + '\'' +
                '}';
    }
}
