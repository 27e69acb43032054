package com.daldario.client.consumer;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.remoting.netty.ProtocolType;

/**
 * @Title: 已创建的consumer向注册中心反馈支持的类型信息
 * @Package com.daldario.client.consumer
 */
public interface JMSConsumerInner {

    /**
     * 获取该consumer所属组名称
     */
    String getConsumerGroupName();

    /**
     * put 或 get 标志
     */
    int getPutGet();

    /**
     * 获取consumer ID
     */
    String getConsumerId();

    /**
     * 接收数据格式
     */
    ModeType getModeType();

    /**
     * 所属域名
     */
    String getDomain();

    /**
     * 获取订阅信息
     */
    SubscriptionData getSubscriptionInner();

    /**
     * 接收缓冲大小
     */
    int getRecvBufSize();

    /**
     * 规则标志位
     */
    int getRuleFlage();

    /**
     * 订阅类型 PUSH,PULL
     */
    SubscribeType getSubscribeType();

    /**
     * 网络传输协议
     */
    ProtocolType getProtocolType();

    /**
     * 客户端注册类型
     */
    ClientRegisterType getClientRegisterType();
}
