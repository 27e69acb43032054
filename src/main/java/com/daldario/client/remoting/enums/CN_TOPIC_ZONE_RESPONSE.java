/*
 * Name-server reply codes for topic and zone commands. Each reply sits exactly 500 above its
 * request code, so the 6005 topic query is answered by 6505, and 0 is the null code.
 */
package com.daldario.client.remoting.enums;

/**
 * remoting client 与 nameserver 间的命令  开始序号
 */
public interface CN_TOPIC_ZONE_RESPONSE {

    int CN_RSP_TOPIC_ZONE_NULL = 0;

    int CN_RSP_CREATE_TOPIC = 6501;
    int CN_RSP_DELETE_TOPIC = 6502;
    int CN_RSP_CREATE_ZONE = 6503;
    int CN_RSP_DELETE_ZONE = 6504;

    // name server 查询 topic ack
    int CN_RSP_TOPIC_QUERY = 6505;

    int CN_RSP_TOPIC_COUNT = 6506;

    int CN_RSP_TOPIC_MODIFY = 6507;

    int CN_RSP_ZONE_MONITOR = 6508;
    int CN_RSP_ZONE_QUERY = 6509;

    int CN_RSP_ZONE_COUNT = 6510;

    int CN_RSP_CONSUMER_LIST = 6511;

    int CN_RSP_TOPIC_QUERY_BY_REGEX = 6512;

}
