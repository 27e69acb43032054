/*
 * Answer to a domain query: the domain's name, runtime, state and client count, plus the requested
 * page of clients. Every field has only a getter, and nothing in this class sets them.
 */
package com.daldario.client.remoting.restful.response;

import java.util.List;

/**
 * 查询域的应答，clients为请求的那一页客户端
 */
public class SearchDomainRes {
    private String           domainName;
    private long             runtime;
    private int              state;
    /**
     * clientNum is its own field, not worked out from clients.size(), so it need not equal the
     * number of entries in the page.
     */
    private int              clientNum;
    private List<ClientsDTO> clients;

    public String getDomainName() {
        return domainName;
    }

    public long getRuntime() {
        return runtime;
    }

    public int getState() {
        return state;
    }

    public int getClientNum() {
        return clientNum;
    }

    public List<ClientsDTO> getClients() {
        return clients;
    }

    /**
     * One client of the page: IPv4 and IPv6 address strings, port, client id, last connect time, a
     * result code with its message, and condition and bwListState as plain ints.
     */
    public static class ClientsDTO {
        private int    condition;
        private String ipv4;
        private String ipv6;
        private int    port;
        private String clientId;
        private long   lastConnTime;
        private int    resultCode;
        private String resultMsg;
        private int    bwListState;

        public int getCondition() {
            return condition;
        }

        public String getIpv4() {
            return ipv4;
        }

        public String getIpv6() {
            return ipv6;
        }

        public int getPort() {
            return port;
        }

        public String getClientId() {
            return clientId;
        }

        public long getLastConnTime() {
            return lastConnTime;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultMsg() {
            return resultMsg;
        }

        public int getBwListState() {
            return bwListState;
        }
    }
}
