/*
 * A route entry with a broker's address, held both as an int and as a string, its port and id, the
 * topic or queue it serves, and further descriptive fields. getBrokerInfo builds an entry from an
 * address string, and ok tells whether the entry can be dialed. equals and hashCode use only
 * ipaddr, port, brokerId, topicName and queueName, so entries that differ only in state, domain or
 * cluster are equal.
 */
package com.daldario.client.producer;

import com.daldario.client.remoting.common.IpUtils;

import java.util.Objects;

/**
 * One entry of a route: a broker (address and id) that serves a topic or a queue of a domain.
 * Two entries are equal when they name the same broker for the same topic or queue.
 */
public class TopicBrokerInfo {
    private int ipaddr;
    private int port;
    private int state;
    private String topicName;
    private String ipaddr6;
    private String cluster;
    private String domain;
    private long brokerId;
    private int isProxy;
    private String producerId;
    private String queueName;

    /**
     * The entry of a broker given directly as "ip:port".
     */
    public static TopicBrokerInfo getBrokerInfo(String addr) {
        int split = addr.lastIndexOf(':');
        TopicBrokerInfo info = new TopicBrokerInfo();
        info.setIpaddr6(addr.substring(0, split));
        // The host is kept both as text in ipaddr6 and as the int that IpUtils.IpToInt returns for
        // it.
        info.setIpaddr(IpUtils.IpToInt(info.ipaddr6));
        // parseInt throws NumberFormatException when the text after the colon is not a number, for
        // example "host:" with nothing after it.
        info.setPort(Integer.parseInt(addr.substring(split + 1)));
        return info;
    }

    /**
     * True when the entry holds an address to connect to.
     */
    public boolean ok() {
        // Needs a port above 0 and either a nonzero int address or a nonempty text address; an
        // entry built from "h:0" fails on the port alone.
        return port > 0 && (ipaddr != 0 || (ipaddr6 != null && !ipaddr6.isEmpty()));
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(long brokerId) {
        this.brokerId = brokerId;
    }

    public void setIsProxy(int isProxy) {
        this.isProxy = isProxy;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicBrokerInfo)) {
            return false;
        }
        TopicBrokerInfo that = (TopicBrokerInfo) o;
        return ipaddr == that.ipaddr && port == that.port && brokerId == that.brokerId
                && Objects.equals(topicName, that.topicName) && Objects.equals(queueName, that.queueName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal entries get equal hash codes,
        // as HashMap and HashSet require.
        return Objects.hash(ipaddr, port, brokerId, topicName, queueName);
    }

    @Override
    public String toString() {
        // Prints ipaddr back as text through IpUtils.IntToIp and leaves out ipaddr6.
        return "TopicBrokerInfo{ipaddr=" + IpUtils.IntToIp(ipaddr) + ", port=" + port + ", state=" + state
                + ", topicName='" + topicName + "', queueName='" + queueName + "', domain='" + domain
                + "', cluster='" + cluster + "', brokerId=" + brokerId + ", isProxy=" + isProxy
                + ", producerId='" + producerId + "'}";
    }
}
