/*
 * Runs the server side of a request-reply exchange. start validates the configuration, gets a
 * client instance from TLQClientManager and registers this object with it under its consumer id.
 * It then creates the processor that buffers incoming request messages, registers the service with
 * the broker, starts a scheduled task and maps request code 1019 to the processor. After start,
 * the pull methods check state and broker registration, then take messages from the processor's
 * local queue, and sendDefaultImpl sends replies to the resolved broker address. A volatile
 * serviceState gates every pull or send, and synchronized start and shutdown change it.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.InvokePullCallback;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.PullRequestCallback;
import com.pelbevia.client.request.common.PullRequestResult;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.inner.RequestConsumer;
import com.pelbevia.client.request.listener.MessageListenerImpl;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class TLQServerImpl implements RequestConsumer {
	private static Logger log = LoggerFactory.getLogger(TLQServerImpl.class);
	
	/**
	 * Moves CREATE_JUST, then START_FAILED, then RUNNING, then SHUTDOWN_ALREADY; volatile so
	 * makeSureStateOK, which is not synchronized, sees the latest write from start or shutdown.
	 */
	private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * 客户端实例
     */
    protected TLQClientInstance mQClientFactory;

    protected PullAPIWrapper pullAPIWrapper;

    private final TLQServer tlqServer;
	
	/**
	 * Read only inside start, so it must be set before start; a non-null value must be a
	 * MessageListenerImpl or the cast in start throws ClassCastException.
	 */
	protected MessageListener messageListenerInner;
	
	/**
	 * Null until start creates it just before RUNNING; both pull methods take their messages from
	 * it.
	 */
	private PullRequestMessageServiceProcessor pullRequestMessageServiceProcessor;
	
	/**
	 * Volatile flag that this class only stores and returns through isPause and setPause.
	 */
	protected volatile boolean pause = false;
	
    public TLQServerImpl(TLQServer TlqReq) {
        this.tlqServer = TlqReq;
    }
	/**
     * 检测是否已创建TLQClient和获取client
     * @throws TLQClientException
     */
    public synchronized void start(ClientConfig clientConfig) throws TLQClientException {
        // Only CREATE_JUST runs setup; the listed states throw, so a second start, or a start
        // after a failure or shutdown, is refused.
        switch (this.serviceState) {
            case CREATE_JUST:
            	//检测单播地址、服务名、domain
            	if (!tlqServer.isClusterMode() && Validators.isEmpty(tlqServer.getBrokerAddr())) {
        			//非集群模式，单播地址不能为空
        			throw new TLQClientException("工作节点地址不能为空!",null);
        		} 
            	// The service name is checked in both modes, while cluster mode additionally
            	// requires a non-empty, valid domain.
            	Validators.checkSvcname(tlqServer.getSvcname());
        		
        		if(tlqServer.isClusterMode()) {
        			//domain
        			if(Validators.isEmpty(tlqServer.getDomain())) {
        				throw new TLQClientException("集群模式下domain不能为空!",null);
        			}
        			Validators.checkDomain(tlqServer.getDomain());
        		}
        		
                log.info("the TLQServer [{}] start beginning.", getConsumerId());
                // Set before any resource is created, so if a later step throws, the state stays
                // START_FAILED and later start and pull calls are rejected.
                this.serviceState = ServiceState.START_FAILED;

        		// The register type (REQUEST or REPLY_CLUSTER) is passed along with the config, so
        		// the manager picks the instance by both.
        		mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,getClientRegisterType());
                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, getConsumerGroupName());
            	//客户端注册到map表中
                boolean registerOK = mQClientFactory.registerRequestConsumer(getConsumerId(), this);
                if (!registerOK) {
                	// A duplicate consumer id resets the state to CREATE_JUST, so start can be
                	// called again on this object.
                	this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The TLQServer serverId [" + getConsumerId()
                            + "] has been created before, specify another name please.", null);
                }
                // The client is started only after local registration succeeds, so a duplicate id
                // never starts it.
                mQClientFactory.start();
                //启动消息回调
                MessageListenerImpl listener = null;
                if (messageListenerInner != null) {
                	listener = (MessageListenerImpl) this.getMessageListenerInner();
                }
                // The listener stays null when none was registered, and the processor is built
                // with that null.
                pullRequestMessageServiceProcessor =  new PullRequestMessageServiceProcessor(this,listener);
                log.info("the TLQServer [{}] start OK", getConsumerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException(
                        "The TLQServer service state not OK, maybe started once, "
                                + this.serviceState,
                        null);
            default:
                break;
        }
        
        //注册服务到broker
        try {
            // At this point the state is already RUNNING, so the shutdown in the catch takes its
            // RUNNING branch and undoes the local registration and processor.
            boolean register = this.registerServerAllBroker(getTopicBrokerInfo(), getConsumerId(), this.tlqServer.getSvcname());
            if (!register) {
            	throw new TLQClientException("The TLQServer serverId[" +this.getConsumerId()+"] register to broker failed.", null);
            }
        } catch (TLQClientException e) {
            // A failed registration shuts the server down, so it is not left running.
            this.shutdown(this);
            throw e;
        }
        
        //启动定时任务
        if(!tlqServer.isClusterMode()) {
        	// Single-node mode keys the scheduled task by broker address; cluster mode keys it by
        	// consumer id.
        	mQClientFactory.startRequestWorkScheduledTask(IpUtils.getAddr(getTopicBrokerInfo()));
    	} else {
    		mQClientFactory.startRequestClusterWorkScheduledTask(this.getConsumerId());
    	}
        
        // Request code 1019 routes incoming pushes to this processor, which was created before the
        // state became RUNNING, so no pull that passes makeSureStateOK() sees a null field.
        mQClientFactory.registerProcessor(1019, pullRequestMessageServiceProcessor);
    }

    
    private TopicBrokerInfo getTopicBrokerInfo(){
    	// In cluster mode the broker is looked up by service name on every call, so the result can
    	// change between calls or be null; otherwise the configured broker info is returned.
    	return ClientRegisterType.REPLY_CLUSTER.equals(this.getClientRegisterType()) ? mQClientFactory.findBrokerForService(this.tlqServer.getSvcname()) : tlqServer.getBrokerInfo();
    }
    
    /**
     * 关闭服务
     * @param consumer
     */
    public synchronized void shutdown(RequestConsumer consumer) {
        // Only RUNNING does any work, so calling shutdown twice or before start has no effect; the
        // steps are: remove the local registration, unregister from brokers, stop the processor,
        // drop the service, then shut down the client.
        switch (this.serviceState) {
            case RUNNING:
            	//注销broker
                mQClientFactory.unregisterRequestConsumer(consumer.getConsumerId());
                mQClientFactory.unRegisterServerAllBroker(consumer);
                if (pullRequestMessageServiceProcessor != null) {
                    pullRequestMessageServiceProcessor.shutdown();
                }
                mQClientFactory.unregisterService(tlqServer.getSvcname());
                mQClientFactory.shutdown();
                log.info("the TLQServer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }
    
    /**
     * Checks state, then validates the message, then resolves the broker on each call; a null
     * broker throws before anything is sent, and the send uses the configured timeout.
     */
    protected void sendDefaultImpl(RequestorResp msg,RequestConsumer requestConsumer) throws TLQClientException, RemotingException, InterruptedException {
        this.makeSureStateOK();
        this.checkRequestMessage(msg,tlqServer.getMaxMessageSize());

        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (brokerInfo != null) {
            String brokerAddr = IpUtils.getAddr(brokerInfo);
            this.mQClientFactory.getMQClientAPIImpl().sendRequestRespnse(brokerAddr, msg,this.tlqServer.getSendMsgTimeout());

        } else {
            throw new TLQClientException("the broker info not exist ",null);
        }
    }
    
    /**
     * Errors use code 10008: a null message or an empty requestor id fails, a null or empty body
     * passes, and the size limit is exclusive, e.g. with maxSize 4096 a 4096-byte body passes and
     * a 4097-byte body throws.
     */
    public void checkRequestMessage(RequestorResp msg,int maxSize) throws TLQClientException {
        if (null == msg) {
            throw new TLQClientException(10008, "the TLQServer request message is null");
        }

        if (Validators.isEmpty(msg.getRequestorID())) {
            throw new TLQClientException(10008, "the TLQServer request message RequestorId is null");
        }

        if (msg.getBody() != null) {
            if (msg.getBody().length > 0) {
                if (msg.getBody().length > maxSize) {
                    throw new TLQClientException(10008, "In TCP mode the message body size over max value, MAX: " + maxSize);
                }
            }
        }
    }
    
    /**
     * 获取数据实现
     * @param consumer
     * @param maxNums
     * @param timeout
     * @return
     * @throws TLQClientException
     * @throws RemotingException
     */
    protected PullRequestResult pullMessageSyncImpl(RequestConsumer consumer, int maxNums, long timeout)
    		throws TLQClientException, RemotingException{
    	// Checks run in order: state, broker info, maxNums, broker registration; only then does
    	// the call wait on the local queue for up to timeout.
    	this.makeSureStateOK();
    	
    	//校验BrokerInfo
    	TopicBrokerInfo brokerInfo = this.getTopicBrokerInfo();
    	if(null ==brokerInfo) {
    		throw new TLQClientException("BrokerInfo is null",null);
    	}
    	
    	//校验拉取消息数量
    	Validators.checkRequestPullMaxNums(maxNums);
    	
    	//校验Broker是否注册
    	if (!this.mQClientFactory.serverRegisterToBroker(brokerInfo, consumer,this.tlqServer.getSvcname())) {
    		// A failed broker registration is reported as RemotingTooMuchRequestException, not as
    		// TLQClientException.
    		throw new RemotingTooMuchRequestException("TLQServer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
    	
    	PullStatus pullStatus = PullStatus.FOUND;
    	//从本地队列pullRequestMessageServiceProcessor中获取msgs
    	List<RequestMessage> result = pullRequestMessageServiceProcessor.takeSyncMessages(maxNums, timeout);
    	
    	if(result == null || result.isEmpty()) {
    		pullStatus = PullStatus.NO_NEW_MSG;
    	}
    	
    	return new PullRequestResult(pullStatus, result);
    }
    
    
    /**
     * Same checks as the sync pull, with a null-callback check after the maxNums check; the
     * callback runs later from operationComplete, not on this thread.
     */
    protected void pullMessageAsyncImpl(RequestConsumer consumer, final PullRequestCallback pullCallback, int maxNums, long timeout) 
    		throws TLQClientException, RemotingException {
    	this.makeSureStateOK();
  	
    	//校验BrokerInfo
    	TopicBrokerInfo brokerInfo = this.getTopicBrokerInfo();
    	if(null ==brokerInfo) {
    		throw new TLQClientException("BrokerInfo is null",null);
    	}
    	
    	//校验拉取消息数量
    	Validators.checkRequestPullMaxNums(maxNums);
    	
    	//异步拉取回调
    	if (null == pullCallback) {
            throw new TLQClientException("pullCallback is null", null);
        }
    	
    	//校验Broker是否注册
    	if (!this.mQClientFactory.serverRegisterToBroker(brokerInfo, consumer,this.tlqServer.getSvcname())) {
    		throw new RemotingTooMuchRequestException("TLQServer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
    	pullRequestMessageServiceProcessor.takeAsyncMessages(maxNums, new InvokePullCallback(){
    		@Override
    		public void operationComplete(List<RequestMessage> msgs) {
    			// Any exception from building the result or thrown by onSuccess itself is passed
    			// to onException, so one callback can receive both calls.
    			try {
        			PullStatus pullStatus = PullStatus.FOUND;
        			if(msgs == null || msgs.isEmpty()) {
        				pullStatus = PullStatus.NO_NEW_MSG;
        			}
        			pullCallback.onSuccess(new PullRequestResult(pullStatus, msgs));
        		} catch (Exception e) {
        			pullCallback.onException(e);
        		}
    			
    		}
    	 }, timeout);
    	
    }
    
    /**
     * Throws for every state other than RUNNING, e.g. CREATE_JUST before start or SHUTDOWN_ALREADY
     * after shutdown, and puts the state in the message.
     */
    protected void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException(
                    "The TLQServer is not in running status, "
                            + this.serviceState,
                    null);
        }
    }
    
    /**
     * A null broker throws; an already registered consumer returns true without a remote call;
     * otherwise the result of the locked remote registration is returned.
     */
    private boolean registerServerAllBroker(TopicBrokerInfo brokerInfo,String consumerId,String svcname) throws TLQClientException {
    	boolean register = false;
    	if(brokerInfo == null) {
    		throw new TLQClientException("No route info of this TLQServer [" + consumerId + "]",null);
    	}
    	
    	//是否已经注册过
    	if(!this.mQClientFactory.checkServerIsRegister(brokerInfo,consumerId)) {
    		register = this.mQClientFactory.registerServerRemoteWithLock(brokerInfo,consumerId,svcname);
    	} else {
    		register = true;
    	}
    	
    	return register;
    }
    
    @Override
    public String getConsumerGroupName() {
		return this.tlqServer.getConsumerGroup();
	}

	@Override
	public String getConsumerId() {
		return this.tlqServer.getConsumerId();
	}


	@Override
	public ClientRegisterType getClientRegisterType() {
		// This type selects both the client instance in start and the broker lookup in
		// getTopicBrokerInfo.
		return !this.tlqServer.isClusterMode() ? ClientRegisterType.REQUEST : ClientRegisterType.REPLY_CLUSTER;
	}

	@Override
	public int getConsumeThreadMin() {
		return this.tlqServer.getConsumeThreadMin();
	}


	@Override
	public int getConsumeThreadMax() {
		return this.tlqServer.getConsumeThreadMax();
	}


	@Override
	public TopicBrokerInfo getBrokerInfo() {
		// Resolves again on each call, so in cluster mode it returns the current lookup, possibly
		// null.
		return getTopicBrokerInfo();
	}

	@Override
	public String getSrvName() {
		return this.tlqServer.getSvcname();
	}
	public MessageListener getMessageListenerInner() {
		return messageListenerInner;
	}
	
	/**
	 * Has no effect on a running server, because start reads the listener only once.
	 */
	public void registerMessageListener(MessageListener messageListener) {
		this.messageListenerInner = messageListener;
	}


	/**
	 * Returns null before start completes.
	 */
	public PullRequestMessageServiceProcessor getPullRequestMessageServiceProcessor() {
		return pullRequestMessageServiceProcessor;
	}
	public boolean isPause() {
		return pause;
	}
	public void setPause(boolean pause) {
		this.pause = pause;
	}
}
