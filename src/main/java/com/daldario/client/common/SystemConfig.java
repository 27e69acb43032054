package com.daldario.client.common;

/**
 * 接口中的常量默认为 public static final
 */
public interface SystemConfig {
    /** 客户端ID字符串最大长度 */
    int JMS_MAX_CLIENT_ID_LEN = 8;

    /** broker 节点id最大长度 */
    int JMS_MAX_BROKER_ID_LEN = 64;

    /** 主题名称的最大长度 */
    int JMS_MAX_TOPIC_LEN = 128;

    /** 通信域名最大长度 */
    int JMS_MAX_DOMAIN_LEN = 64;

    /** 消息id的长度 */
    int JMS_MAX_MSG_ID_LEN = 64;

    /** 消息分组字符串最大长度 */
    int JMS_MAX_GROUP_LEN = 32;

    /** producerID 最大长度 */
    int JMS_MAX_PRODUCER_ID = 64;

    /** consumerID 最大长度 */
    int JMS_MAX_CONSUMER_ID = 64;

    /** 消息属性串的长度 */
    int JMS_MAX_PROPERTY_LEN = 65535;

    /** 消息大小最大长度 */
    int JMS_MAX_MSG_LEN = 4194304;

    /** udp协议消息大小最大长度 */
    int JMS_UDP_MAX_MSG_LEN = 1024;

    /** 最大拉取数 */
    int JMS_MAX_PULL_NUM = 2000;

    /** 用户最小的端口号 */
    int JMS_MIN_PORT = 1024;

    /** 最大的端口号 */
    int JMS_MAX_PORT = 65535;

    /** 服务名称的最大长度 */
    int JMS_MAX_SVCNAME_LEN = 256;

    /** 文件名最大长度 */
    int JMS_MAX_FILE_NAME_LEN = 255;

    /** 文件路径最大长度 */
    int JMS_MAX_FILE_PATH_LEN = 512;

    /** 文件路径+文件名最大长度 */
    int JMS_MAX_FILE_PATH_AND_NAME_LEN = 512;

    /** 条件路由属性类型值最大长度 */
    int JMS_MAX_ROUTE_TYPE_VALUE_LEN = 128;

}
