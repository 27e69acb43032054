/*
 * Names the two transport protocols, TCP and UDP, as enum constants.
 */
package com.daldario.client.remoting.netty;

/**
 *通信协议类型
 */
public enum ProtocolType {
    TCP,UDP
}
