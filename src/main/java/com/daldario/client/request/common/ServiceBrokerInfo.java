package com.daldario.client.request.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The name server's heartbeat answer to a requester or replier: the brokers of its service.
 */
public class ServiceBrokerInfo {
    /**
     * Final and created empty, so getBrokerInfos never returns null; callers fill the returned
     * list directly.
     */
    private final List<BrokerInfo> brokerInfos = new ArrayList<>();
    private String domain;
    private String srvName;

    public List<BrokerInfo> getBrokerInfos() {
        return brokerInfos;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSrvName() {
        return srvName;
    }

    public void setSrvName(String srvName) {
        this.srvName = srvName;
    }
}
