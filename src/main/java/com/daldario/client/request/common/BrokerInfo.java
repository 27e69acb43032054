/*
 * Address of one broker of a request/reply service: an int IPv4 address, an IPv6 string and a
 * port. equals and hashCode both cover all three fields, so entries can serve as set or map keys.
 */
package com.daldario.client.request.common;

import java.util.Objects;

/**
 * A broker the name server names for a request/reply service.
 */
public class BrokerInfo {
    private int ipaddr;
    private String ipaddr6;
    private int port;

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BrokerInfo)) {
            return false;
        }
        BrokerInfo that = (BrokerInfo) o;
        // Objects.equals lets two brokers that both have a null IPv6 address still match.
        return ipaddr == that.ipaddr && port == that.port && Objects.equals(ipaddr6, that.ipaddr6);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipaddr, ipaddr6, port);
    }

    @Override
    public String toString() {
        // ipaddr is not printed, so two unequal entries that differ only in their IPv4 address
        // print alike.
        return "BrokerInfo{ipaddr6='" + ipaddr6 + "', port=" + port + '}';
    }
}
