/*
 * Carries every call this client makes to a broker or worker node. Each public method builds a
 * request message with MessageUtils, encodes it into a RemotingCommand with MessageEncoderUtils,
 * and sends it through the remoting client owned by the shared JMSClientBaseApi, in one of three
 * ways: blocking, asynchronous with an InvokeCallback, or one-way. Blocking replies are checked
 * against the BN_SUCCESS ordinal and turned into booleans or result objects; other statuses become
 * JMSBrokerException or InterruptedException. Consumer, producer, server and requestor
 * registration each call registerConnectionToBroker first, and that method's set of accepted
 * address-and-client keys is the main state kept between calls. Asynchronous sends share one
 * AtomicInteger across retries and route failures through the on*ExceptionImpl handlers, which
 * pick another broker, re-register and resend until the count runs out.
 */
package com.daldario.client.factory;

import com.daldario.client.common.ClientType;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.MessageEncryptType;
import com.daldario.client.common.MessageUtils;
import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.DownloadFileStatus;
import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullFileCallback;
import com.daldario.client.consumer.PullFileResult;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.QueryOffsetsResult;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.ConsumerAckRequest;
import com.daldario.client.consumer.common.DownloadRequest;
import com.daldario.client.consumer.common.DownloadResponse;
import com.daldario.client.consumer.common.PullMessageReq;
import com.daldario.client.consumer.common.PullMessageRequest;
import com.daldario.client.consumer.common.QueryOffsetsReq;
import com.daldario.client.consumer.common.QueryOffsetsRequest;
import com.daldario.client.consumer.common.RollbackByTimeRequest;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.BatchMessage;
import com.daldario.client.message.BatchMessageRequest;
import com.daldario.client.message.BuildMessage;
import com.daldario.client.message.DownloadFileRequest;
import com.daldario.client.message.FileRequest;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.message.Request;
import com.daldario.client.message.SendMessageRequest;
import com.daldario.client.message.SplitFileMessage;
import com.daldario.client.producer.JMSProducerInner;
import com.daldario.client.producer.SendBatchCallback;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.InvokeCallback;
import com.daldario.client.remoting.ResponseFuture;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.MessageHeader;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingCommandException;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.netty.MessageEncoderUtils;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.DownloadPlaybackFileRequest;
import com.daldario.client.replay.common.PlaybackFileResult;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.request.common.SendRequestResult;
import com.daldario.client.request.inner.RequestProducer;
import com.daldario.client.utils.MessagePropertiesUtil;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 客户端与Broker交互的Api
 **/
public class JMSClientBrokerApi {
    private Logger log = LoggerFactory.getLogger(JMSClientBrokerApi.class);
    /**
     * Owns the remoting client used by every call in this class and performs the worker-node
     * register and unregister. It is assigned once by the constructor and never replaced, so all
     * methods talk through the same client.
     */
    private JMSClientBaseApi jmsClientBaseApi;

    /**
     * Keys of broker connections that a broker has already accepted. As a ConcurrentHashMap key
     * view it allows adds, removes and lookups from several threads without extra locking. It is
     * raw-typed, so its elements are plain Objects, here always strings built by concatenation.
     */
    private ConcurrentHashMap.KeySetView brokerRegisterSet = ConcurrentHashMap.newKeySet();

    /**
     * Read and incremented only by submitConsumerAck. It counts ack calls for log sampling and
     * does not gate or throttle the acks themselves.
     */
    protected long consumerAckControlTimes = 0; //控制打印日志的次数

    public JMSClientBrokerApi(JMSClientBaseApi jmsClientBaseApi) {
        this.jmsClientBaseApi = jmsClientBaseApi;
    }

    /**
     * 发送注册请求到工作节点
     */
    public boolean registerClientForWorking(String addr, String clientId, long timeoutMillis, long identifier, String username, String passwrod)
            throws RemotingException, InterruptedException {
        // Credentials travel only on this register command. The trailing argument is null, and all
        // wire handling happens inside JMSClientBaseApi, whose boolean is returned unchanged.
        return this.jmsClientBaseApi.registerOrUnRegisterClient(addr, clientId, timeoutMillis, CB_REQUEST.CB_REQ_REGISTER_CLIENT, identifier, username, passwrod, null);
    }

    public boolean unRegisterClientForWorking(String addr, String clientId, long timeoutMillis, long identifier)
            throws RemotingException, InterruptedException {
        // Unregistering reuses the same base routine with the unregister command and nulls for
        // username, password and the trailing argument, so no credentials are sent.
        return this.jmsClientBaseApi.registerOrUnRegisterClient(addr, clientId, timeoutMillis, CB_REQUEST.CB_REQ_UNREGISTER_CLIENT, identifier, null, null, null);
    }

