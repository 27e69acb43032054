/*
 * Converts a received message into a flat map of string properties and computes a message's
 * transmitted size. getMessageProperties puts topic and domain first, then each non-null attribute
 * as its toString form; getMessageSize adds the body length to the length the attributes take once
 * packed by MessagePropertiesUtil.
 */
package com.daldario.client.utils;

import com.daldario.client.common.SystemConfig;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;

import java.util.HashMap;
import java.util.Map;

public class MessageUtil {

    public static final String TOPIC = "topic";
    public final static String DOMAIN = "domain";


    /**
     * Returns null, not an empty map, for a null message. An attribute whose key is "topic" or
     * "domain" overwrites that entry, because attributes are copied after those two.
     */
    public static Map<String, String> getMessageProperties(MessageExt messageExt) {
        Map<String, String> properties = null;
        if (null == messageExt)
            return properties;

        properties = new HashMap<String, String>();
        properties.put(TOPIC, messageExt.getTopicOrQueue());
        properties.put(DOMAIN, messageExt.getDomain());

        Map<String, Object> attr = messageExt.getAttr();

        if (attr != null && !attr.isEmpty()) {
            for (Map.Entry<String, Object> entry : attr.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    properties.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        return properties;
    }

    /**
     * 获取消息体与消息属性打包后的总长度
     */
    public static int getMessageSize(Message msg) throws JMSClientException {
        int arrtSize = getAttrMessageSize(msg.getAttr());
        return msg.getBody().length + arrtSize;
    }

    /**
     * 获取消息属性打包长度，打包缓冲区大小为65535
     */
    private static int getAttrMessageSize(Map<String, Object> attr) throws JMSClientException {
        int arrtSize = 0;
        if (attr != null && !attr.isEmpty()) {
            // The packed length is the count propsToBytes returns. With no attributes the size is
            // 0 and no buffer is allocated.
            arrtSize = MessagePropertiesUtil.propsToBytes(attr, new byte[SystemConfig.JMS_MAX_PROPERTY_LEN]);
        }
        return arrtSize;
    }
}
