/*
 * Carries the settings and state of one network link: its id, destination address and port,
 * protocol, connection type, timing, rate and buffer sizes, and enabled status. The protocol,
 * connection type and status each have an enum setter and an int setter. The int setter maps the
 * code to a constant by ordinal and throws a RuntimeException that lists the allowed codes when
 * the code has no match. toString prints every field; strings are in quotes, and null fields print
 * as null.
 */
package com.daldario.client.message.restful;

import java.util.Arrays;

/**
 * 链接参数信息
 */
public class LinkInfo {
    /**
     * 链接ID
     */
    private Integer        linkNo;
    /**
     * 对端链接的IPV4地址
     */
    private String         destIpv4;
    /**
     * 对端链接的IPV6地址
     */
    private String         destIpv6;
    /**
     * 对端链接使用的端口
     */
    private Integer        destPort;
    /**
     * 使用的协议类型
     */
    private ProtoType      protoType;
    /**
     * 链接类型
     */
    private ConnectionType connectionType;

    /**
     * 链接心跳间隔
     */
    private Integer        beatInterval;
    /**
     * 断开链接判定间隔
     */
    private Integer        discInterval;
    /**
     * 单链接限速
     */
    private Integer        speedLimit;
    /**
     * 共享发送缓存大小
     */
    private Integer        sendbuffSize;
    /**
     * 共享接收缓存大小
     */
    private Integer        recvbuffSize;
    /**
     * 发送区块大小
     */
    private Integer        sendblockSize;
    /**
     * 链接状态
     */
    private Status         status;

    public Integer getLinkNo() {
        return linkNo;
    }

    public void setLinkNo(Integer linkNo) {
        this.linkNo = linkNo;
    }

    public String getDestIpv4() {
        return destIpv4;
    }

    public void setDestIpv4(String destIpv4) {
        this.destIpv4 = destIpv4;
    }

    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
    }

    public ProtoType getProtoType() {
        return protoType;
    }

    public void setProtoType(ProtoType protoType) {
        this.protoType = protoType;
    }

    /**
     * Converts a code by declaration order, so 0 gives TCP, 1 gives UPD and 2 gives Cluster; 3
     * throws before assignment, leaving the old value.
     */
    public void setProtoType(int protoType) {
        this.protoType = ProtoType.fromOrdinal(protoType);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * 0 gives OnDemandLink and 1 gives FrequentLink; any other code throws.
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = ConnectionType.fromOrdinal(connectionType);
    }

    public String getDestIpv6() {
        return destIpv6;
    }

    public Integer getBeatInterval() {
        return beatInterval;
    }

    public void setBeatInterval(Integer beatInterval) {
        this.beatInterval = beatInterval;
    }

    public Integer getDiscInterval() {
        return discInterval;
    }

    public void setDiscInterval(Integer discInterval) {
        this.discInterval = discInterval;
    }

    public Integer getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(Integer speedLimit) {
        this.speedLimit = speedLimit;
    }

    public Integer getSendbuffSize() {
        return sendbuffSize;
    }

    public void setSendbuffSize(Integer sendbuffSize) {
        this.sendbuffSize = sendbuffSize;
    }

    public Integer getRecvbuffSize() {
        return recvbuffSize;
    }

    public void setRecvbuffSize(Integer recvbuffSize) {
        this.recvbuffSize = recvbuffSize;
    }

    public Integer getSendblockSize() {
        return sendblockSize;
    }

    public void setSendblockSize(Integer sendblockSize) {
        this.sendblockSize = sendblockSize;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * 0 gives Disable and 1 gives Enable; any other code throws.
     */
    public void setStatus(int status) {
        this.status = Status.fromOrdinal(status);
    }

    @Override
    public String toString() {
        // Enum fields print their constant names, not their descriptions, so protocol code 1
        // appears as protoType=UPD.
        return "LinkInfo{" +
                "linkNo=" + linkNo +
                ", destIpv4='" + destIpv4 + '\'' +
                ", destIpv6='" + destIpv6 + '\'' +
                ", destPort=" + destPort +
                ", protoType=" + protoType +
                ", connectionType=" + connectionType +
                ", beatInterval=" + beatInterval +
                ", discInterval=" + discInterval +
                ", speedLimit=" + speedLimit +
                ", sendbuffSize=" + sendbuffSize +
                ", recvbuffSize=" + recvbuffSize +
                ", sendblockSize=" + sendblockSize +
                ", status=" + status +
                '}';
    }

    /**
     * The codes are the ordinals, so adding or moving a constant changes the meaning of existing
     * numeric codes.
     */
    public enum ProtoType {
        TCP("TCP"),
        UPD("UDP"),
        Cluster("Cluster");

        ProtoType(String description) {
            this.description = description;
        }

        private String description;

        /**
         * Scans all constants for a matching ordinal and throws with the getInfo() listing when
         * none matches.
         */
        public static ProtoType fromOrdinal(int i) {
            return Arrays.stream(ProtoType.values()).filter(t -> t.ordinal() == i).findAny().orElseThrow(() -> new RuntimeException("协议类型仅支持：\n" + getInfo()));
        }

        public static String getInfo() {
            // Concatenates one "code：description" line per constant, starting from the empty
            // string, giving "0：TCP\n1：UDP\n2：Cluster\n".
            return Arrays.stream(ProtoType.values()).map(t->String.format("%d：%s\n",t.ordinal(),t.description)).reduce("",(a,b)->a+b);
        };
    }

    public enum ConnectionType {
        OnDemandLink("按需链接"),
        FrequentLink("常链接");

        ConnectionType(String description) {
            this.description = description;
        }

        private String description;

        /**
         * Same lookup as ProtoType.fromOrdinal; the error text lists the two valid link types.
         */
        public static ConnectionType fromOrdinal(int i) {
            return Arrays.stream(ConnectionType.values()).filter(t -> t.ordinal() == i).findAny().orElseThrow(() -> new RuntimeException("链接类型仅支持：\n" + getInfo()));
        }

        public static String getInfo() {
            return Arrays.stream(ConnectionType.values()).map(t->String.format("%d：%s\n",t.ordinal(),t.description)).reduce("",(a,b)->a+b);
        };
    }

    /**
     * Disable is code 0 and Enable is code 1.
     */
    public enum Status {
        Disable("停用"),
        Enable("启用");

        Status(String description) {
            this.description = description;
        }

        private String description;

        /**
         * A code other than 0 or 1 throws with a message listing both states.
         */
        public static Status fromOrdinal(int i) {
            return Arrays.stream(Status.values()).filter(t -> t.ordinal() == i).findAny().orElseThrow(() -> new RuntimeException("启用状态仅支持：\n" + getInfo()));
        }

        public static String getInfo() {
            return Arrays.stream(Status.values()).map(t->String.format("%d：%s\n",t.ordinal(),t.description)).reduce("",(a,b)->a+b);
        };
    }
}
