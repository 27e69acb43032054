/*
 * One page of a domain query. clientNum counts every client, while clients holds only this page,
 * so clientNum can be larger than clients.size(): with 45 clients in pages of 20, the third page
 * has clientNum 45 and 5 entries. Client is an inner class, not a static one, so creating one
 * needs an enclosing instance, as in result.new Client().
 */
package com.daldario.client.message.restful;

import java.util.List;

/**
 * 查询域结果
 */
public class QueryDomainResult {
    // 域名
    private String       domainName;
    // 运行时长(秒)
    private long         runtime;
    // 域状态
    private int          state;
    // 客户端总数
    private int          clientNum;
    // 本页的客户端
    private List<Client> clients;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public long getRuntime() {
        return runtime;
    }

    /**
     * In seconds, so two hours of running is 7200, unlike lastConnTime in Client, which counts
     * milliseconds.
     */
    public void setRuntime(long runtime) {
        this.runtime = runtime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public List<Client> getClients() {
        return clients;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getClients; a null list
     * stays null.
     */
    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    /**
     * 域内客户端信息
     */
    public class Client {
        // 连接状态
        private int    condition;
        // IPV4地址
        private String ipv4;
        // IPV6地址
        private String ipv6;
        // 端口
        private int    port;
        // 客户端ID
        private String clientId;
        // 最后连接时间(毫秒)
        private long   lastConnTime;
        // 结果码
        private int    code;
        // 结果消息
        private String resultMsg;
        // 黑白名单状态
        private int    bwListState;

        public int getCondition() {
            return condition;
        }

        public void setCondition(int condition) {
            this.condition = condition;
        }

        public String getIpv4() {
            return ipv4;
        }

        public void setIpv4(String ipv4) {
            this.ipv4 = ipv4;
        }

        public String getIpv6() {
            return ipv6;
        }

        public void setIpv6(String ipv6) {
            this.ipv6 = ipv6;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public long getLastConnTime() {
            return lastConnTime;
        }

        /**
         * In milliseconds, so 1,500 here is 1.5 seconds; divide by 1000 before comparing it with
         * the domain runtime.
         */
        public void setLastConnTime(long lastConnTime) {
            this.lastConnTime = lastConnTime;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getResultMsg() {
            return resultMsg;
        }

        public void setResultMsg(String resultMsg) {
            this.resultMsg = resultMsg;
        }

        public int getBwListState() {
            return bwListState;
        }

        public void setBwListState(int bwListState) {
            this.bwListState = bwListState;
        }
    }
}
