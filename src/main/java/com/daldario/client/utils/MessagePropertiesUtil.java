package com.daldario.client.utils;

import com.daldario.client.common.MessageUtils;
import com.daldario.client.exception.JMSClientException;

import java.util.Map;

/**
 * Packs a message's attributes into the bytes sent with it and reads them back, in the form
 * MessageUtils.mapToBytes writes.
 */
public class MessagePropertiesUtil {

    /**
     * Packs the attributes into the buffer and returns how many bytes they take. Fails when they
     * cannot be packed or do not fit in the buffer.
     */
    public static int propsToBytes(Map<String, Object> props, byte[] buffer) throws JMSClientException {
        byte[] bytes = MessageUtils.mapToBytes(props);
        if (bytes == null) {
            throw new JMSClientException(10008, "the message attributes can not be serialized");
        }
        // This is checked before anything is copied, so the buffer is untouched when the call
        // fails.
        if (bytes.length > buffer.length) {
            throw new JMSClientException(10008, "the message attributes size [" + bytes.length + "] over max value, MAX: " + buffer.length);
        }
        // Only the first bytes.length bytes are written and the rest of the buffer keeps its old
        // contents. Callers must therefore use the returned length, not buffer.length.
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return bytes.length;
    }

    /**
     * Reads attributes packed by propsToBytes; fails on anything else.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getProperties(byte[] bytes) throws JMSClientException {
        Object properties = MessageUtils.ByteToObject(bytes);
        // The instanceof check also rejects a null result. This failure uses the same code 10008
        // as a failure to pack.
        if (!(properties instanceof Map)) {
            throw new JMSClientException(10008, "the message attributes are not readable");
        }
        return (Map<String, Object>) properties;
    }
}
