/*
 * Carries one message: a destination name, a raw byte body, a string-to-string property map and a
 * free-form attribute map. Both constructors seed four default properties (expiry, persistence,
 * priority and delay), and the typed setters overwrite those entries, validating persistence and
 * priority first. Property accessors create the map on demand, so a null map installed through
 * setProperties does not break getProperty or the setters.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.utils.Validators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Message implements Serializable {

    // 序列化版本号
    private static final long serialVersionUID = 8445773977080406428L;

    /**
     * Defaults written by setMessageProperties, kept as strings because the property map holds
     * only strings; expiry -1 and the three zeros are the starting values of every new message.
     */
    public static final String EXPIRY = "-1";

    public static final String PERSISTENCE = "0";

    public static final String PRIORITY = "0";

    public static final String DELAYTIME = "0";

    //主题/队列
    private String topicOrQueue;

    private Map<String, String> properties;

    private Map<String, Object> attr;

    //消息内容
    private byte[] body;

    private String msgId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public Message() {
        setMessageProperties();
    }

    /**
     * Puts all four keys unconditionally, replacing any earlier values for them.
     */
    private void setMessageProperties() {
        if (null == properties) {
            properties = new HashMap<String, String>();
        }
        properties.put(MessageConst.MESSAGE_EXPIRY, EXPIRY);
        properties.put(MessageConst.MESSAGE_PERSISTENCE, PERSISTENCE);
        properties.put(MessageConst.MESSAGE_PRIORITY, PRIORITY);
        properties.put(MessageConst.MESSAGE_DELAYTIME, DELAYTIME);
    }

    public Message(String topicOrQueue, byte[] body) {
        this.topicOrQueue = topicOrQueue;
        this.body = body;
        setMessageProperties();
    }

    /**
     * Returns the live map, not a copy, so edits by the caller change this message; it is null
     * only after setProperties(null).
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Reads the delay entry back as an int, so "5" gives 5; a missing entry gives 0 and a
     * non-numeric one makes Integer.parseInt throw NumberFormatException.
     */
    public int getDelayTimeLevel() {

        String t = getProperty(MessageConst.MESSAGE_DELAYTIME);
        if (t != null) {
            return Integer.parseInt(t);
        }

        return 0;
    }

    public void setDelayTimeLevel(int level) {
        putProperty(MessageConst.MESSAGE_DELAYTIME, String.valueOf(level));
    }

    //设置消息超时属性
    public void setExpiry(int expire) {
        if (null == properties) {
            properties = new HashMap<String, String>();
        }
        // The literal "EXPIRY" equals MessageConst.MESSAGE_EXPIRY, so this replaces the default
        // expiry entry; the value is not range-checked.
        properties.put("EXPIRY", String.valueOf(expire));
    }

    //0 非持久  1 持久化
    public void setPersistence(int persistence) {
        if (null == properties) {
            properties = new HashMap<String, String>();
        }
        // Validation runs after the map is created but before the put, so a rejected value leaves
        // the stored persistence unchanged.
        if (!Validators.checkPersistence(String.valueOf(persistence))) {
            throw new IllegalArgumentException("\u53c2\u6570\u5f02\u5e38\uff01\u30100 \u975e\u6301\u4e45  1 \u6301\u4e45\u5316\u3011");
        }
        properties.put(MessageConst.MESSAGE_PERSISTENCE, String.valueOf(persistence));
    }

    //优先级0 - 9
    public void setPriority(int priority) {
        if (null == properties) {
            properties = new HashMap<String, String>();
        }
        if (!Validators.checkPriority(String.valueOf(priority))) {
            throw new IllegalArgumentException("\u53c2\u6570\u5f02\u5e38\uff01\u3010priority \u4f18\u5148\u7ea7 0 - 9\u3011");
        }
        properties.put(MessageConst.MESSAGE_PRIORITY, String.valueOf(priority));
    }


    void clearProperty(final String name) {
        if (null != properties) {
            this.properties.remove(name);
        }
    }

    /**
     * Installs an empty map if none exists, so a missing map and a missing key both yield null
     * rather than an exception.
     */
    public String getProperty(final String name) {
        if (null == properties) {
            this.properties = new HashMap<String, String>();
        }
        return this.properties.get(name);
    }

    public Map<String, Object> getAttr() {
        return attr;
    }

    public void setAttr(Map<String, Object> attr) {
        this.attr = attr;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void putAttr(String key, Object value) {
        if (attr == null) {
            attr = new HashMap<>();
        }
        attr.put(key, value);
    }

    void putProperty(final String name, final String value) {
        if (null == this.properties) {
            this.properties = new HashMap<String, String>();
        }
        this.properties.put(name, value);
    }

    public Object getAttr(String key) {
        return attr == null ? null : attr.get(key);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // The body is decoded with the platform default charset, so non-text payloads print as
        // garbled characters.
        return "Message{" +
                "topicOrQueue='" + topicOrQueue + '\'' +
                ", properties=" + properties +
                ", attr=" + attr +
                ", body=" + (body == null ? null : new String(body)) +
                ", msgId='" + msgId + '\'' +
                '}';

    }
}