    /**
     * 推送注册节点连接到Broker(生产者和消费者)
     */
    public boolean registerConnectionToBroker(String addr, String clientId, String domain, ClientType clientType, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException {
        // The key is the address and client id joined with no separator, and it is added only
        // after the broker accepts the registration. unRegisterConnectionToBroker removes it.
        // Until then, a later call with the same address and client id returns true at once,
        // without sending anything to the broker.
        if (brokerRegisterSet.contains(addr + clientId)) {
            //已注册过
            return true;
        }
        // The builder receives address, client id, domain and client type. The command type is
        // then set explicitly on the returned message, so whatever the builder put there is
        // replaced by the register-connect command before encoding.
        CommonMessage commonMessage = MessageUtils.buildConnectionToBrokerMsg(addr, clientId, domain, clientType);
        commonMessage.setCommandType(CB_REQUEST.CB_REQ_REGISTER_CONNECT);
        // Encoding produces the RemotingCommand that the remoting client sends. Every request
        // method below uses this same build, encode and invoke sequence.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        log.info("client [{}] register connection to broker [{}] start", clientId, addr);
        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // The key is added only after a success status. A broker that rejects the registration
            // is therefore contacted again on the next call with the same address and client id.
            log.info("client [{}] register connection to broker [{}] success", clientId, addr);
            brokerRegisterSet.add(addr + clientId);
            // The reply body is cast to the register-connect ack type. A body of a different
            // message type ends in ClassCastException rather than a false return.
            ClientMessageData.CBRegisterConnectAck ack = (ClientMessageData.CBRegisterConnectAck) response.getMessage();
            // On success the result depends only on an ack being present. The key has already been
            // cached above even if this returns false.
            return ack != null ? true : false;
        } else {
            // A non-success status becomes an InterruptedException whose text is the status in
            // brackets followed by the remark; for example, status 7 with remark "denied" gives
            // "[7]denied". The key stays uncached. Callers that register a consumer, producer,
            // server or requestor see this exception before their own request is sent.
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 客户端取消连接到Broker(生产者和消费者)
     */
    public boolean unRegisterConnectionToBroker(String addr, String clientId, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException {
        // The key is dropped before the broker is contacted. Even if the request below throws or
        // reports failure, the next registerConnectionToBroker for this pair sends a fresh
        // registration.
        brokerRegisterSet.remove(addr + clientId);
        // Only the command type is set on this message. No client id, domain or client type is
        // filled in before encoding.
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(CB_REQUEST.CB_REQ_UNREGISTER_CONNECT);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // On success the method returns true only if the reply body, read as the
            // register-connect ack type, is present.
            log.info("client [{}] unRegister connection to broker [{}] success", clientId, addr);
            ClientMessageData.CBRegisterConnectAck ack = (ClientMessageData.CBRegisterConnectAck) response.getMessage();
            return ack != null ? true : false;
        } else {
            // Failure uses the same "[status]remark" InterruptedException as registration. The
            // cached key has already been removed whatever the outcome.
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 发送注册请求到Broker,也即注册订阅消息
     */
    public boolean registerConsumer(String addr, String clientId, String groupName, String topicOrQueue, String consumerId, String domain,
                                    long timeoutMillis, long identifier, ModeType type, SubscribeType subscribeType, ClientType connClientType, int ruleFlage)
            throws RemotingException, InterruptedException {
        //注册节点
        registerConnectionToBroker(addr, clientId, domain, connClientType, timeoutMillis);
        //注册消费者
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(
                clientId, groupName, topicOrQueue,
                consumerId, domain, type,
                subscribeType, CB_REQUEST.CB_REQ_REGISTER_CONSUMER, identifier, ruleFlage);
        //注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // Reached only after the connection step succeeded or was found cached. That step's
            // boolean is ignored, but a non-success status there throws, so the consumer request
            // is never sent in that case.
            log.info("consumer [{}] register to brokder [{}] success", consumerId, addr);
            // The identifier, mode, subscribe type and rule flag passed in were placed into the
            // request by MessageUtils. The reply is read as the consumer-register ack.
            ClientMessageData.CBRegisterConsumerAck ack = (ClientMessageData.CBRegisterConsumerAck) response.getMessage();
            // True requires both an ack and a client id inside it. A success status with an empty
            // ack yields false rather than an exception, while any other status throws below.
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            // Same "[status]remark" InterruptedException form as every other registration in this
            // class, so callers cannot tell a broker rejection from a real thread interrupt by
            // exception type alone.
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 注册回放端
     */
    public boolean registerReplayer(String addr, String clientId, String domain, ClientType connClientType, long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        //注册节点
        return registerConnectionToBroker(addr, clientId, domain, connClientType, timeoutMillis);
    }

    /**
     * 注册JMSServer(主要用于注册请求响应模式里面的服务端)
     */
    public boolean registerServer(String addr, String clientId, String consumerId, String svcname,
                                  long timeoutMillis, long identifier, ClientType connClientType, String domain)
            throws RemotingException, InterruptedException {
        //注册节点
        registerConnectionToBroker(addr, clientId, domain, connClientType, timeoutMillis);
        //注册Server
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(
                clientId, consumerId, svcname, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REGISTER_REPLIER),
                identifier);
        //注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // The command id here comes from RequestResponseModeReq.getCmd, the request/response
            // sub-command table. Consumer and producer registration instead pass CB_REQUEST
            // constants directly.
            log.info("JMSServer [{}] register to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBRegisterReplierAck ack = (ClientMessageData.CBRegisterReplierAck) response.getMessage();
            // The replier counts as registered only when the replier ack carries a client id.
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 取消注册到Broker,也即取消订阅消息
     */
    public boolean unRegisterConsumer(String addr, String clientId, String groupName, String topic, String consumerId, String domain,
                                      long timeoutMillis, long identifier, ModeType type, int ruleFlage)
            throws RemotingException, InterruptedException {
        //取消注册消费者
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(
                clientId, groupName, topic,
                consumerId, domain, type,
                null, CB_REQUEST.CB_REQ_UNREGISTER_CONSUMER, identifier, ruleFlage);
        //取消注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // Removing a consumer leaves the broker connection and its cached key untouched, so a
            // later registerConsumer skips the connection request. The subscribe type was passed
            // to the builder as null.
            log.info("consumer [{}] unregister to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBUnRegisterConsumerAck ack = (ClientMessageData.CBUnRegisterConsumerAck) response.getMessage();
            // As with registration, a success status without an ack or without a client id returns
            // false instead of throwing.
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * Removes a replier with the request/response unregister command. Like the other unregister
     * methods, it sends no connection request and does not clear the cached connection key.
     */
    public boolean unRegisterServer(String addr, String clientId,
                                    String consumerId, long timeoutMillis, long identifier)
            throws RemotingException, InterruptedException {
        // The service name slot is null here. Only client id, consumer id, the unregister command
        // and the identifier go to the builder.
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(
                clientId, consumerId, null, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_UNREGISTER_REPLIER),
                identifier);
        //取消注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // The ack is cast before the success line is logged, so a reply of another message
            // type throws before anything is logged.
            ClientMessageData.CBUnRegisterReplierAck ack = (ClientMessageData.CBUnRegisterReplierAck) response.getMessage();
            log.info("JMSServer [{}] unregister to brokder [{}] success", consumerId, addr);
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 发送生产者注册请求到Broker
     */
    public boolean registerProducer(String addr, String clientId, String domain, ModeType modeType,
                                    String topicOrQueue, String producerId, long identifier,
                                    long timeoutMillis, ClientType connClientType)
            throws RemotingException, InterruptedException {
        //推送注册连接到Broker
        registerConnectionToBroker(addr, clientId, domain, connClientType, timeoutMillis);
        //注册生产者
        CommonMessage commonMessage = MessageUtils.registerProducer(
                clientId, domain, modeType,
                topicOrQueue, producerId, CB_REQUEST.CB_REQ_REGISTER_PRODUCER, identifier);
        //注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // The connection step above used the producer's client type. As elsewhere, its boolean
            // is ignored and only its exception stops the flow.
            log.info("producer [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterProducerAck ack = (ClientMessageData.CBRegisterProducerAck) response.getMessage();
            // The producer counts as registered only when the producer ack carries a client id.
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 发送注册请求到Broker(请求响应模式)
     */
    public boolean registerClienter(String addr, String clientId, String domainName,
                                    String producerId, long identifier,
                                    long timeoutMillis, ClientType connClientType)
            throws RemotingException, InterruptedException {
        // A null domain becomes an empty string before the connection request is built. The other
        // registration methods pass the domain through unchanged.
        if(domainName == null){
            domainName = "";
        }

        //推送注册连接到Broker
        registerConnectionToBroker(addr, clientId, domainName, connClientType, timeoutMillis);
        //注册请求端
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(
                clientId, producerId, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REGISTER_REQUESTOR),
                identifier);
        //注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // The domain is used only for the connection step. The requestor request itself is
            // built from client id, producer id, the request/response register command and the
            // identifier.
            log.info("requester [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterRequestorAck ack = (ClientMessageData.CBRegisterRequestorAck) response.getMessage();
            // True only when the requestor ack names a client id.
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 取消注册生产者
     */
    public boolean unRegisterProducer(String addr, String clientId, String producerId,
                                      long identifier, long timeoutMillis)
            throws RemotingException, InterruptedException {
        //取消注册生产者
        CommonMessage commonMessage = MessageUtils.unRegisterProducer(
                clientId, producerId, CB_REQUEST.CB_REQ_UNREGISTER_PRODUCER, identifier);
        //取消注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // Producer removal sends a single unregister command and leaves the connection key set
            // as it is.
            log.info("producer [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterProducerAck ack = (ClientMessageData.CBUnRegisterProducerAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /**
     * 取消注册客户端(取消注册请求响应模式)
     */
    public boolean unRegisterClient(String addr, String clientId, String producerId,
                                    long identifier, long timeoutMillis)
            throws RemotingException, InterruptedException {
        //取消注册请求端
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(
                clientId, producerId, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_UNREGISTER_REQUESTOR),
                identifier);
        //取消注册到Broker的请求
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        //调用Socket
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        //验证返回
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            // Uses the same request/response helper as registerClienter, differing only in the
            // unregister command id. The id written to the log is the producer id passed in.
            log.info("JMSClient [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterRequestorAck ack = (ClientMessageData.CBUnRegisterRequestorAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        } else {
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }


    /**
     * 发送客户端心跳给工作节点
     */
    public boolean sendHearbeatForWorking(String addr, String clientId, long timeoutMillis)
            throws InterruptedException, RemotingException, JMSBrokerException {
        // The heartbeat carries only the command type and client id, wrapped by the generic
        // message builder.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CB_REQUEST.CB_REQ_HEARTBEAT);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // This assertion is checked only when the JVM runs with assertions enabled. Otherwise a
        // null reply reaches getStatusCode below and raises NullPointerException.
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.SLClientBrokerHeartbeatResponse brokerHeartbeatResponse =
                    (ClientMessageData.SLClientBrokerHeartbeatResponse) response.getMessage();
            // True only when the heartbeat reply echoes a client id. A success status with an
            // empty body returns false.
            return (brokerHeartbeatResponse != null) && brokerHeartbeatResponse.getClientId() != null;
        } else {
            // Other statuses raise the "[status]remark" InterruptedException, even though
            // JMSBrokerException is also declared.
            throw new InterruptedException("[" + response.getStatusCode() + "]" + response.getRemark());
        }
    }

    /*
     *提交某个消息队列与消费者的消费进度
     */
    public void submitConsumerAck(final String addr,
                                  final ConsumerAck consumerAck,
                                  final long timeoutMillis)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Both checks use code 100 and run before any message is built, so an empty address or a
        // null ack never reaches the network.
        if (Validators.isEmpty(addr)) {
            throw new JMSBrokerException(100, "工作节点地址不能为空!");
        }
        if (consumerAck == null) {
            throw new JMSBrokerException(100, "commit ack is null");
        }
        // The ack is packaged with the consumer-ack command and sent one-way. No reply is awaited,
        // so a broker-side rejection is not visible here; only transport errors propagate as
        // RemotingException.
        ConsumerAckRequest commonMessage = MessageUtils.buildConsumerMessageAck(consumerAck, CB_REQUEST.CB_REQ_CONSUMER_ACK);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
        // The check uses the value before the increment. Values 0, 100 and 200 pass, so the 1st,
        // 101st and 201st acks are logged and the others are not.
        if (consumerAckControlTimes++ % 100 == 0) {
            log.info("队列/主题/文件:{} addr:{} 拉取消息回复ack请求:{}", consumerAck.getTopicOrQueue(), addr, consumerAck);
        }
    }

    /**
     * Delegates with no callback, zero retries, no broker id and no publish info. Under ASYNC a
     * reply only updates fault statistics. On a failure the retry limit of 0 means no resend is
     * attempted.
     */
    public SendResult sendMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final Message msg,
            final long timeoutMillis,
            final JMSClientInstance instance,
            final CommunicationMode communicationMode,
            final JMSProducerInner producer)
            throws RemotingException, JMSBrokerException, InterruptedException {
        return this.sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance,
                0, null, null, producer);
    }

    /**
     * Request/response form with no callback and zero retries. Under ASYNC a received reply is not
     * even parsed, because sendRequestMessageAsync returns early when no callback is set.
     */
    public SendRequestResult sendRequestMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final RequestMessage msg,
            final long timeoutMillis,
            final JMSClientInstance instance,
            final CommunicationMode communicationMode,
            final RequestProducer producer)
            throws RemotingException, JMSBrokerException, InterruptedException {
        return this.sendRequestMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance,
                0, producer);
    }

    /**
     * 批量发送消息
     */
    public SendBatchResult sendBatchMessage(
            final String addr,
            final String brokerId,
            final TopicBrokerInfo brokerInfo,
            final BatchMessage message,
            final long timeoutMillis,
            CommunicationMode communicationMode,
            final SendBatchCallback sendCallback,
            final TopicPublishInfo topicPublishInfo,
            final JMSClientInstance instance,
            final int retryTimesWhenSendFailed,
            final JMSProducerInner producer)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // The start time lets the ASYNC and SYNC branches subtract the time spent building and
        // encoding from the caller's timeout.
        long beginStartTime = System.currentTimeMillis();
        String domian = producer.getDomain();
        // The producer's domain is written into the batch request together with the batch-push
        // command.
        BatchMessageRequest commonMessage = MessageUtils.buildBatchMessage(message, CB_REQUEST.CB_REQ_BATCH_PUSH_MSG, domian);
        // A separate local is needed because communicationMode may be reassigned for UDP below,
        // and a lambda may capture only effectively final variables.
        CommunicationMode originCommunicationMode = communicationMode;
        // Every message in the batch gets the caller's mode as its reply model before encoding, so
        // the encoded request already carries it.
        commonMessage.getBatchMessae().forEach(msg -> {
            msg.getMessageHeader().setReplyModel(originCommunicationMode);
        });
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // The reply model was already written into every batch header with the caller's mode
        // above. Over UDP only the transport switches to one-way, so the broker still sees the mode
        // the caller asked for, while this method returns null and never invokes the callback.
        if (producer.getProtocolType() == ProtocolType.UDP) {
            communicationMode = CommunicationMode.ONEWAY;
        }
        // The switch uses the possibly rewritten mode. A null mode throws NullPointerException at
        // the switch, as with any enum switch.
        switch (communicationMode) {
            case ONEWAY:
                // One-way batches return null, and no delivery outcome is reported back.
                this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
                return null;
            case ASYNC:
                // A fresh counter for this batch. sendBatchMessageAsync and every retry made by
                // onBatchExceptionImpl share it to enforce retryTimesWhenSendFailed.
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                // Example: a 3000 ms budget with 40 ms already spent leaves 2960 ms for the async
                // call. If preparation alone took longer than the whole budget, the send is
                // abandoned with RemotingTooMuchRequestException before anything goes out.
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                this.sendBatchMessageAsync(addr, brokerId, brokerInfo, message, timeoutMillis - costTimeAsync, request, sendCallback, topicPublishInfo, instance,
                        retryTimesWhenSendFailed, times, producer);
                // The batch outcome reaches the caller only through sendCallback; this method
                // returns null.
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                // Same budget check as ASYNC. The remaining time becomes the limit for the
                // blocking wait.
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                // A success status yields a SendBatchResult, which can still be SEND_FAILED when
                // the ack is absent or its batch id differs. Other statuses throw
                // JMSBrokerException.
                return this.sendBatchMessageSync(addr, message, timeoutMillis - costTimeSync, request);
            default:
                // Reached only for a mode outside ONEWAY, ASYNC and SYNC. With assertions disabled
                // it breaks out and null is returned.
                assert false;
                break;
        }

        return null;
    }

    /**
     * Sends one file piece synchronously with a caller-supplied command type and returns the raw
     * response without checking its status. Interpreting the reply is left to the caller, and no
     * connection registration, UDP handling or timeout budgeting happens here.
     */
    public RemotingCommand sendFileMessage(
            final String addr,
            final SplitFileMessage msg,
            final long timeoutMillis,
            final JMSClientInstance instance,
            final int commandType)
            throws RemotingException, InterruptedException {
        // Only the command type and this instance's client id are set on the builder;
        // buildFileMessage adds the piece itself.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.buildFileMessage(msg, buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);

        return this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
    }

    /**
     * Full send path for one message. It builds the request once, then chooses the transport by
     * the producer's protocol and the caller's mode. Only the non-UDP ASYNC branch retries,
     * through sendMessageAsync and onExceptionImpl.
     */
    public SendResult sendMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final Message msg,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final SendCallback sendCallback,
            final JMSClientInstance instance,
            final int retryTimesWhenSendFailed,
            final String brokerId,
            final TopicPublishInfo topicPublishInfo,
            final JMSProducerInner producer)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Taken before building, so build and encode time counts against timeoutMillis in the
        // non-UDP ASYNC and SYNC branches.
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        String domain = producer.getDomain();
        // Command, client id, producer id and domain go into the builder, and buildSendMessage
        // combines them with the message.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CB_REQUEST.CB_REQ_SEND_MESSAGE);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setDomain(domain);
        SendMessageRequest commonMessage = MessageUtils.buildSendMessage(msg, buildMessage);
        // The caller's mode is recorded as the reply model before encoding. It is recorded even
        // when UDP later sends every mode one-way.
        commonMessage.getMessageHeader().setReplyModel(communicationMode);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // Over UDP every mode goes out one-way, and no timeout budget check is made.
        if (producer.getProtocolType() == ProtocolType.UDP) {
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    // ONEWAY and SYNC both return SEND_OK with the message id as soon as the
                    // datagram is handed to the client. There is no broker id and no broker
                    // confirmation.
                    this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
                    SendResult sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                    return sendResult;
                case ASYNC:
                    // UDP ASYNC reports SEND_OK, with the broker id, to the callback right after
                    // the hand-off, or reports the send-time exception instead. There is no retry
                    // and no fault-item update, and after the break the method returns null.
                    try {
                        this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
                        if (sendCallback != null) {
                            sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK, msg.getMsgId(), brokerId));
                        }
                    } catch (Exception e) {
                        if (sendCallback != null) {
                            sendCallback.onException(e);
                        }
                    }
                    break;
                // Any other mode falls through, and null is returned without sending.
                default:
            }
        } else {
            // Non-UDP protocols use the usual three-way choice with timeout budgeting.
            switch (communicationMode) {
                case ONEWAY:
                    this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
                    // The one-way result is SEND_OK with the message id but no broker id; delivery
                    // is not confirmed.
                    SendResult sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                    return sendResult;
                case ASYNC:
                    // A new counter for each send. sendMessageAsync and onExceptionImpl share it
                    // across all retries of this message.
                    final AtomicInteger times = new AtomicInteger();
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    // Example: a 1000 ms budget with 1200 ms spent building throws here before
                    // sending. With 100 ms spent, the async call gets 900 ms.
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    this.sendMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback,
                            retryTimesWhenSendFailed, times, brokerId, topicPublishInfo, instance, producer);
                    // The outcome arrives through sendCallback; the caller gets null.
                    return null;
                case SYNC:
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    // The remaining budget bounds the blocking wait. processSendResponse returns
                    // SEND_FAILED when the ack is absent or its message id differs, and throws
                    // JMSBrokerException for other statuses.
                    return this.sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    // Unknown modes trip the assertion only when assertions are enabled; then null
                    // is returned.
                    assert false;
                    break;
            }
        }


        return null;
    }

