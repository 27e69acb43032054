/*
 * Mirrors the client XML configuration file: FileListener fills a new instance through
 * XmlUtils.load and hands it to ClientConfig.resetClientConfig, which copies it across only when
 * configMode is "1". A plain mutable bean with no validation of its own; every check happens on
 * the ClientConfig side. Names differ there: managerAddress feeds namesrvAddr, updateTime feeds
 * heartbeatInterval after conversion from seconds to milliseconds, messageRepeatSendCount feeds
 * retryTimesWhenSendFailed, and clientID feeds clientId.
 */
package com.daldario.client.config;

public class ClientConfigContent {
    /**
     * 客户端配置信息生效方式 1:xml文件修改  2:前端修改
     */
    private String configMode;
    /**
     * 管理服务器地址
     */
    private  String managerAddress;

    /**
     * 管理服务器的restful访问地址
     */
    private  String namesrvRestfulAddr;
    /**
     * 客户端默认获取配置信息的时间间隔
     *  - 客户端请求获取配置信息的频率（秒为单位）
     *	<updateTime>5</updateTime>
     *
     */
    private Integer updateTime;
    /**
     * 客户端ID
     *  <clientID>01</clientID>
     */
    private String clientID;
    /**
     * 默认消息持久性,0:内存缓存消息 1:磁盘持久化消息
     *  <defaultPersistence>1</defaultPersistence>
     */
    private Integer defaultPersistence;
    /**
     * 管理器描述 管理服务器（namesrv）断链重连次数
     */
    private Integer managerReconnectCount;
    /**
     * 管理器描述 Broker服务节点断链重连次数
     *  <brokerReconnectCount>1000</brokerReconnectCount>
     */
    private Integer brokerReconnectCount;

    /**
     * 消息发送失败后的重发次数
     */
    private Integer messageRepeatSendCount;

    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;

    /**
     * 是否启用证书连接。
     * 0:不启用
     * 1:启用链接器证书链接
     * 2:启用双向加密
     */
    private int sslFlag;
    /**
     * 链接器证书文件名称 正确路径：由全路径配置。配置文件同路径
     */
    private String sslCertFileName;
    /**
     * CA证书文件名称
     */
    private String sslCAFileName;
    /**
     * 证书密码
     */
    private String sslCertPwd;
    /**
     * 安全连接协议版本 0为TLS 国密版本 1为tcps
     */
    private int sslProtocolVersion;

    /**
     * Compared with "1" by ClientConfig; null or any other value means the whole snapshot is
     * ignored.
     */
    public String getConfigMode() {
        return configMode;
    }

    public void setConfigMode(String configMode) {
        this.configMode = configMode;
    }

    public String getManagerAddress() {
        return managerAddress;
    }

    public void setManagerAddress(String managerAddress) {
        this.managerAddress = managerAddress;
    }

    /**
     * Seconds; ClientConfig multiplies by 1000 without a null check, so a file that gets applied
     * must set it.
     */
    public Integer getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Integer updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Copied as is into ClientConfig.clientId, replacing the generated identifier.
     */
    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * Boxed on both sides, so a null here passes through into ClientConfig unchanged.
     */
    public Integer getDefaultPersistence() {
        return defaultPersistence;
    }

    public void setDefaultPersistence(Integer defaultPersistence) {
        this.defaultPersistence = defaultPersistence;
    }

    /**
     * Copied into ClientConfig's Integer field without unboxing, so null is carried over rather
     * than rejected.
     */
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
     * Unboxed into ClientConfig's int retry count, so it must be non-null whenever configMode is
     * "1".
     */
    public Integer getMessageRepeatSendCount() {
        return messageRepeatSendCount;
    }

    public void setMessageRepeatSendCount(Integer messageRepeatSendCount) {
        this.messageRepeatSendCount = messageRepeatSendCount;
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

    public String getNamesrvRestfulAddr() {
        return namesrvRestfulAddr;
    }

    public void setNamesrvRestfulAddr(String namesrvRestfulAddr) {
        this.namesrvRestfulAddr = namesrvRestfulAddr;
    }

    /**
     * A primitive, so it stays 0 unless set, and resetClientConfig copies that value over
     * ClientConfig's sslFlag.
     */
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

    /**
     * Copied into ClientConfig, whose toString masks it.
     */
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
        // Prints every field, the restful address under the label managerRestfulAddr.
        return "ClientConfigContent{" +
                "configMode='" + configMode + '\'' +
                ", managerAddress='" + managerAddress + '\'' +
                ", updateTime=" + updateTime +
                ", clientID='" + clientID + '\'' +
                ", defaultPersistence=" + defaultPersistence +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", messageRepeatSendCount=" + messageRepeatSendCount +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", sslFlag=" + sslFlag +
                ", sslCertFileName='" + sslCertFileName + '\'' +
                ", sslCAFileName='" + sslCAFileName + '\'' +
                ", sslCertPwd='" + sslCertPwd + '\'' +
                ", sslProtocolVersion=" + sslProtocolVersion +
                ", managerRestfulAddr='" + namesrvRestfulAddr + '\'' +
                '}';
    }
}
