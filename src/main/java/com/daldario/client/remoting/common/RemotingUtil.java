package com.daldario.client.remoting.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of this machine.
 */
public class RemotingUtil {
    private static final Logger log = LoggerFactory.getLogger(RemotingUtil.class);

    /**
     * The first IPv4 address of an interface that is up and is not loopback or link-local; else
     * the address the host name resolves to; null when none can be read.
     */
    public static String getLocalAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 and link-local addresses such as 169.254.x.x are passed over. Which
                    // address comes first depends on the order the platform lists interfaces in.
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // This fallback may give a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Any failure, such as an unresolvable host name, yields null.
            log.error("failed to get the local address", e);
            return null;
        }
    }
}
