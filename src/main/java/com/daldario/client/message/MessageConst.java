package com.daldario.client.message;

/**
 * 消息常量
 * PROPERTY 属性
 */
public class MessageConst {
    /**
     * 消息过期时间
     */
    public static final String MESSAGE_EXPIRY = "EXPIRY";

    /**
     * 消息持久化类型
     */
    public static final String MESSAGE_PERSISTENCE = "PERSISTENCE";

    /**
     * 消息优先级
     */
    public static final String MESSAGE_PRIORITY = "PRIORITY";

    /**
     * 消息添加延时时间
     */
    public static final String MESSAGE_DELAYTIME = "DELAYTIME";

    /**
     * 设置消息关联id
     */
    public static final String PROPERTY_CORRELATION_ID = "CORRELATION_ID";

    /**
     * 回复的客户端
     */
    public static final String PROPERTY_MESSAGE_REPLY_TO_CLIENT =
            "REPLY_TO_CLIENT";


    /**
     * 消息存活时间
     */
    public static final String PROPERTY_MESSAGE_TTL = "TTL";

    /**
     * 请求消息类型
     */
    public static final String PROPERTY_MESSAGE_TYPE = "MSG_TYPE";

    /**
     * 消息域
     */
    public static final String PROPERTY_CLUSTER = "CLUSTER";

    /**
     * 添加消息所有权标识符号
     */
    public static final String MESSAGE_OWNERSHIP = "OWNERSHIP";

    /**
     * 添加消息逻辑时间
     */
    public static final String MESSAGE_LOGIC_TIME = "LOGIC_TIME";
}
