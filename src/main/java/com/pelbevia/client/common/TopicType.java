/*
 * Two kinds of topic a client can name: state or event.
 */
package com.pelbevia.client.common;

public enum TopicType {
    STATE,
    EVENT
}
