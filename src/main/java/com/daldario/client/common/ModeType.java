/*
 * Chooses between topic and queue messaging; the ordinals 0 and 1 match the codes noted beside
 * each constant.
 */
package com.daldario.client.common;

public enum  ModeType {
    /** 0:发布\订阅模式 */
    TOPIC,
    /** 1:点对点模式 */
    QUEUE
}
