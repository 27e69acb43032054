/*
 * Mutable record for one client: its identifier, consumer ID, IPv4 address held as an int, IPv6
 * address as a string, port, online/offline state and last connection time. Setters only store and
 * getters only return; nothing here checks or converts a value.
 */
package com.daldario.client.admin.common;

public class ClientMsgInfo {
    /**
     *
     * 客户端标识字符串，ascii码，“clientNode-1234”，程序内设置
     */
    private String clientId;
    /**
     * 消费者ID
     */
    private String consumerID;
    /**
     * IP地址 IPV4
     */
    private int ipaddr;

    /**
     * client Online/Offline State
     */
    private int state;

    /**
     * Kept as a plain int; this class does no range check against JMS_MIN_PORT or JMS_MAX_PORT.
     */
    private int port;

    /**
     * Held as an int; the class does not define its unit.
     */
    private int lastConnTimeStamp;

    /**
     * IPv6 form kept as text beside the numeric IPv4 field, so a record can carry either or both.
     */
    private String ipaddr6 ;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerID() {
        return consumerID;
    }

    public void setConsumerID(String consumerID) {
        this.consumerID = consumerID;
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getLastConnTimeStamp() {
        return lastConnTimeStamp;
    }

    public void setLastConnTimeStamp(int lastConnTimeStamp) {
        this.lastConnTimeStamp = lastConnTimeStamp;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    @Override
    public String toString() {
        // The IPv4 address prints as its raw integer, not in dotted form.
        return "ClientMsgInfo{" +
                "clientId='" + clientId + '\'' +
                ", consumerID='" + consumerID + '\'' +
                ", ipaddr=" + ipaddr +
                ", state=" + state +
                ", port=" + port +
                ", lastConnTimeStamp=" + lastConnTimeStamp +
                ", ipaddr6='" + ipaddr6 + '\'' +
                '}';
    }
}
