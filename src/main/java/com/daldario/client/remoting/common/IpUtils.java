package com.daldario.client.remoting.common;

import com.daldario.client.producer.TopicBrokerInfo;

/**
 * IPv4 addresses as the wire carries them: an int whose highest byte is the first part of the
 * dotted address.
 */
public class IpUtils {

    public static int IpToInt(String ip) {
        String[] parts = ip.split("\\.");
        int value = 0;
        for (String part : parts) {
            value = (value << 8) | (Integer.parseInt(part) & 0xFF);
        }
        return value;
    }

    public static String IntToIp(int ip) {
        // Unsigned shifts, so the sign bit of such an int does not spread into the first part.
        return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * "ip:port" of a route entry, or null for none.
     */
    public static String getAddr(TopicBrokerInfo brokerInfo) {
        if (brokerInfo == null) {
            return null;
        }
        return IntToIp(brokerInfo.getIpaddr()) + ":" + brokerInfo.getPort();
    }
}
