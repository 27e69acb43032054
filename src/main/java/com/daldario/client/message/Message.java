/*
 * Carries a topic or queue name, a byte body, a String-to-String property map and a typed
 * attribute map. Both constructors fill the property map with default expiry, persistence and
 * priority under the MessageConst keys, and the setters then overwrite those entries. Persistence
 * and priority pass through Validators before they are stored, while expiry is stored as given.
 * Attributes go into a lazily created map whose typed put and get methods box and cast the values,
 * so each value must be read back with the getter that matches the type it was put with.
 */
package com.daldario.client.message;

import com.daldario.client.utils.Validators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息对象
 */

public class Message implements Serializable {

    /**
     * Fixed serialization id; changing it stops previously serialized Message instances from being
     * read back.
     */
    private static final long serialVersionUID = 8445773977080406428L;

    /**
     * The defaults are strings because the property map is String to String; the constructors
     * write these three into every new message.
     */
    public static final String EXPIRY = "-1";//过期时间 默认值

    public static final String PERSISTENCE = "0";//持久化 默认 0 不持久化

    public static final String PRIORITY = "0";//优先级 0 - 9 ,默认为0，级别越高越优先级越高


    /**
     * 主题的名字，集群，广播或者其他
     */
    private String topicOrQueue;

    /**
     * 消息属性
     * EXPIRY：过期时间 单位 秒
     * PERSISTENCE：持久化类型 0 非持久化 1 持久化存储
     */
    private Map<String, String> properties;

    /**
     * 消息属性
     */
    private Map<String, Object> attr;

    /**
     * 消息正文
     */
    private byte[] body;

    private String msgId;

    private boolean encrypted = false;

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }


    /**
     * Even the no-argument constructor seeds the defaults, so getProperty on EXPIRY, PERSISTENCE
     * or PRIORITY returns a value on a fresh message.
     */
    public Message() {
        setMessageProperties();
    }

    /**
     * Called only from the constructors, while properties is still null, so it always builds a new
     * map holding exactly the three default entries.
     */
    private void setMessageProperties() {
        if (null == properties) {
            properties = new HashMap<>();
        }
        properties.put(MessageConst.MESSAGE_EXPIRY, EXPIRY);
        properties.put(MessageConst.MESSAGE_PERSISTENCE, PERSISTENCE);
        properties.put(MessageConst.MESSAGE_PRIORITY, PRIORITY);
    }

    public Message(String topicOrQueue, byte[] body) {
        this.topicOrQueue = topicOrQueue;
        this.body = body;
        setMessageProperties();
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes go straight into the message;
     * after setProperties(null) it returns null.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    /**
     * @param expire 设置消息过期时间
     */
    public void setExpiry(int expire) {
        // These null checks in the setters cover a map that was replaced with null through
        // setProperties.
        if (null == properties) {
            properties = new HashMap<>();
        }
        // No range check here: any int, including a negative one such as the default -1, is stored
        // as its decimal string, so 30 becomes "30".
        properties.put(MessageConst.MESSAGE_EXPIRY, String.valueOf(expire));
    }

    /**
     * 是否持久化存储
     */
    public void setPersistence(int persistence) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        // The int is turned into a string because the validator takes strings; a rejected value
        // throws before the map changes, so the previous setting stays.
        if (!Validators.checkPersistence(String.valueOf(persistence))) {
            throw new IllegalArgumentException("参数异常！【0 非持久  1 持久化】");
        }
        properties.put(MessageConst.MESSAGE_PERSISTENCE, String.valueOf(persistence));
    }

    /**
     * 设置消息优先级
     */
    public void setPriority(int priority) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        // Same order as for persistence: validate first and store only on success, so a value
        // outside 0 to 9 leaves the old priority in place.
        if (!Validators.checkPriority(String.valueOf(priority))) {
            throw new IllegalArgumentException("参数异常！【priority 优先级 0 - 9】");
        }
        properties.put(MessageConst.MESSAGE_PRIORITY, String.valueOf(priority));
    }

    /**
     * 清除消息属性
     *
     * @param name
     */
    void clearProperty(String name) {
        // Package-private; it does nothing when properties is null, and removing a default key
        // means getProperty returns null for that key.
        if (null != this.properties) {
            this.properties.remove(name);
        }
    }

    /**
     * 获取消息属性
     *
     * @param name
     * @return
     */
    public String getProperty(String name) {
        // Unlike getAttr, this creates an empty map when properties is null, so the result is null
        // for the key, and afterwards getProperties no longer returns null.
        if (null == this.properties) {
            this.properties = new HashMap<>();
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

    /**
     * Only this overload sets the encrypted flag; the one-argument setBody leaves the flag as it
     * was.
     */
    public void setBody(byte[] body, boolean encrypted) {
        this.body = body;
        this.encrypted = encrypted;
    }

    /**
     * All typed put methods end here; the map is created on the first write, so getAttr() returns
     * null until something has been put.
     */
    private void putAttr(String key, Object value) {
        if (this.attr == null) {
            this.attr = new HashMap<>();
        }
        this.attr.put(key, value);
    }

    /**
     * Returns null both when no attribute has ever been put and when this key is absent.
     */
    public Object getAttr(String key) {
        return this.attr == null ? null : this.attr.get(key);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * The primitive is autoboxed, so the put method chosen fixes the stored wrapper type, such as
     * Integer or Long.
     */
    public void putIntAttr(String key, int value) {
        putAttr(key, value);
    }

    public void putLongAttr(String key, long value) {
        putAttr(key, value);
    }

    public void putStringAttr(String key, String value) {
        putAttr(key, value);
    }

    public void putCharAttr(String key, char value) {
        putAttr(key, value);
    }

    public void putShortAttr(String key, short value) {
        putAttr(key, value);
    }

    public void putFloatAttr(String key, float value) {
        putAttr(key, value);
    }

    public void putDoubleAttr(String key, double value) {
        putAttr(key, value);
    }

    /**
     * The cast requires the stored object to be an Integer; a value put with putLongAttr, for
     * example, throws ClassCastException here, and the other typed getters follow the same rule
     * for their own types.
     */
    public int getIntAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Integer) value : null;
    }

    public long getLongAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Long) value : null;
    }

    public String getStringAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (String) value : null;
    }

    public char getCharAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Character) value : null;
    }

    public double getDoubleAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Double) value : null;
    }

    public float getFloatAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Float) value : null;
    }

    public short getShortAttr(String key) {
        Object value = getAttr(key);
        return value != null ? (Short) value : null;
    }

    @Override
    public String toString() {
        // The body is decoded with the platform default charset, and a null body prints as an
        // empty string.
        return "Message{" +
                "topicOrQueue='" + topicOrQueue + '\'' +
                ", properties=" + properties +
                ", attr=" + attr +
                ", body=" + new String(body == null ? new byte[]{} : body) +
                ", msgId='" + msgId + '\'' +
                ", encrypted=" + encrypted +
                '}';
    }
}
