/*
 * Plain holder for one client configuration as read from XML. XmlUtils creates it empty and fills
 * fields whose names match element names, and ClientConfig.resetClientConfig copies the values
 * across only when configMode equals "1".
 */
package com.pelbevia.client.config;

/**
 * tlqcli.conf.xml配置文件
 */
public class ClientConfigContent {

    /**
     * 连接模式
     * 1：使用配置文件方式连接服务器
     */
    private String configMode;

    /**
     * 管理节点地址 tcp://IP:port
     */
    private String managerAddress;

    /**
     * 心跳更新周期(秒)
     */
    private Integer updateTime;

    /**
     * 客户端 ID 号
     * 客户端 ID，字符串用于标示客户端。 任意字符串值。
     */
    private String clientID;

    /**
     * 管理节点重连次数
     * 0：不重连
     * 大于 0：重连次数
     */
    private Integer managerReconnectCount;

    /**
     * Broker 重连次数
     * 0：不重连
     * 大于 0：重连次数
     */
    private Integer brokerReconnectCount;

    /**
     * 消息重复发送次数
     */
    private Integer messageRepeatSendCount;


    /**
     * XmlUtils calls this no-argument constructor and then sets fields by name, so every field
     * starts null until a matching element supplies it.
     */
    public ClientConfigContent() {
    }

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
     * resetClientConfig multiplies this by 1000, so 15 becomes a 15000 ms heartbeatWorkInterval;
     * it must be non-null when that method runs.
     */
    public Integer getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Integer updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Replaces ClientConfig's generated clientId when applied.
     */
    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public Integer getManagerReconnectCount() {
        return managerReconnectCount;
    }

    /**
     * Copied as a boxed value, so a null here arrives as null in ClientConfig.
     */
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
     * Becomes ClientConfig's retryTimesWhenSendFailed, which is an int, so a null here throws when
     * applied.
     */
    public Integer getMessageRepeatSendCount() {
        return messageRepeatSendCount;
    }

    public void setMessageRepeatSendCount(Integer messageRepeatSendCount) {
        this.messageRepeatSendCount = messageRepeatSendCount;
    }

    @Override
    public String toString() {
        // Includes every field, printing null for any that were never set.
        return "ClientConfigContent{" +
                "configMode='" + configMode + '\'' +
                ", managerAddress='" + managerAddress + '\'' +
                ", updateTime=" + updateTime +
                ", clientID='" + clientID + '\'' +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", messageRepeatSendCount='" + messageRepeatSendCount + '\'' +
                '}';
    }

}
