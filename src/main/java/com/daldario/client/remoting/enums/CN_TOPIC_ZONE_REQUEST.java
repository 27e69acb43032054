/*
 * Integer command codes the remoting client sends to the name server for topic and zone
 * operations; 0 is the null code and the real commands run from 6001 to 6012.
 */
package com.daldario.client.remoting.enums;

public interface CN_TOPIC_ZONE_REQUEST {

    int CN_REQ_TOPIC_ZONE_NULL = 0;

    int CN_REQ_CREATE_TOPIC = 6001;
    int CN_REQ_DELETE_TOPIC = 6002;

    int CN_REQ_CREATE_ZONE = 6003;
    int CN_REQ_DELETE_ZONE = 6004;

    // name server 查询 topic
    int CN_REQ_TOPIC_QUERY = 6005;

    int CN_REQ_TOPIC_COUNT = 6006;

    int CN_REQ_TOPIC_MODIFY = 6007;

    int CN_REQ_ZONE_MONITOR = 6008;

    int CN_REQ_ZONE_QUERY = 6009;

    int CN_REQ_ZONE_COUNT = 6010;

    int CN_REQ_CONSUMER_LIST = 6011;

    int CN_REQ_TOPIC_QUERY_BY_REGEX = 6012;


}
