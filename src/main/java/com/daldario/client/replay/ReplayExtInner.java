package com.daldario.client.replay;

/**
 * 描述：JMSReplay内部交互接口
 *
 */
public interface ReplayExtInner {
}
