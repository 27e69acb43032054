/*
 * Result codes returned by the JMS name server, grouped by high byte: 0x03xx for client-id,
 * access-control and black/white-list limits, 0x05xx for topics, and 0x06xx for zones and their
 * brokers.
 */
package com.daldario.client.remoting.enums;

/**
 * 定义响应结果返回码  > defined by JMS name server
 */
public interface JMS_NAMESVR_API_CODE {

    /**
     * Within each group the low byte counts up from 0x01 in the order declared.
     */
    int JMS_NAMESVR_API_CLIENTID_NOT_EXIST = 0X0301;
    int JMS_NAMESVR_API_CLIENTID_IS_EXIST = 0X0302;
    int JMS_NAMESVR_API_INVALID_CLIENT_ID = 0X0303;
    int JMS_NAMESVR_API_CLIENT_ACCESSCONTROL_FAIL = 0X0304;
    int JMS_NAMESVR_API_CLIENT_GET_FAIL = 0X0305;
    int JMS_NAMESVR_API_BLACKLIST_OVER_LIMIT = 0X0306;
    int JMS_NAMESVR_API_WHITELIST_OVER_LIMIT = 0X0307;

    int JMS_NAMESVR_API_TOPIC_NOT_EXIST = 0X0501;
    int JMS_NAMESVR_API_TOPIC_ALREADY_EXIST = 0X0502;
    int JMS_NAMESVR_API_INVALID_TOPIC_NAME = 0X0503;

    int JMS_NAMESVR_API_ZONE_NOT_EXIST = 0X0601;
    int JMS_NAMESVR_API_ZONE_ALREADY_EXIST = 0X0602;
    int JMS_NAMESVR_API_ZONE_REGISTER_FAIL = 0X0603;
    int JMS_NAMESVR_API_ZONE_DELETE_FAIL = 0X0604;
    int JMS_NAMESVR_API_ZONE_ADD_BROKER_FAIL = 0X0605;
    int JMS_NAMESVR_API_ZONE_DELETE_BROKER_FAIL = 0X0606;
    int JMS_NAMESVR_API_ZONE_GET_BROKER_FAIL = 0X0607;
    int JMS_NAMESVR_API_INVALID_ZONE_NAME = 0X0608;



}
