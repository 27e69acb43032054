/*
 * Connection kinds with explicit numbers: HEAVY is 1 and LIGHT is 0, the reverse of their
 * ordinals.
 */
package com.daldario.client.common;

/**
 * 客户端连接Broker节点的类型
 * 1、重客户端（客户端自行负责订阅关系的重连）
 * 2、轻客户端（服务端（Broker）分配节点给客户端，断链重连时，连接分配给客户端的节点）。
 */
public enum ClientType {
    /** 重客户端 */
    HEAVY(1),
    /** 轻客户端 */
    LIGHT(0),
    ;

    ClientType(int i) {
        this.number = i;
    }

    private int number;

    /**
     * Use this rather than ordinal() whenever a numeric code is needed.
     */
    public int getNumber() {
        return number;
    }
}
