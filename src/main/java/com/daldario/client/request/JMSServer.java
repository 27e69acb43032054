/*
 * Holds the settings for the replying side of a request-reply exchange: group, id, service name,
 * broker address, mode, send timeout, body limit and thread counts. It forwards every lifecycle,
 * pull and send call to a JMSServerImpl, which is built in the constructor with a reference back
 * to this object. The impl reads the settings through the getters at start and on each call, so
 * the address, mode, service name, listener and thread counts must be set before start. In direct
 * mode setBrokerAddr also resolves the broker info used for registration and sending; in cluster
 * mode the address goes to the name server setting instead.
 */
package com.daldario.client.request;

import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.exception.RequestTimeoutException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.Validators;

/**
 * 请求应答模式中的应答方（JMS Server）<br>
 * 可同步拉取请求消息，也可注册消息监听器由拉取服务回调处理<br>
 * 支持直连模式和集群模式，需指定服务名称（svcname），集群模式下还需指定域名（domain）<br>
 */
public class JMSServer extends ClientConfig implements JMSReceive
{
    /**
     * Created last in the constructor, after consumerGroup and consumerId are set, so the impl can
     * read them back through the getters.
     */
    protected final transient JMSServerImpl jmsServerImpl;

    private String consumerGroup;

    private String consumerId;
    //服务名称
    private String svcname;

    // 发送超时 默认3秒
    private int sendMsgTimeout = 3000;

    private MessageListener messageListener;

    /**
     * 4 * 1024 * 1024 = 4194304 bytes; a response body longer than this is rejected before
     * sending, while a body of exactly this size passes.
     */
    private int maxMessageSize = 1024 * 1024 * 4;

    private String brokerAddr;
    //集群模式 true 直连模式 false
    private boolean clusterMode = false;

    private TopicBrokerInfo brokerInfo;
    //本地服务最小线程数
    private int consumeThreadMin = 5;
    //本地服务最大线程数
    private int consumeThreadMax = 5;

    public JMSServer() {
        this("DEFAULT_SERVER_GROUP");
    }

    public JMSServer(final String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // The random 16-character id is the key the client instance registers this server under,
        // so each new JMSServer gets its own registration slot.
        consumerId = MessageIdUtils.getRandomUUID(16);
        jmsServerImpl = new JMSServerImpl(this);
    }

    @Override
    public void start() throws JMSClientException
    {
        jmsServerImpl.start(this);
    }

    @Override
    public void shutdown()
    {
        // The impl passes itself as the consumer, so its consumer id, which is this server's id,
        // is the one unregistered.
        jmsServerImpl.shutdown(jmsServerImpl);
    }
    @Override
    public void register() throws JMSClientException
    {
        jmsServerImpl.register();
    }
    @Override
    public void unRegister() throws JMSClientException
    {
        jmsServerImpl.unRegister();
    }
    @Override
    public void registerMessageListener(MessageListener messageListener)
    {
        this.messageListener = messageListener;
        // The impl creates its listener-driven pull service only at start and only when a listener
        // is already set, so this must be called before start.
        jmsServerImpl.registerMessageListener(messageListener);
    }
    @Override
    public PullRequestResult receive(int maxNums, long timeout) throws RequestTimeoutException,
        JMSClientException, RemotingException, JMSBrokerException
    {
        // maxNums is checked by the validator inside the impl, and timeout is how long an empty
        // poll waits.
        return jmsServerImpl.pullMessageSyncImpl(jmsServerImpl, maxNums, timeout);
    }
    @Override
    public void send(RequestorResp resp) throws InterruptedException, RemotingException,
        JMSBrokerException, JMSClientException
    {
        jmsServerImpl.sendDefaultImpl(resp, jmsServerImpl);
    }

    public int getMaxMessageSize()
    {
        return maxMessageSize;
    }

    public MessageListener getMessageListener()
    {
        return messageListener;
    }

    public String getConsumerGroup()
    {
        return consumerGroup;
    }

    public String getConsumerId()
    {
        return consumerId;
    }

    public int getSendMsgTimeout()
    {
        return sendMsgTimeout;
    }

    public String getBrokerAddr()
    {
        return brokerAddr;
    }

    /**
     * 集群模式下，设置为registry地址，brokerAddr置为null；直连模式下，设置broker地址并解析broker信息
     * @param brokerAddr 地址
     * @param clusterMode boolean 集群或者直连模式
     * @throws JMSClientException
     */
    public void setBrokerAddr(String brokerAddr, boolean clusterMode) throws JMSClientException
    {
        // The mode is stored even if resolving a direct address throws below.
        this.clusterMode = clusterMode;
        if (clusterMode)
        {
            this.setNamesrvAddr(brokerAddr);
            // In cluster mode getBrokerAddr returns null, and brokerInfo keeps whatever a previous
            // direct-mode call resolved, or null.
            this.brokerAddr = null;
        }
        else
        {
            this.brokerAddr = Validators.getBrokerAddr(brokerAddr);
            brokerInfo = TopicBrokerInfo.getBrokerInfo(this.brokerAddr);
        }
    }

    public boolean isClusterMode()
    {
        return clusterMode;
    }

    public String getSvcname()
    {
        return svcname;
    }

    public void setSvcname(String svcname)
    {
        this.svcname = svcname;
    }

    public TopicBrokerInfo getBrokerInfo()
    {
        return brokerInfo;
    }

    public int getConsumeThreadMin()
    {
        return consumeThreadMin;
    }

    public void setConsumeThreadMin(int consumeThreadMin)
    {
        this.consumeThreadMin = consumeThreadMin;
    }

    public int getConsumeThreadMax()
    {
        return consumeThreadMax;
    }

    public void setConsumeThreadMax(int consumeThreadMax)
    {
        this.consumeThreadMax = consumeThreadMax;
    }
}