    /**
     * Answers a request on the replier side. The response object becomes a request/response
     * response command and is sent one-way, so no confirmation comes back and nothing is returned.
     */
    public void sendRequestRespnse(final String addr, final RequestorResp resp, final long timeoutMillis)
            throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException {
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);

        // The command id comes from the response-side sub-command table, not the request table
        // used by sendRequestMessage.
        commonMessage.setCommandType(CB_RESPONSE.RequestResponseModeRes.getCmd(CB_RESPONSE.CB_RSP_REQUESTOR_REQ));
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
    }

    /**
     * Request/response send. Unlike sendMessage it has no UDP branch, and its ASYNC retries go
     * through onRequestExceptionImpl instead of onExceptionImpl.
     */
    public SendRequestResult sendRequestMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final RequestMessage msg,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final RequestCallback sendCallback,
            final JMSClientInstance instance,
            final int retryTimesWhenSendFailed,
            final RequestProducer producer)
            throws RemotingException, JMSBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        // The request carries the message, this instance's client id and the producer id. The
        // command id is set afterwards from the request/response request table.
        Request commonMessage = MessageUtils.getRequestMessage(msg, instance.getClientId(), producerId);
        commonMessage.setCommandType(CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REQUESTOR_REQ));
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                this.jmsClientBaseApi.getRemotingClient().invokeOneway(addr, request, timeoutMillis);
                // No reply is read on ONEWAY, so the result echoes the outgoing body with SEND_OK
                // and the producer id.
                SendRequestResult sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
                return sendResult;
            case ASYNC:
                // A counter shared by this request and all of its retries.
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                // Same budget check as the other send paths. The remaining time becomes the async
                // timeout.
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                this.sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback,
                        retryTimesWhenSendFailed, times, instance, producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                // Waits within the remaining budget and turns the reply into a SendRequestResult
                // through processSendRequestResponse.
                return this.sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }

        return null;
    }

    /**
     * 同步发送请求消息
     */
    private SendRequestResult sendRequestMessageSync(final String addr, final RequestMessage requestMessage,
                                                     final long timeoutMillis, final RemotingCommand request)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Blocking round trip. The reply data becomes the result body, or JMSBrokerException is
        // raised on a non-success status.
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        // Checked only with assertions on. Otherwise a null reply fails inside
        // processSendRequestResponse with NullPointerException at the status read.
        assert response != null;
        return this.processSendRequestResponse(requestMessage, response);
    }

    /**
     * 同步发送
     */
    private SendResult sendMessageSync(final String addr, final Message msg, final long timeoutMillis,
                                       final RemotingCommand request)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Blocking send whose reply is compared with the message's own id by processSendResponse.
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return this.processSendResponse(msg, response);
    }

    private SendBatchResult sendBatchMessageSync(final String addr, final BatchMessage msg, final long timeoutMillis,
                                                 final RemotingCommand request)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Blocking batch send. processSendBatchResponse compares the reply's batch id with the
        // batch's id.
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return this.processSendBatchResponse(msg, response);
    }

    /**
     * 异步批量发送
     */
    private void sendBatchMessageAsync(final String addr,
                                       final String brokerId,
                                       final TopicBrokerInfo brokerInfo,
                                       final BatchMessage message,
                                       final long timeoutMillis,
                                       final RemotingCommand request,
                                       final SendBatchCallback sendCallback,
                                       final TopicPublishInfo topicPublishInfo,
                                       final JMSClientInstance instance,
                                       final int retryTimesWhenSendFailed,
                                       final AtomicInteger times,
                                       final JMSProducerInner producer)
            throws InterruptedException, RemotingException {
        // The callback runs when the reply arrives, the wait times out or the send fails. Each
        // retry re-enters this method with the same request object and shared counter, so every
        // attempt registers its own callback.
        this.jmsClientBaseApi.getRemotingClient().invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                // The clock starts on callback entry, so cost covers only the few steps before it
                // is read, usually 0 or a few ms. A retry therefore gets nearly the same timeout
                // as this attempt, for example 2960 ms again.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback, any reply is recorded as a success for fault tracking, even
                // one with an error status. When no reply came, the code below still runs and may
                // retry.
                if (null == sendCallback && response != null) {
                    //无回调时只更新容错信息
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        // A non-success status throws JMSBrokerException into the catch below. A
                        // success status with a mismatched batch id is not an exception and
                        // reaches onSuccess as SEND_FAILED.
                        SendBatchResult sendResult = JMSClientBrokerApi.this.processSendBatchResponse(message, response);
                        assert sendResult != null;
                        // The broker id used for this attempt is attached to the result, including
                        // on retries that picked a different broker.
                        sendResult.setBrokerId(brokerId);
                        try {
                            // Exceptions from the callback are swallowed. Without this they would
                            // fall into the outer catch and be treated as a send failure, leading
                            // to a resend.
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }

                        // Latency is measured from the request's begin timestamp, not from
                        // callback entry. Success passes false as the third argument, while every
                        // failure path here passes true.
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        // Broker-reported errors are final by default; only the
                        // producer-not-registered code turns retrying on.
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            // The broker's numeric code is compared with an enum ordinal, so
                            // status codes must match positions in ResponseCode.
                            if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                //未注册, 则移除该Broker，然后重新选择一个Broker发送
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                // The broker was removed and unregistered for this producer just
                                // above, so the retry goes through broker re-selection and
                                // re-registration.
                                needRetry = true;
                            }
                        }
                        //更新容错实例
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // A null reply is recorded as a failure for fault tracking first. Each of the
                    // three causes below passes needRetry true.
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    // The request never left; the future's cause is wrapped in JMSClientException.
                    if (!responseFuture.isSendRequestOK()) {
                        JMSClientException ex = new JMSClientException("sendBatchMessageAsync request failed", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        // The wait expired. The message includes the future's own timeout in
                        // milliseconds.
                        JMSClientException ex = new JMSClientException("sendBatchMessageAsync wait response timeout " +
                                responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        // Neither a send failure nor a timeout was flagged, yet there is no reply;
                        // this case is still retried.
                        JMSClientException ex = new JMSClientException("sendBatchMessageAsync unknow reseaon", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    /**
     * 异步发送
     */
    private void sendMessageAsync(final String addr, final TopicBrokerInfo brokerInfo, final Message msg,
                                  final long timeoutMillis, final RemotingCommand request,
                                  final SendCallback sendCallback, final int retryTimesWhenSendFailed,
                                  final AtomicInteger times, final String brokerId,
                                  final TopicPublishInfo topicPublishInfo, final JMSClientInstance instance,
                                  final JMSProducerInner producer)
            throws InterruptedException, RemotingException {
        // Single-message version of sendBatchMessageAsync with the same callback structure.
        // Failures go to onExceptionImpl, which, unlike the batch handler, stops retrying when
        // re-registration fails.
        this.jmsClientBaseApi.getRemotingClient().invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                // As in the batch path, cost spans only the start of this callback, so retries get
                // nearly the full timeout again.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Without a callback a reply only updates fault statistics, whatever its status. A
                // null reply still goes through retry handling below.
                if (null == sendCallback && response != null) {
                    //无回调时只更新容错信息
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        // A message-id mismatch comes back as a SEND_FAILED result delivered to
                        // onSuccess. A non-success status throws into the catch below.
                        SendResult sendResult = JMSClientBrokerApi.this.processSendResponse(msg, response);
                        assert sendResult != null;
                        sendResult.setBrokerId(brokerId);
                        try {
                            // Callback failures are ignored so they do not trigger a resend of a
                            // message the broker accepted.
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }

                        // Success latency is taken from the request's begin timestamp, under the
                        // broker id of this attempt.
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        // Broker errors are final unless the broker reports the producer as not
                        // registered.
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                //未注册, 则移除该Broker，然后重新选择一个Broker发送
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                // The retry proceeds against a newly selected broker after this
                                // one was removed for the producer.
                                needRetry = true;
                            }
                        }
                        //更新容错实例
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // A null reply is recorded as a failure before the error message is chosen.
                    // All three causes below retry while the count allows.
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        // The request could not be sent; the cause reported by the future is
                        // wrapped.
                        JMSClientException ex = new JMSClientException("sendMessageAsync request failed", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        // Timeout message carries the future's timeout value in milliseconds.
                        JMSClientException ex = new JMSClientException("sendMessageAsync wait response timeout " +
                                responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        JMSClientException ex = new JMSClientException("sendMessageAsync unknow reseaon", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    /**
     * Async request/response send. It does no fault-item bookkeeping and sets no broker id on the
     * result; failures route to onRequestExceptionImpl.
     */
    private void sendRequestMessageAsync(final String addr,
                                         final TopicBrokerInfo brokerInfo,
                                         final RequestMessage msg,
                                         final long timeoutMillis,
                                         final RemotingCommand request,
                                         final RequestCallback sendCallback,
                                         final int retryTimesWhenSendFailed,
                                         final AtomicInteger times,
                                         final JMSClientInstance instance,
                                         final RequestProducer producer)
            throws InterruptedException, RemotingException {
        this.jmsClientBaseApi.getRemotingClient().invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                // Cost covers only the start of this callback, so retries reuse nearly the whole
                // remaining timeout.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Without a callback, a reply is dropped without being parsed. A null reply still
                // falls into the error handling below.
                if (null == sendCallback && response != null) {
                    //无回调
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        // A success status yields a result, marked SEND_FAILED when the reply
                        // lacks a requestor id or data. Other statuses throw JMSBrokerException.
                        SendRequestResult sendResult = JMSClientBrokerApi.this.processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        try {
                            // Callback exceptions are swallowed so they stay out of the retry
                            // path.
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                    } catch (Exception e) {
                        // Only the requestor-not-registered code makes a broker error retryable
                        // here.
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                //未注册, 则移除该Broker，然后重新选择一个Broker发送
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(), brokerInfo);
                                // This broker was removed from the client's register table just
                                // above, so the retry re-selects a broker and re-registers.
                                needRetry = true;
                            }
                        }
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // No reply: each cause below is wrapped in JMSClientException and retried
                    // while the count allows.
                    if (!responseFuture.isSendRequestOK()) {
                        JMSClientException ex = new JMSClientException("sendRequestMessageAsync request failed", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        JMSClientException ex = new JMSClientException("sendRequestMessageAsync wait response timeout " +
                                responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        JMSClientException ex = new JMSClientException("sendRequestMessageAsync unknow reseaon", responseFuture.getCause());
                        //统一发送消息异常的处理
                        JMSClientBrokerApi.this.onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    /**
     * 批量发送异常处理
     */
    private void onBatchExceptionImpl(final String brokerId,
                                      final BatchMessage msg,
                                      final long timeoutMillis,
                                      final RemotingCommand request,
                                      final SendBatchCallback sendCallback,
                                      final TopicPublishInfo topicPublishInfo,
                                      final JMSClientInstance instance,
                                      final int timesTotal,
                                      final AtomicInteger curTimes,
                                      final Exception e,
                                      final boolean needRetry,
                                      final JMSProducerInner producer) {
        // curTimes is shared by every retry of one send and is incremented before the check. With
        // retryTimesWhenSendFailed = 2, the first and second failures retry (resendCount 1 and 2) and the
        // third (resendCount 3) goes to the callback. With 0, no retry is made.
        int resendCount = curTimes.incrementAndGet();
        // A retry needs both a retryable error and a count still within the limit. Otherwise the
        // exception goes to the callback.
        if (needRetry && resendCount <= timesTotal) {
            String retryBrokerName = brokerId;  //by default, it will send to the same broker
            TopicBrokerInfo messageQueue = null;
            // Without publish info, the queue stays null and retryBrokerName keeps the failed
            // broker id. The null queue is still used for the address lookup and the
            // re-registration below.
            if (topicPublishInfo != null) {
                // The producer chooses a queue from the publish info, given the failed broker id
                // and the client's user-proxy setting. The chosen queue's broker id becomes the
                // retry target.
                TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, instance.getClientConfig().getUserProxy(),
                        brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            // The address is resolved from the chosen queue, not carried over from the failed
            // attempt.
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", resendCount, addr, retryBrokerName);
            try {
                //重新注册
                if (!producer.producerRegisterToBroker(messageQueue, producer)) {
                    // A false re-registration is turned into RemotingTooMuchRequestException so it
                    // lands in the matching catch below, which for batches keeps retrying.
                    throw new RemotingTooMuchRequestException("producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
                }
                // The reused request gets a new opaque id, so the resend does not carry the failed
                // attempt's request id.
                request.setOpaque(RemotingCommand.createNewRequestId());
                // Recursion through sendBatchMessageAsync passes the same counter and total, so
                // the next failure continues the same count.
                this.sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, producer);
            } catch (InterruptedException e1) {
                // An interrupt ends retrying. The recursive call passes needRetry false,
                // increments the count once more and hands e1 to the callback.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                // A connect failure records a fixed 3000 ms against the broker that failed
                // originally, not the one just chosen, and then retries.
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                // For batches a failed re-registration or a too-many-requests error keeps retrying
                // until the count runs out. The single-message path stops instead.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, true, producer);
            } catch (RemotingException e1) {
                // Any other remoting error is charged the same fixed 3000 ms to the original
                // broker and retried.
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, true, producer);
            }
        } else {
            // Final failure: the exception passed in, which is the last one seen, goes to the
            // callback. Anything the callback throws is dropped.
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Retry handler for request/response sends. It follows the same counter rule as the other
     * handlers: increment first, then retry while the count is within timesTotal.
     */
    private void onRequestExceptionImpl(final RequestMessage msg,
                                        final long timeoutMillis,
                                        final RemotingCommand request,
                                        final RequestCallback sendCallback,
                                        final JMSClientInstance instance,
                                        final int timesTotal,
                                        final AtomicInteger curTimes,
                                        final Exception e,
                                        final boolean needRetry,
                                        final RequestProducer producer) {
        int resendCount = curTimes.incrementAndGet();
        if (needRetry && resendCount <= timesTotal) {
            // Selection takes no arguments here, unlike the producer path, and no broker id is
            // tracked for the retry.
            TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo();
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}", resendCount, addr);
            try {
                //重新注册
                if (!producer.clientRegisterToBroker(messageQueue, producer)) {
                    // A failed re-registration is both logged and thrown, so it reaches the
                    // matching catch below, which retries.
                    log.error("JMSClient [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
                    throw new RemotingTooMuchRequestException("JMSClient [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
                }
                // Resends the same request with the shared counter. This handler updates no fault
                // item.
                this.sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback,
                        timesTotal, curTimes, instance, producer);
            } catch (InterruptedException e1) {
                // Interrupts stop retrying. Every remoting failure type below retries while the
                // count allows.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            }
        } else {
            // After the last attempt the exception is passed to the callback, and a failure inside
            // the callback is ignored.
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 异常处理
     */
    private void onExceptionImpl(final String brokerId,
                                 final Message msg,
                                 final long timeoutMillis,
                                 final RemotingCommand request,
                                 final SendCallback sendCallback,
                                 final TopicPublishInfo topicPublishInfo,
                                 final JMSClientInstance instance,
                                 final int timesTotal,
                                 final AtomicInteger curTimes,
                                 final Exception e,
                                 final boolean needRetry,
                                 final JMSProducerInner producer) {
        // Example of the shared count with timesTotal 1: the first failure increments to 1 and
        // retries, and the second increments to 2 and goes to the callback.
        int resendCount = curTimes.incrementAndGet();
        if (needRetry && resendCount <= timesTotal) {
            String retryBrokerName = brokerId;  //by default, it will send to the same broker
            TopicBrokerInfo messageQueue = null;

            // Broker choice matches the batch handler. Without publish info the original broker id
            // is kept and the queue is null.
            if (topicPublishInfo != null) {
                TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, instance.getClientConfig().getUserProxy(),
                        brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}", resendCount, msg.getTopicOrQueue(), addr, retryBrokerName);

            try {
                //重新注册
                if (!producer.producerRegisterToBroker(messageQueue, producer)) {
                    throw new RemotingTooMuchRequestException("producer [" + producer.getProducerId() + "] register broker [" + addr + "] fail !");
                }
                // The reused request gets a new opaque id for the resend.
                request.setOpaque(RemotingCommand.createNewRequestId());
                // Resends through sendMessageAsync with the retry broker id, so fault statistics
                // for the next attempt are recorded under that id.
                this.sendMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes, retryBrokerName, topicPublishInfo, instance, producer);
            } catch (InterruptedException e1) {
                // Interrupts end the retry chain with needRetry false.
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                // A connect failure charges the original broker a fixed 3000 ms and retries.
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                // For single messages a failed re-registration or a too-many-requests error ends
                // retrying. The batch path keeps retrying in the same case.
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingException e1) {
                // Other remoting errors are handled like connect failures: the same fixed charge,
                // then a retry.
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true, producer);
            }
        } else {
            // Delivers the final exception; errors thrown by the callback are dropped.
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 处理Batch消息
     */
    private SendBatchResult processSendBatchResponse(BatchMessage msg, RemotingCommand response)
            throws JMSBrokerException {
        // Starts as SEND_OK and is downgraded only on a success status, when the ack is absent or
        // its batch id does not match.
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBClientBatchPushMsgAck messageAck = (ClientMessageData.CBClientBatchPushMsgAck) response.getMessage();
            if (messageAck == null) {
                // A success status without an ack body is reported as SEND_FAILED rather than
                // thrown.
                sendStatus = SendStatus.SEND_FAILED;
            } else if (!(msg.getBatchId() == messageAck.getBatchID())) {
                //批次Id不一致
                sendStatus = SendStatus.SEND_FAILED;
            }
            // The result id is the caller's batch id as text. For example, batch 42 acked as 41
            // gives SEND_FAILED with id "42".
            SendBatchResult sendResult = new SendBatchResult(sendStatus, String.valueOf(msg.getBatchId()));
            return sendResult;
        } else {
            // Any other status becomes JMSBrokerException carrying the broker's code and remark.
            // The async path reads that code to detect an unregistered producer.
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 处理请求响应消息
     */
    private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response)
            throws JMSBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBRequestorResp messageAck = (ClientMessageData.CBRequestorResp) response.getMessage();
            // Defaults used when the reply is incomplete: an empty producer id and a null body,
            // with SEND_FAILED.
            String producerId = "";
            byte[] body = null;
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else if (messageAck.getRequestorID() == null || messageAck.getData() == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else {
                // When both requestor id and data are present, the result carries the
                // broker-supplied requestor id and the reply data as bytes.
                producerId = messageAck.getRequestorID();
                body = messageAck.getData().toByteArray();
            }
            SendRequestResult sendResult = new SendRequestResult(sendStatus, producerId, body);
            return sendResult;
        } else {
            // A non-success status throws, so the async path can check for the
            // requestor-not-registered code.
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 处理请求单条消息
     */
    private SendResult processSendResponse(Message msg, RemotingCommand response)
            throws JMSBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.MessageAck messageAck = (ClientMessageData.MessageAck) response.getMessage();
            if (messageAck == null) {
                // A success status with no ack yields SEND_FAILED instead of an exception.
                sendStatus = SendStatus.SEND_FAILED;
            } else if (!(msg.getMsgId().equals(messageAck.getMsgID()))) {
                //消息Id不一致
                sendStatus = SendStatus.SEND_FAILED;
            }
            // The result carries the sent message's id on every success-status path. For example,
            // "a1" acked as "a2" gives SEND_FAILED with id "a1".
            SendResult sendResult = new SendResult(sendStatus, msg.getMsgId());
            return sendResult;
        } else {
            // A non-success status throws; sendMessageAsync reads its code to detect an
            // unregistered producer.
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 拉取最小Offset偏移
     */
    public PullResult getMinOffset(String addr, PullMessageRequest pullMessageRequest, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSBrokerException {
        // Uses the get-offset-by-time command built from the pull request. The reply is parsed as
        // an offset lookup, not as messages.
        RollbackByTimeRequest commonMessage = MessageUtils.buildGetMinOffset(pullMessageRequest, CB_REQUEST.CB_REQ_GET_OFFSET_BY_TIME);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            // A null reply gets code 0 here. The processor's own null check uses code 2.
            throw new JMSBrokerException(0, "拉取消息响应为空");
        }
        return this.processGetOffsetResponse(response);
    }

    /**
     * 拉取Buff消息
     */
    public PullResult pullMessage(
            final String addr,
            final PullMessageRequest pullMessageRequest,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // This pull command is the same one pullFileMessage sends. The reply's command type is
        // what separates buffer data from file data.
        PullMessageReq commonMessage = MessageUtils.buildMessage(pullMessageRequest, CB_REQUEST.CB_REQ_PULL_MESSAGE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                // One-way pulls are not supported. With assertions off, the request is built but
                // never sent and null is returned.
                assert false;
                return null;
            case ASYNC:
                // The outcome goes to pullCallback, and this method returns null.
                this.pullMessageAsync(addr, request, timeoutMillis, pullCallback);
                return null;
            case SYNC:
                // Blocking pull within the given timeout. A null reply throws JMSBrokerException
                // with code 0.
                return this.pullMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;
        }

        return null;
    }

    public QueryOffsetsResult queryOffsets(
            final String addr,
            final QueryOffsetsRequest queryOffsetsRequest,
            final long timeoutMillis)
            throws RemotingException, InterruptedException, JMSBrokerException {
        // Builds a priority-offset query and sends it synchronously; this method offers no async
        // or one-way form.
        QueryOffsetsReq commonMessage = MessageUtils.buildMessage(queryOffsetsRequest, CB_REQUEST.CB_REQ_QUERY_PRIOR_OFFSETS);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        return this.queryOffsetsSync(addr, request, timeoutMillis);
    }

    /**
     * 查询优先级同步方法
     */
    private QueryOffsetsResult queryOffsetsSync(final String addr, final RemotingCommand request, final long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, JMSBrokerException {
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new JMSBrokerException(0, "查询消息所有权响应为空");
        }
        return this.processQueryOffsetsResponse(response);
    }

    /**
     * 处理查询优先级的响应
     */
    private QueryOffsetsResult processQueryOffsetsResponse(RemotingCommand response) throws JMSBrokerException {
        if (response == null) {
            throw new JMSBrokerException(0, "查询消息所有权响应为空");
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBTopicQueryPriorityResponse queryPriorityResponse =
                    (ClientMessageData.CBTopicQueryPriorityResponse) response.getMessage();
            // A success status with no body is an error here, unlike the send paths, which return
            // SEND_FAILED.
            if (queryPriorityResponse == null) {
                throw new JMSBrokerException(0, "查询消息所有权响应消息体为空");
            }
            QueryOffsetsResult queryOffsetsResult = new QueryOffsetsResult();
            // Only the message type and the max-priority offset list are copied into the result.
            queryOffsetsResult.setMessageType(queryPriorityResponse.getMessageType());
            queryOffsetsResult.setMaxPriorityOffsets(queryPriorityResponse.getMaxPriorityOffsetList());
            return queryOffsetsResult;
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 拉取File消息
     */
    public PullFileResult pullFileMessage(
            final String addr,
            final PullMessageRequest pullMessageRequest,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullFileCallback pullFileCallback)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // Same pull command as pullMessage; only the processing of the reply differs.
        PullMessageReq commonMessage = MessageUtils.buildMessage(pullMessageRequest, CB_REQUEST.CB_REQ_PULL_MESSAGE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                // One-way is not supported. With assertions off, null is returned without sending.
                assert false;
                return null;
            case ASYNC:
                this.pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
                return null;
            case SYNC:
                // Blocking file pull; a null reply throws code 0 before processing.
                return this.pullFileMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;
        }

        return null;
    }

    /**
     * 下载文件消息
     */
    public DownloadResponse downloadFileMessage(
            final String addr,
            final DownloadRequest downloadRequest,
            final long timeoutMillis)
            throws RemotingException, JMSBrokerException, InterruptedException {
        // The request carries the download-file command. The blocking reply, null or not, is
        // handed straight to the processor, which rejects null with code 0.
        DownloadFileRequest commonMessage = MessageUtils.buildDownloadMessage(downloadRequest, CB_REQUEST.CB_REQ_DOWNLOAD_FILE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        return this.processDownloadFileResponse(response);
    }

    /**
     * 拉取消息异步处理的方法
     */
    private void pullMessageAsync(
            final String addr,
            final RemotingCommand request,
            final long timeoutMillis,
            final PullCallback pullCallback
    )
            throws RemotingException, InterruptedException {
        // Delivers the pull outcome to pullCallback. Unlike the send paths there is no retry and
        // no fault tracking.
        this.jmsClientBaseApi.getRemotingClient().invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    try {
                        // If processing throws, or onSuccess itself throws, the exception is
                        // passed to onException. A callback can therefore receive both calls for
                        // one reply.
                        PullResult pullResult = JMSClientBrokerApi.this.processPullResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    // No reply: each message names the address and the request and wraps the
                    // future's cause.
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new JMSClientException("send request failed to " + addr + ". Request: " + request,
                                responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new JMSClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" +
                                ". Request: " + request,
                                responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new JMSClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
                                responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * File version of pullMessageAsync, with the same three failure messages and no retry.
     */
    private void pullFileMessageAsync(
            final String addr,
            final RemotingCommand request,
            final long timeoutMillis,
            final PullFileCallback pullCallback
    )
            throws RemotingException, InterruptedException {
        this.jmsClientBaseApi.getRemotingClient().invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    try {
                        // Exceptions from processing or from onSuccess are both passed to
                        // onException.
                        PullFileResult pullResult = JMSClientBrokerApi.this.processPullFileResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new JMSClientException("send request failed to " + addr + ". Request: " + request,
                                responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new JMSClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" +
                                ". Request: " + request,
                                responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new JMSClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
                                responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * 处理获取Offset的响应
     */
    private PullResult processGetOffsetResponse(RemotingCommand response)
            throws JMSBrokerException {
        // Code 2 marks a null reply, where the other processors use 0.
        if (response == null) {
            throw new JMSBrokerException(2, "获取Offset响应为空");
        }
        // A pull or file-consume reply is answered with NO_NEW_MSG whatever its status, so such a
        // reply is never read as an offset.
        if (response.getCommandType() == CB_RESPONSE.CB_RSP_CONSUME_FILE
                || response.getCommandType() == CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            ClientMessageData.CBGetOffsetByTimeResponse cbGetOffsetByTimeResponse = (ClientMessageData.CBGetOffsetByTimeResponse) response.getMessage();
            if (cbGetOffsetByTimeResponse == null) {
                // A success status with no body throws with code 2.
                throw new JMSBrokerException(2, "获取Offset响应为空");
            }
            // Only a non-negative offset counts. Offset 0 yields FOUND with offset 0 and the
            // timestamp, while offset -1 on a success status falls through to the exception below
            // with the success code.
            if (cbGetOffsetByTimeResponse.getOffset() >= 0) {
                pullStatus = PullStatus.FOUND;
                return new PullResult(pullStatus, cbGetOffsetByTimeResponse.getOffset(), cbGetOffsetByTimeResponse.getTimeStamp());
            }
        }
        // Reached for non-success statuses and for negative offsets on success.
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
    }

    /**
     * 拉取消息
     */
    private PullResult processPullResponse(RemotingCommand response)
            throws JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "拉取Buff消息响应为空");
        }
        // A file-consume reply on a buffer pull is treated as nothing to read.
        if (response.getCommandType() == CB_RESPONSE.CB_RSP_CONSUME_FILE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        } else if (response.getCommandType() != CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            // Any command type other than pull-message is an error with code -1, checked before
            // the status is looked at.
            throw new JMSBrokerException(-1, "没有buff消息！commandType 【" + response.getCommandType() + "】");
        } else if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            // 返回数据，解析之
            ClientMessageData.CBBrokerPushMsg pushMsg = (ClientMessageData.CBBrokerPushMsg) response.getMessage();
            // A success status with no body is an error with code 0.
            if (pushMsg == null) {
                throw new JMSBrokerException(0, "拉取Buff消息响应消息体为空");
            }

            List<MessageExt> messageExtList = new ArrayList<MessageExt>();
            // An empty message list keeps NO_NEW_MSG but still returns the ids and offsets below.
            if (pushMsg.getMessagesList().size() > 0) {
                //有消息体
                pullStatus = PullStatus.FOUND;
                List<ClientMessageData.MessageBuffer> bufferList = pushMsg.getMessagesList();
                for (ClientMessageData.MessageBuffer messageBuffer : bufferList) {
                    MessageExt messageExt = new MessageExt();

                    // Encrypted bodies go through the two-argument setBody with true; all others
                    // go through the plain setter.
                    if (messageBuffer.getMsgHeader().getEncryptType() == MessageEncryptType.Encrypted.getValue()) {
                        messageExt.setBody(messageBuffer.getData().toByteArray(), true);
                    } else {
                        messageExt.setBody(messageBuffer.getData().toByteArray());
                    }
                    messageExt.setMsgId(messageBuffer.getMsgHeader().getMsgID());

                    //属性
                    if (messageBuffer.getMsgAttr() != null &&
                            !messageBuffer.getMsgAttr().getAttrData().isEmpty()) {
                        // Attribute bytes are parsed only when present and non-empty. A parse
                        // failure is logged and fails the whole pull, discarding messages already
                        // converted from this reply.
                        try {
                            Map<String, Object> properties =
                                    MessagePropertiesUtil.getProperties(messageBuffer.getMsgAttr().getAttrData().toByteArray());
                            messageExt.setAttr(properties);
                        } catch (Exception e) {
                            log.error("parse message id {} properties error,cause:{}", messageExt.getMsgId(), e.getMessage());
                            throw new JMSBrokerException(0, "拉取Buff消息自定义属性不合法");
                        }
                    }

                    // Expiry, persistence and priority are stored as decimal strings under fixed
                    // keys; for example, priority 4 becomes "4".
                    messageExt.getProperties().put("EXPIRY", String.valueOf(messageBuffer.getMsgHeader().getExpiry()));
                    messageExt.getProperties().put("PERSISTENCE", String.valueOf(messageBuffer.getMsgHeader().getPersistence()));
                    messageExt.getProperties().put("PRIORITY", String.valueOf(messageBuffer.getMsgHeader().getPriority()));
                    messageExt.setTopicOrQueue(messageBuffer.getMsgHeader().getTopicName());
                    //消息时间
                    messageExt.setTime(messageBuffer.getMsgHeader().getTime());
                    //消息生产源
                    messageExt.setSrcNode(messageBuffer.getMsgHeader().getSrcNode());
                    //代理索引号
                    messageExt.setProofIndex(messageBuffer.getMsgHeader().getProofIndex());
                    //消息所在队列偏移位置
                    messageExt.setConsumeQueueOffset(messageBuffer.getMsgHeader().getConsumeQueueOffset());
                    //消息队列ID
                    messageExt.setQueueID(messageBuffer.getMsgHeader().getQueueID());
                    //所在集群
                    messageExt.setCluster(messageBuffer.getMsgHeader().getCluster());
                    //所在Domain名称
                    messageExt.setDomain(messageBuffer.getMsgHeader().getDomain());
                    //Broker ID
                    messageExt.setBrokerId(messageBuffer.getMsgHeader().getBrokerId());
                    //消息在CommitLog中的偏移地址
                    messageExt.setCommitLogOffset(messageBuffer.getMsgHeader().getCommitLogOffset());
                    messageExtList.add(messageExt);
                }
            }
            // The result carries the broker's consume-queue min, max and history offsets and its
            // status code along with the converted messages.
            return new PullResult(pullStatus,
                    pushMsg.getClientID(),
                    pushMsg.getConsumerID(),
                    pushMsg.getGroupName(),
                    pushMsg.getTopic(),
                    pushMsg.getQueueID(),
                    pushMsg.getMinConsumeQueueOffset(),
                    pushMsg.getMaxConsumeQueueOffset(),
                    pushMsg.getConsumeHistoryOffset(),
                    pushMsg.getDomain(),
                    pushMsg.getStatusCode(),
                    messageExtList
            );

        } else if (ResponseCode.BN_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
            // An invalid-argument status is reported as NO_NEW_MSG rather than as an error.
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        } else if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            // A not-found status likewise means there are no new messages.
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        } else {
            // Every other status is raised with the broker's code and remark.
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 下载文件消息响应
     */
    private DownloadResponse processDownloadFileResponse(RemotingCommand response)
            throws JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "下载文件消息响应为空");
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBDownloadResponse fileResponse = (ClientMessageData.CBDownloadResponse) response.getMessage();
            if (fileResponse == null) {
                // A success status without a body throws with code 0.
                throw new JMSBrokerException(0, "下载文件消息响应消息体为空");
            }
            DownloadResponse downloadResponse = new DownloadResponse();
            byte[] data = null;
            // Absent or empty data leaves the body null rather than an empty array.
            if (fileResponse.getData() != null &&
                    !fileResponse.getData().isEmpty()) {
                data = fileResponse.getData().toByteArray();
            }
            // Message id, consumer id, file id and the begin and end file offsets are copied as is
            // from the reply.
            downloadResponse.setMsgId(fileResponse.getMsgID());
            downloadResponse.setConsumereId(fileResponse.getConsumerID());
            downloadResponse.setBeginFileOffset(fileResponse.getBeginFileOffset());
            downloadResponse.setEndFileOffset(fileResponse.getEndFileOffset());
            downloadResponse.setFileId(fileResponse.getFileID());
            downloadResponse.setData(data);
            return downloadResponse;
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 拉取文件消息
     */
    private PullFileResult processPullFileResponse(RemotingCommand response)
            throws JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "拉取文件消息响应为空");
        }
        // Not-found is checked before the command type, so it means no new file for any reply
        // type.
        if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            //没有消息
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        } else if (response.getCommandType() == CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        } else if (response.getCommandType() != CB_RESPONSE.CB_RSP_CONSUME_FILE) {
            // Any other command type is an error with code -1, with the remark appended to the
            // message.
            throw new JMSBrokerException(-1, "commandType 【" + response.getCommandType() + "】" + response.getRemark());
        } else if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            ClientMessageData.CBConsumeFileResponse fileResponse = (ClientMessageData.CBConsumeFileResponse) response.getMessage();
            if (fileResponse == null) {
                throw new JMSBrokerException(0, "拉取文件消息响应为空");
            } else {
                byte[] data = null;
                // FOUND requires non-empty data. An empty chunk still returns the header,
                // attributes and offsets with NO_NEW_MSG.
                if (fileResponse.getData() != null &&
                        !fileResponse.getData().isEmpty()) {
                    data = fileResponse.getData().toByteArray();
                    pullStatus = PullStatus.FOUND;
                }
                Map<String, Object> attr = null;
                if (fileResponse.getMsgAttr() != null &&
                        !fileResponse.getMsgAttr().getAttrData().isEmpty()) {
                    // Attributes are converted only when present and non-empty; otherwise they
                    // stay null.
                    attr = MessageUtils.transforAttr(fileResponse.getMsgAttr());
                }
                // The header is converted once and also supplies the message id passed to the
                // result.
                MessageHeader messageHeader = MessageUtils.transforMessageHeader(fileResponse.getMsgHeader());
                return new PullFileResult(pullStatus,
                        messageHeader,
                        attr,
                        fileResponse.getFileAttr(),
                        fileResponse.getHash(),
                        fileResponse.getFileName(),
                        fileResponse.getRealFileSize(),
                        fileResponse.getOriginalSize(),
                        fileResponse.getFileID(),
                        messageHeader.getMsgID(),
                        data,
                        fileResponse.getMinConsumeQueueOffset(),
                        fileResponse.getMaxConsumeQueueOffset(),
                        fileResponse.getConsumeHistoryOffset());
            }
        } else if (ResponseCode.BN_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
            // Invalid argument means there is nothing to read, as in the buffer pull.
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        } else if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * 同步拉取消息
     */
    private PullResult pullMessageSync(
            final String addr,
            final RemotingCommand request,
            final long timeoutMillis
    )
            throws RemotingException, InterruptedException, JMSBrokerException {
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            // A null reply throws code 0 before processing.
            throw new JMSBrokerException(0, "拉取消息响应为空");
        }
        return this.processPullResponse(response);
    }

    private PullFileResult pullFileMessageSync(
            final String addr,
            final RemotingCommand request,
            final long timeoutMillis
    )
            throws RemotingException, InterruptedException, JMSBrokerException {
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            // A null reply throws code 0 before the file processor runs.
            throw new JMSBrokerException(0, "拉取文件消息响应为空");
        }
        return this.processPullFileResponse(response);
    }

    /**
     * 下载回放文件
     */
    public PlaybackFileResult downloadPlaybackFile(final String address, final String domainName,
                                                   final DomainHistoryInfo domainHistoryInfo,
                                                   final long currentOffset, final long maxSize, final long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, JMSBrokerException {
        // The request combines the domain name, the history info, the current offset and the
        // maximum size wanted for this chunk, under the playback-download command.
        DownloadPlaybackFileRequest downloadPlaybackFileRequest =
                MessageUtils.buildDownloadPlaybackFile(domainName, currentOffset, maxSize, domainHistoryInfo, CB_REQUEST.CB_REQ_DOWNLOAD_PLAYBACK_FILE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(downloadPlaybackFileRequest);
        RemotingCommand response = this.jmsClientBaseApi.getRemotingClient().invokeSync(address, request, timeoutMillis);
        // The blocking reply goes straight to the processor, which handles a null reply.
        return this.processDownloadPlaybackFileResponse(response);
    }

    /**
     * 处理下载回放文件响应
     */
    private PlaybackFileResult processDownloadPlaybackFileResponse(RemotingCommand response) throws JMSBrokerException {
        if (response == null) {
            throw new JMSBrokerException(0, "下载回放文件消息响应为空");
        }
        // The command type is checked before the status, so a reply of any other type throws code
        // -1 even if it reports failure.
        if (response.getCommandType() != CB_RESPONSE.CB_RSP_DOWNLOAD_PLAYBACK_FILE) {
            throw new JMSBrokerException(-1, "commandType 【" + response.getCommandType() + "】" + response.getRemark());
        }
        // A broker failure status is returned as a normal DOWNLOAD_FAILED result, not as an
        // exception.
        if (ResponseCode.BN_FAIL.ordinal() == response.getStatusCode()) {
            return new PlaybackFileResult(DownloadFileStatus.DOWNLOAD_FAILED);
        } else if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBDownloadPlaybackFileRsp fileResponse = (ClientMessageData.CBDownloadPlaybackFileRsp) response.getMessage();
            if (fileResponse == null) {
                throw new JMSBrokerException(0, "下载回放文件消息响应消息体为空");
            }
            PlaybackFileResult playbackFileResult = new PlaybackFileResult();
            // Empty or absent data yields a null body while the status is still DOWNLOAD_OK.
            byte[] data = null;
            if (fileResponse.getData() != null &&
                    !fileResponse.getData().isEmpty()) {
                data = fileResponse.getData().toByteArray();
            }
            playbackFileResult.setStatus(DownloadFileStatus.DOWNLOAD_OK);
            playbackFileResult.setBody(data);
            // The broker-supplied next offset is returned along with the chunk.
            playbackFileResult.setNextOffset(fileResponse.getNextOffset());
            return playbackFileResult;
        } else {
            // Other statuses throw with the broker's code and remark.
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

}
