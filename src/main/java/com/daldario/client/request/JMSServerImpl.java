/*
 * Runs the replying side's lifecycle and I/O for a JMSServer. Start validates mode-specific
 * settings, obtains a shared client instance, registers this server under its consumer id and its
 * service on the broker, starts a scheduled task, and creates the listener-driven pull service
 * when a listener is present. serviceState guards the calls: only CREATE_JUST may start, pulls and
 * sends require RUNNING, and shutdown acts only when RUNNING. getTopicBrokerInfo picks the broker:
 * cluster mode asks the client instance for the broker of the service name, and direct mode uses
 * the info resolved from the configured address. register and unRegister only toggle a flag on the
 * client instance and need start to have created it.
 */
package com.daldario.client.request;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.ServiceState;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.consumer.service.PullAPIWrapper;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.request.common.PullRequestCallback;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.request.inner.RequestConsumer;
import com.daldario.client.request.listener.MessageListenerImpl;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSServerImpl implements RequestConsumer
{
    private static Logger log = LoggerFactory.getLogger(JMSServerImpl.class);

    /**
     * Volatile so that makeSureStateOK on caller threads sees transitions made inside the
     * synchronized start and shutdown.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    protected JMSClientInstance mQClientFactory;

    protected PullAPIWrapper pullAPIWrapper;

    private final JMSServer jmsServer;

    /**
     * Must be set before start; a listener set afterwards is stored but no pull service is created
     * for it.
     */
    protected MessageListener messageListenerInner;

    private PullRequestMessageService pullRequestMessageService;
    //服务暂停标识
    protected volatile boolean pause = false;

    public JMSServerImpl(JMSServer jmsServer) {
        this.jmsServer = jmsServer;
    }

    public synchronized void start(final ClientConfig clientConfig) throws JMSClientException
    {
        switch (this.serviceState)
        {
            case CREATE_JUST:
                // Direct mode needs a broker address, and cluster mode needs a domain that passes
                // checkDomain; the service name is checked in both modes.
                if (!jmsServer.isClusterMode() && Validators.isEmpty(jmsServer.getBrokerAddr()))
                {
                    throw new JMSClientException("请求应答直连模式工作节点地址不能为空!", null);
                }

                Validators.checkSvcname(jmsServer.getSvcname());
                if(jmsServer.isClusterMode())
                {
                	if(Validators.isEmpty(jmsServer.getDomain()))
                	{
                		 throw new JMSClientException("集群模式下domain不能为空!", null);
                	}
                	Validators.checkDomain(jmsServer.getDomain());
                }
                log.info("the JMSServer [{}] start beginning.", this.getConsumerId());
                // Set before the client instance is obtained, so that if any later step throws, a
                // second start hits the START_FAILED case and is refused rather than run on
                // partial state.
                this.serviceState = ServiceState.START_FAILED;

                this.mQClientFactory = JMSClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,
                    this.getClientRegisterType());

                this.pullAPIWrapper =
                    new PullAPIWrapper(mQClientFactory, this.getConsumerGroupName());

                // A false result means another consumer already holds this id; the state goes back
                // to CREATE_JUST, so start may be retried with a new server.
                boolean registerOK = mQClientFactory.registerRequestConsumer(this.getConsumerId(), this);
                if (!registerOK)
                {
                    this.serviceState = ServiceState.CREATE_JUST;

                    throw new JMSClientException("The JMSServer serverId ["
                        + this.getConsumerId()
                        + "] has been created before, specify another name please.", null);
                }
                mQClientFactory.start();
                log.info("the JMSServer [{}] start OK", this.getConsumerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            // Each of these states throws, so a server starts at most once and cannot be restarted
            // after shutdown.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new JMSClientException(
                    "The JMSServer service state not OK, maybe started once, " + this.serviceState,
                    null);
            default:
                break;
        }
        try
        {
            // A null broker makes registerServerAllBroker throw "No route info", which the catch
            // below also turns into a shutdown.
            boolean register =
                this.registerServerAllBroker(getTopicBrokerInfo(), this.getConsumerId(), jmsServer.getSvcname(),jmsServer.getDomain());
            if (!register)
            {
                throw new JMSClientException("The JMSServer serverId["
                    + this.getConsumerId() + "] register to broker failed.", null);
            }
        }
        catch (JMSClientException e)
        {
            // A failed registration shuts the server down, so it is not left running.
            this.shutdown(this);
            throw e;
        }
        // The scheduled task is keyed by broker address in direct mode and by consumer id in
        // cluster mode.
        if (!jmsServer.isClusterMode())
        {
            mQClientFactory.startRequestWorkScheduledTask(jmsServer.getBrokerAddr());
        }
        else
        {
            mQClientFactory.startRequestClusterWorkScheduledTask(this.getConsumerId());
        }
        // The listener must be a MessageListenerImpl, because it is cast here when the pull
        // service is built.
        if (messageListenerInner != null)
        {
            pullRequestMessageService =
                new PullRequestMessageService(this, (MessageListenerImpl)this.getMessageListenerInner());
            mQClientFactory.setRequestPullService(this.pullRequestMessageService);
        }
    }

    private TopicBrokerInfo getTopicBrokerInfo()
    {
        // Cluster mode looks the broker up on every call, so pulls and sends follow the broker the
        // client instance reports for the service.
        return ClientRegisterType.REPLY_CLUSTER.equals(this.getClientRegisterType()) ? mQClientFactory
            .findBrokerForService(jmsServer.getSvcname()) : jmsServer.getBrokerInfo();
    }
  //服务消息处理开启
    public void register()  throws JMSClientException
    {
        // mQClientFactory stays null until start reaches the client-instance step.
        if (mQClientFactory == null)
        {
            throw new JMSClientException("请先启动客户端再注册", null);
        }
        mQClientFactory.setServerRegister(true);
    }
  //关闭服务消息处理
    public void unRegister() throws JMSClientException
    {
        if (mQClientFactory == null)
        {
            throw new JMSClientException("请先启动客户端再注销", null);
        }
        mQClientFactory.setServerRegister(false);
    }

    /**
     * The order matters: the consumer and its broker registrations are removed, the pull service
     * is stopped, and the service is unregistered before the shared client instance is shut down.
     * In any other state this does nothing, so repeated calls are harmless.
     */
    public synchronized void shutdown(final RequestConsumer consumer)
    {
        switch (this.serviceState)
        {
            case RUNNING:
                this.mQClientFactory.unregisterRequestConsumer(consumer.getConsumerId());
                this.mQClientFactory.unRegisterServerAllBroker(consumer);
                if (pullRequestMessageService != null)
                {
                    pullRequestMessageService.shutdown();
                }
                this.mQClientFactory.unregisterService(this.jmsServer.getSvcname());
                this.mQClientFactory.shutdown();
                log.info("the JMSServer [{}] shutdown OK",consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }
    protected void sendDefaultImpl(RequestorResp msg,RequestConsumer consumer)
        throws JMSClientException, RemotingException, InterruptedException

    {
        // The broker is resolved on each send, and the send waits up to the server's send timeout.
        this.makeSureStateOK();
        this.checkRequestMessage(msg, jmsServer.getMaxMessageSize());
        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (brokerInfo != null)
        {
            String brokerAddr = IpUtils.getAddr(brokerInfo);
            mQClientFactory.getJmsClientBrokerApi().sendRequestRespnse(brokerAddr, msg,
                jmsServer.getSendMsgTimeout());
        }
        else
        {
            throw new JMSClientException("the broker info not exist ", null);
        }
    }
    public void checkRequestMessage(RequestorResp msg, int maxSize)
        throws JMSClientException
    {
        if (null == msg)
        {
            throw new JMSClientException(10008,
                "the JMSServer request message is null");
        }
        if(Validators.isEmpty(msg.getRequestorID()))
        {
        	throw new JMSClientException(10008,
                     "the JMSServer request message RequestorId is null");
        }
        // A null or empty body is allowed; with maxSize 4194304, a body of 4194305 bytes is
        // rejected and one of 4194304 bytes passes.
        if (msg.getBody() != null && msg.getBody().length > 0 && msg.getBody().length > maxSize )
        {
            throw new JMSClientException(10008,
                "In TCP mode the message body size over max value, MAX: "+maxSize);
        }
    }

    /**
     * 拉取消息
     * @param consumer   消费消息的对象
     * @param maxNums      拉取消息数量
     * @param timeout      空轮询超时时间
     * @return 拉取结果
     * @throws JMSClientException
     * @throws RemotingException
     */
    protected PullRequestResult pullMessageSyncImpl(final RequestConsumer consumer,int maxNums,long timeout) throws JMSClientException, RemotingException
    {
    	this.makeSureStateOK();
        // Chosen the same way as at registration, so cluster mode pulls from its service's broker.
        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (null == brokerInfo)
        {
            throw new JMSClientException("BrokerInfo is null", null);
        }
        Validators.checkRequestPullMaxNums(maxNums);
        //注册到broker上
        if (!mQClientFactory.serverRegisterToBroker(brokerInfo, consumer,jmsServer.getSvcname()))
        {
            throw new RemotingTooMuchRequestException("JMSServer ["+consumer.getConsumerId()+"] register broker ["+brokerInfo+"] fail !");
        }
        //根据条件去broker获取消息
		PullRequestResult pullResult = pullAPIWrapper.pullRequestMessageKernelImpl(brokerInfo,maxNums,timeout,CommunicationMode.SYNC, null);
        return pullResult;
    }
    /**
     * 拉取消息（异步）
     * @param consumer    消息消费方法
     * @param pullCallback  消息消费者回调注册方法
     * @param maxNums 拉取消息数量
     * @param timeout 轮询超时时间
     * @throws JMSClientException
     * @throws RemotingException
     */
    protected void pullMessageAsyncImpl(final RequestConsumer consumer,final PullRequestCallback pullCallback,int maxNums,long timeout)
    	throws JMSClientException, RemotingException
    {
    	this.makeSureStateOK();
        // Same broker lookup as the synchronous pull.
        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (null == brokerInfo)
        {
            throw new JMSClientException("BrokerInfo is null", null);
        }
        Validators.checkRequestPullMaxNums(maxNums);
        if (null == pullCallback)
        {
            throw new JMSClientException("pullCallback is null", null);
        }
        //注册到broker上
        if (!mQClientFactory.serverRegisterToBroker(brokerInfo, consumer,jmsServer.getSvcname()))
        {
            throw new RemotingTooMuchRequestException("JMSServer ["+consumer.getConsumerId()+"] register broker ["+brokerInfo+"] fail !");
        }
        //根据条件去broker获取消息
		pullAPIWrapper.pullRequestMessageKernelImpl(brokerInfo,maxNums,timeout,CommunicationMode.ASYNC, pullCallback);
    }
    protected void makeSureStateOK() throws JMSClientException
    {
        if (this.serviceState != ServiceState.RUNNING)
        {
            throw new JMSClientException("The JMSServer is not in running status, "
                + this.serviceState, null);
        }
    }

    /**
     * Remote registration is skipped when the client instance already reports this id as
     * registered on the broker, and that case counts as success.
     */
    private boolean registerServerAllBroker(final TopicBrokerInfo brokerInfo,final String consumerId,final String svcname,final String domain)
        throws JMSClientException
    {
        boolean register = false;
        if (brokerInfo == null)
        {
            throw new JMSClientException("No route info of this JMSServer [" + consumerId + "]", null);
        }
        if (!mQClientFactory.checkServerIsRegister(brokerInfo, consumerId))
        {
           //服务注册到broker
            register =
                mQClientFactory.registerServerRemoteWithLock(brokerInfo, consumerId,svcname,domain);
        }
        else
        {
            register = true;
        }
        return register;
    }

    @Override
    public String getConsumerGroupName()
    {
        return jmsServer.getConsumerGroup();
    }

    @Override
    public String getConsumerId()
    {
        return jmsServer.getConsumerId();
    }

    @Override
    public ClientRegisterType getClientRegisterType()
    {
        // Direct mode maps to REQUEST and cluster mode to REPLY_CLUSTER; the same value selects
        // the client instance at start and the broker lookup in getTopicBrokerInfo.
        return !jmsServer.isClusterMode() ? ClientRegisterType.REQUEST : ClientRegisterType.REPLY_CLUSTER;
    }

    @Override
    public int getConsumeThreadMin()
    {
        return jmsServer.getConsumeThreadMin();
    }

    @Override
    public int getConsumeThreadMax()
    {
        return jmsServer.getConsumeThreadMax();
    }

    @Override
    public TopicBrokerInfo getBrokerInfo()
    {
        // Returns the info resolved by setBrokerAddr, not the cluster lookup, so in cluster mode
        // it is whatever an earlier direct-mode call left.
        return jmsServer.getBrokerInfo();
    }
    @Override
    public String getSrvName()
    {
       return jmsServer.getSvcname();
    }
  
	@Override
	public String getDomain() {
		return jmsServer.getDomain();
	}
    public MessageListener getMessageListenerInner()
    {
        return messageListenerInner;
    }

    public void registerMessageListener(MessageListener messageListener)
    {
        this.messageListenerInner = messageListener;
    }

    public PullRequestMessageService getPullRequestMessageService()
    {
        return pullRequestMessageService;
    }

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

}
