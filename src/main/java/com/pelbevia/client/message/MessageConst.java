package com.pelbevia.client.message;

/**
 * Message Header Key Constant Definitions
 */
public class MessageConst {

//消息有效期 -1 不会过期
 public static final String MESSAGE_EXPIRY = "EXPIRY";

 //消息持久性 0 非持久 1 持久,默认0
 public static final String MESSAGE_PERSISTENCE = "PERSISTENCE";

 //消息优先级 0 - 9 ,默认0
 public static final String MESSAGE_PRIORITY = "PRIORITY";

 //延迟投递的属性key
 public static final String MESSAGE_DELAYTIME = "DELAYTIME";

}
