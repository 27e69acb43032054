/*
 * Turns client operations into encoded requests sent over one RemotingClient, which the
 * constructor picks as a UDP or Netty client from the configured protocol. Most methods follow one
 * path: fill a BuildMessage or request object, build the protocol message with MessageUtils, and
 * encode it with MessageEncoderUtils. The request is then sent synchronously, asynchronously or
 * one way, the status is compared with the BN_SUCCESS ordinal, and the reply body is cast to the
 * expected ClientMessageData type. Broker-side register calls register the connection first, and
 * client registration loads the server's speed limit into the remoting client. Asynchronous sends
 * carry an AtomicInteger resend counter through nested callbacks and let the producer pick a new
 * broker on retry.
 */
package com.daldario.client.factory;

import com.daldario.client.admin.common.ClientMsgInfo;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ClientType;
import com.daldario.client.common.CommunicationMode;
import com.daldario.client.common.MessageEncryptType;
import com.daldario.client.common.MessageUtils;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.TopicType;
import com.daldario.client.config.ClientConfig;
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
import com.daldario.client.message.ConsumerRollBack;
import com.daldario.client.message.DownloadFileRequest;
import com.daldario.client.message.FileRequest;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.message.Request;
import com.daldario.client.message.SendMessageRequest;
import com.daldario.client.message.SplitFileMessage;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.producer.JMSProducerInner;
import com.daldario.client.producer.SendBatchCallback;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendCallback;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.InvokeCallback;
import com.daldario.client.remoting.InvokePullCallback;
import com.daldario.client.remoting.RemotingClient;
import com.daldario.client.remoting.ResponseFuture;
import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.common.MessageHeader;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.exception.RemotingCommandException;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.netty.MessageEncoderUtils;
import com.daldario.client.remoting.netty.NettyRemotingClient;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.remoting.udp.UdpRemotingClient;
import com.daldario.client.request.common.BrokerInfo;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.RequestorResp;
import com.daldario.client.request.common.SendRequestResult;
import com.daldario.client.request.common.ServiceBrokerInfo;
import com.daldario.client.request.inner.RequestProducer;
import com.daldario.client.utils.MessagePropertiesUtil;
import com.daldario.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class JMSClientAPIImpl {

    private static Logger log = LoggerFactory.getLogger(JMSClientAPIImpl.class);

    /**
     * Chosen once in the constructor and never replaced. Every network call in this class goes
     * through it. registerOrUnRegisterClient changes its speed limit from the server's reply, so
     * this one shared client carries that limit for all later traffic.
     */
    private final RemotingClient remotingClient;

    /**
     * Read only by the constructor, which copies its protocol type and speed limit into the Netty
     * config. Later methods that need client settings read them from the JMSClientInstance they
     * are given instead.
     */
    private ClientConfig clientConfig;

    /**
     * Counts submitConsumerAck calls so that only one ack in a hundred is logged. The value is
     * compared before it is incremented, so the first call, the 101st, the 201st and so on produce
     * a log line.
     */
    protected long consumerAckControlTimes = 0;

    /**
     * Copies two settings from ClientConfig into the caller's NettyClientConfig, changing that
     * object in place, and then picks the transport. The choice is made only here, and no method
     * in this class replaces it, so the protocol of an existing instance cannot change.
     */
    public JMSClientAPIImpl(NettyClientConfig nettyClientConfig, ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        // The branch below reads the protocol type back out of nettyClientConfig, so this copy has
        // to come first. Without it the transport would follow whatever protocol the Netty config
        // held before the call.
        nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
        nettyClientConfig.setSpeedLimit(this.clientConfig.getSpeedLimit());
        // 连接代理或NameServer通道
        if (nettyClientConfig.getProtocolType() == ProtocolType.UDP) {
            // Every protocol type other than UDP, including a null one, falls to the Netty client
            // here, since the test is a plain identity comparison with ProtocolType.UDP.
            this.remotingClient = new UdpRemotingClient(nettyClientConfig);
        } else {
            this.remotingClient = new NettyRemotingClient(nettyClientConfig);
        }
    }

    public RemotingClient getRemotingClient() {
        return this.remotingClient;
    }

    /**
     * Lifecycle is delegated whole to the remoting client; start and shutdown touch no other state
     * in this class.
     */
    public void start() {
        this.remotingClient.start();
    }

    public void shutdown() {
        this.remotingClient.shutdown();
    }

    /**
     * Both register helpers call this before building their message, so they can copy the local IP
     * and port of the returned channel into it.
     */
    public Channel getAndCreateConnection(final String addr)
            throws InterruptedException, RemotingConnectException {
        return this.remotingClient.getAndCreateConnection(addr);
    }

    /**
     * Manager-side registration goes through registerOrUnRegisterClient with command type 1 and
     * the given credentials, so the reply also sets the remoting client's speed limit. A rejection
     * comes back as an InterruptedException whose message is the status code in brackets followed
     * by the remark.
     */
    public boolean registerClientForManager(String addr, String clientId, long timeoutMillis,
            long identifier, String username, String password, ClientRegisterType registerType)
            throws RemotingException, InterruptedException {
        return this.registerOrUnRegisterClient(addr, clientId, timeoutMillis,
                1, identifier, username, password, registerType);
    }

    /**
     * Counterpart of registerClientForManager, with command type 2 and no credentials. It shares
     * the same helper, so a successful reply to the unregister call also resets the remoting
     * client's speed limit from the value in that reply.
     */
    public boolean unRegisterClientForManager(String addr, String clientId, long timeoutMillis,
            long identifier, ClientRegisterType registerType)
            throws RemotingException, InterruptedException {
        return this.registerOrUnRegisterClient(addr, clientId, timeoutMillis,
                2, identifier, null, null, registerType);
    }

    /**
     * Chooses the registration code from the register type: REPLY_CLUSTER gives 12 and every other
     * value gives 8, so REQUEST_CLUSTER sends 8. registerType must not be null, because equals is
     * called on it. No service name is passed.
     */
    public boolean registerRequestForManager(String addr, String clientId, long timeoutMillis,
            long identifier, ClientRegisterType registerType)
            throws RemotingException, InterruptedException, JMSBrokerException {
        return this.registerOrUnRegisterRequest(addr, clientId, timeoutMillis,
                registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 12 : 8,
                identifier, registerType, null);
    }

    /**
     * Mirrors registerRequestForManager with the unregister codes: REPLY_CLUSTER maps to 15 and
     * anything else to 11. A true result only means the matching ack body was present in a success
     * reply.
     */
    public boolean unregisterRequestForManager(String addr, String clientId, long timeoutMillis,
            long identifier, ClientRegisterType registerType)
            throws RemotingException, InterruptedException, JMSBrokerException {
        return this.registerOrUnRegisterRequest(addr, clientId, timeoutMillis,
                registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 15 : 11,
                identifier, registerType, null);

    }

    // commandtype = CBRegisterRequestorType = 8
    // CBUnRegisterRequestorType= 11;
    // CBRegisterReplierType = 12;
    // CBUnRegisterReplierType = 15;
    private boolean registerOrUnRegisterRequest(String addr, String clientId, long timeoutMillis,
            int commandType, long identifier, ClientRegisterType registerType, String srvName)
            throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException, JMSBrokerException {
        // The message carries the command code. That code selects the request on the manager, and
        // below it also decides which ack type the reply body is cast to.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        // The channel is fetched before the message is built so that its local endpoint can be
        // reported. When no channel comes back, the IP and port fields are left unset and the
        // request is still sent.
        Channel channel = getAndCreateConnection(addr);
        if (channel != null) {
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            // The local socket's host address string goes through IpUtils.IpToInt to get the int
            // form the message carries; the port is copied as is.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        // Both public callers pass a null service name, so only the BuildMessage fields reach the
        // request here.
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // Each of the four known codes casts the reply body to its own ack type, and a non-null
        // body means success. A success status with any other command code matches no case, falls
        // out of the switch and reaches the exception below, which then carries the success status
        // code.
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            switch (commandType) {
                case 8:
                    ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck =
                            (ClientMessageData.CNRegisterRequestorAck) response.getMessage();
                    return cnRegisterRequestorAck != null;
                case 11:
                    ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck =
                            (ClientMessageData.CNUnRegisterRequestorAck) response.getMessage();
                    return cnUnRegisterRequestorAck != null;
                case 12:
                    ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck =
                            (ClientMessageData.CNRegisterReplierAck) response.getMessage();
                    return cnRegisterReplierAck != null;
                case 15:
                    ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck =
                            (ClientMessageData.CNUnRegisterReplierAck) response.getMessage();
                    return cnUnRegisterReplierAck != null;

            }

        }
        // Thrown with the broker's code and remark, so callers can branch on the numeric code
        // rather than on message text.
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Working-node registration reuses the manager helper with CB_REQ_REGISTER_CLIENT and no
     * register type, so it too updates the remoting client's speed limit from the reply.
     */
    public boolean registerClientForWorking(String addr, String clientId, long timeout,
            long identifier, String username, String passwrod)
            throws RemotingException, InterruptedException {
        return registerOrUnRegisterClient(addr, clientId, timeout, CB_REQUEST.CB_REQ_REGISTER_CLIENT,
                identifier, username, passwrod, null);
    }

    /**
     * Sends CB_REQ_UNREGISTER_CLIENT through the same helper, without credentials or register
     * type.
     */
    public boolean unRegisterClientForWorking(String addr, String clientId, long timeout,
            long identifier) throws RemotingException, InterruptedException {
        return registerOrUnRegisterClient(addr, clientId, timeout, CB_REQUEST.CB_REQ_UNREGISTER_CLIENT,
                identifier, null, null, null);
    }

    /**
     * Registers the channel itself with a broker before any producer, consumer, replier or
     * requester is registered on it. A rejected request surfaces as an InterruptedException rather
     * than a broker exception, with a message such as [7]remark for status 7. Callers therefore
     * cannot tell a rejection from a real interrupt by exception type alone.
     */
    public boolean registerConnectionToBroker(String addr, String clientId, String domain,
            ClientType clientType, long timeout) throws RemotingConnectException,
            RemotingSendRequestException, RemotingTimeoutException, InterruptedException {
        CommonMessage commonMessage =
                MessageUtils.buildConnectionToBrokerMsg(addr, clientId, domain, clientType);
        // Set after buildConnectionToBrokerMsg returns, so whatever command type that builder
        // assigned is replaced with the connect-registration code.
        commonMessage.setCommandType(CB_REQUEST.CB_REQ_REGISTER_CONNECT);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        log.info("client [{}] register connection to broker [{}] start", clientId, addr);
        // Blocks for at most the given timeout; transport errors and timeouts come out as the
        // remoting exceptions declared on the method.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("client [{}] register connection to broker [{}] success", clientId, addr);
            // 成功
            ClientMessageData.CBRegisterConnectAck ack =
                    (ClientMessageData.CBRegisterConnectAck) response.getMessage();
            // A success status alone is not enough. The result is true only when the body decoded
            // as a CBRegisterConnectAck, and false when the body is missing.
            return ack != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Sends a bare CommonMessage: this method sets nothing but the unregister-connect command, and
     * clientId is used only for logging. The reply body is read as the same ack type that
     * registration uses.
     */
    public boolean unRegisterConnectionToBroker(String addr, String clientId, long timeout)
            throws RemotingConnectException, RemotingSendRequestException,
            RemotingTimeoutException, InterruptedException {
        CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(CB_REQUEST.CB_REQ_UNREGISTER_CONNECT);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("client [{}] unRegister connection to broker [{}] success", clientId, addr);
            // 成功
            ClientMessageData.CBRegisterConnectAck ack =
                    (ClientMessageData.CBRegisterConnectAck) response.getMessage();
            return ack != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Registers the connection first, then the consumer, on the same address with the same
     * timeout. Only exceptions from the connection step stop the flow. Its boolean result is not
     * checked, so a false there still leads on to the consumer registration. ruleFlag and
     * subscribeType are passed to the message builder unchanged.
     */
    public boolean registerConsumer(String addr, String clientId, String groupName,
            String topicOrQueue, String consumerId, String domain, long timeout, long identifier,
            ModeType type, SubscribeType subscribeType, ClientType connClientType, int ruleFlag)
            throws RemotingException, InterruptedException {
        // 先注册连接
        this.registerConnectionToBroker(addr, clientId, domain, connClientType, timeout);
        // The same builder serves both registration and unregistration; the command code tells
        // them apart, and unRegisterConsumer passes null for the subscribe type.
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId, groupName,
                topicOrQueue, consumerId, domain, type, subscribeType, CB_REQUEST.CB_REQ_REGISTER_CONSUMER,
                identifier, ruleFlag);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("consumer [{}] register to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBRegisterConsumerAck ack =
                    (ClientMessageData.CBRegisterConsumerAck) response.getMessage();
            // True only when the ack is present and carries a client id; an ack with a null client
            // id returns false instead of throwing.
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Replier registration. The connection is registered with an empty domain. Then svcname is
     * sent under the replier-register code that RequestResponseModeReq.getCmd produces.
     */
    public boolean registerServer(String addr, String clientId, String consumerId, String svcname,
            long timeoutMillis, long identifier, ClientType connClientType)
            throws RemotingException, InterruptedException {
        // 先注册连接
        this.registerConnectionToBroker(addr, clientId, "", connClientType, timeoutMillis);
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId, consumerId,
                svcname, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REGISTER_REPLIER),
                identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("JMSServer [{}] register to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBRegisterReplierAck ack =
                    (ClientMessageData.CBRegisterReplierAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Unlike registerConsumer, this does not touch the connection registration, so the connection
     * stays registered after the consumer is removed. unRegisterConnectionToBroker is a separate
     * call.
     */
    public boolean unRegisterConsumer(String addr, String clientId, String groupName, String topic,
            String consumerId, String domain, long timeout, long identifier, ModeType type,
            int ruleFlag) throws RemotingException, InterruptedException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId, groupName,
                topic, consumerId, domain, type, null, CB_REQUEST.CB_REQ_UNREGISTER_CONSUMER, identifier,
                ruleFlag);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("consumer [{}] unregister to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBUnRegisterConsumerAck ack =
                    (ClientMessageData.CBUnRegisterConsumerAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Removes a replier by consumer id; the service name slot is sent as null.
     */
    public boolean unRegisterServer(String addr, String clientId, String consumerId, long timeoutMillis,
                                    long identifier) throws RemotingException, InterruptedException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId, consumerId,
                null, CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_UNREGISTER_REPLIER), identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBUnRegisterReplierAck ack =
                    (ClientMessageData.CBUnRegisterReplierAck) response.getMessage();
            log.info("JMSServer [{}] unregister to brokder [{}] success", consumerId, addr);
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Producer registration follows the same two-step order as registerConsumer: the connection
     * first, then the producer for topicOrQueue in the given mode and domain.
     */
    public boolean registerProducer(String addr, String clientId, String domain, ModeType modeType,
            String topicOrQueue, String producerId, long identifier, long timeout,
            ClientType connClientType) throws RemotingException, InterruptedException {
        // 先注册连接
        this.registerConnectionToBroker(addr, clientId, domain, connClientType, timeout);
        CommonMessage commonMessage = MessageUtils.registerProducer(clientId, domain, modeType,
                topicOrQueue, producerId, CB_REQUEST.CB_REQ_REGISTER_PRODUCER, identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("producer [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterProducerAck ack =
                    (ClientMessageData.CBRegisterProducerAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Registers a requester under producerId. The connection is registered first with an empty
     * domain, then the requestor-register code from RequestResponseModeReq.getCmd is sent. A null
     * or id-less ack returns false.
     */
    public boolean registerClienter(String addr, String clientId, String producerId,
            long identifier, long timeoutMillis, ClientType connClientType)
            throws RemotingException, InterruptedException {
        // 先注册连接
        this.registerConnectionToBroker(addr, clientId, "", connClientType, timeoutMillis);
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId, producerId,
                CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REGISTER_REQUESTOR), identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("requester [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterRequestorAck ack =
                    (ClientMessageData.CBRegisterRequestorAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Removes the producer only; like the other unregister calls, it leaves the connection
     * registration in place.
     */
    public boolean unRegisterProducer(String addr, String clientId, String producerId,
            long identifier, long timeoutMillis) throws RemotingException, InterruptedException {
        CommonMessage commonMessage = MessageUtils.unRegisterProducer(clientId, producerId,
                CB_REQUEST.CB_REQ_UNREGISTER_PRODUCER, identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("producer [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterProducerAck ack =
                    (ClientMessageData.CBUnRegisterProducerAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Sends the requestor-unregister code for producerId through the same builder that
     * registerClienter uses.
     */
    public boolean unRegisterClient(String addr, String clientId, String producerId,
            long identifier, long timeoutMillis) throws RemotingException, InterruptedException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId, producerId,
                CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_UNREGISTER_REQUESTOR), identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("JMSClient [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterRequestorAck ack =
                    (ClientMessageData.CBUnRegisterRequestorAck) response.getMessage();
            return ack != null && ack.getClientID() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Shared by the manager and working-node register and unregister calls. It fills a
     * BuildMessage with the id, code, identifier and register type, adds the local channel
     * address, attaches the credentials and sends synchronously. On success the reply is a
     * ClientMessageData.Client. Its speedJudgeSize becomes the new speed limit of the remoting
     * client, replacing the one the constructor set from ClientConfig.
     */
    private boolean registerOrUnRegisterClient(String addr, String clientId, long timeoutMillis,
            int commandType, long identifier, String username, String password,
            ClientRegisterType registerType)
            throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        Channel channel = getAndCreateConnection(addr);
        if (channel != null) {
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        // Only the manager and working-node register calls attach a username and password; the
        // unregister calls pass null for both.
        CommonMessage commonMessage =
                MessageUtils.buildManagerRegisterRequest(buildMessage, username, password);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.Client client = (ClientMessageData.Client) response.getMessage();
            long speedJudgeSize = client.getSpeedJudgeSize();
            log.info("JMSClient [{}] get speedLimit {}kb/s from server.", clientId, speedJudgeSize);
            // The long from the server is narrowed to int. A value of 2048 becomes a limit that is
            // logged as 2048kb/s, while 4294967296 would wrap to 0.
            this.remotingClient.setSpeedLimit((int) speedJudgeSize);
            // Returns true only when the reply carries a client id.
            return client != null && client.getClientId() != null ? true : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());
    }

    /**
     * Chooses 14 for REPLY_CLUSTER and 10 otherwise, and getRequestReplyBrokInfo switches on that
     * same value to pick the reply type. registerType must not be null.
     */
    public ServiceBrokerInfo sendRequetstHearbeatForManager(String addr, String clientId,
            ClientRegisterType registerType, long timeoutMillis) throws InterruptedException,
            RemotingException, JMSBrokerException {
        return this.sendRequestHearbeatToManager(addr, clientId, timeoutMillis,
                registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 14 : 10);
    }

    /**
     * Only forwards to sendRequestReplyHearbeat; neither layer adds checks of its own.
     */
    private ServiceBrokerInfo sendRequestHearbeatToManager(String addr, String clientId,
            long timeoutMillis, int commandType)
            throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        return this.sendRequestReplyHearbeat(addr, clientId, timeoutMillis, commandType);
    }

    /**
     * Only the command code and client id go into the message; no domain, service name or local
     * address is sent.
     */
    private ServiceBrokerInfo sendRequestReplyHearbeat(String addr, String clientId,
            long timeoutMillis, int commandType)
            throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
    }

    /**
     * The reply's status code is not checked here. For code 10 the body is read as
     * CNHeartbeatRequestorAck, and for 14 as CNHeartbeatReplierAck. Either one adds one broker,
     * plus the domain and service name, to the result. An absent body, including an error reply
     * without one, returns the fresh ServiceBrokerInfo with nothing filled in.
     */
    private ServiceBrokerInfo getRequestReplyBrokInfo(String addr, long timeoutMillis,
            BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        CommonMessage commonMessage =
                MessageUtils.bulidRequestReplyMessage(buildMessage, null);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();
        // The switch reads the command type back from the built message, so it always matches the
        // code the caller chose.
        switch (commonMessage.getCommandType()) {
            case 10:
                ClientMessageData.CNHeartbeatRequestorAck routeResponse =
                        (ClientMessageData.CNHeartbeatRequestorAck) response.getMessage();
                if (routeResponse != null) {
                    serviceBrokerInfo.getBrokerInfos()
                            .add(getBrokerInfo(routeResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(routeResponse.getDomain());
                    serviceBrokerInfo.setSrvName(routeResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
            case 14:
                ClientMessageData.CNHeartbeatReplierAck heartbeatResponse =
                        (ClientMessageData.CNHeartbeatReplierAck) response.getMessage();
                if (heartbeatResponse != null) {
                    serviceBrokerInfo.getBrokerInfos()
                            .add(getBrokerInfo(heartbeatResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(heartbeatResponse.getDomain());
                    serviceBrokerInfo.setSrvName(heartbeatResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
        }

        // Reached when the body is absent or the code is neither 10 nor 14; the object then holds
        // nothing that this method added.
        return serviceBrokerInfo;

    }

    /**
     * Copies the IPv4 int, the IPv6 string and the port of the protocol broker record into the
     * client-side BrokerInfo. A null argument fails with NullPointerException at the first getter.
     */
    private BrokerInfo getBrokerInfo(ClientMessageData.BrokerInfo brokerInfo) {
        BrokerInfo info = new BrokerInfo();
        info.setIpaddr6(brokerInfo.getIpaddr6());
        info.setIpaddr(brokerInfo.getIpaddr());
        info.setPort(brokerInfo.getPort());
        return info;
    }

    /**
     * Sends command type 3 through getTopicPublishInfo, which reads an SLClientHeartbeatResponse
     * and returns the broker list together with the node-changed flag.
     */
    public TopicPublishInfo sendHearbeatForManager(String addr, String clientId, long timeoutMillis)
            throws InterruptedException, RemotingException, JMSBrokerException {
        return sendHearbeat(addr, clientId, timeoutMillis, 3);
    }

    /**
     * Heartbeat to a working node. Unlike the manager heartbeat, it checks the status code.
     * Success with a client id in the body gives true, and success without one gives false. Any
     * other status throws InterruptedException carrying the code and remark.
     */
    public boolean sendHearbeatForWorking(String addr, String clientId, long timeoutMillis)
            throws InterruptedException, RemotingException, JMSBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CB_REQUEST.CB_REQ_HEARTBEAT);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.SLClientBrokerHeartbeatResponse brokerHeartbeatResponse =
                    (ClientMessageData.SLClientBrokerHeartbeatResponse) response.getMessage();
            return brokerHeartbeatResponse != null && brokerHeartbeatResponse.getClientId() != null
                    ? true
                    : false;
        }
        throw new InterruptedException(
                "[" + response.getStatusCode() + "]" + response.getRemark());

    }

    /**
     * Builds a message with only the command code and client id, and lets getTopicPublishInfo fill
     * a new TopicPublishInfo.
     */
    private TopicPublishInfo sendHearbeat(String addr, String clientId, long timeoutMillis,
            int commandType) throws RemotingException, JMSBrokerException, InterruptedException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
    }

    /**
     * Shared by the manager heartbeat (code 3) and the route lookup (code 4). It fills the
     * TopicPublishInfo passed in and returns that same object. No status check is made, so an
     * error reply without a body returns the object as it came in. For a code other than 3 or 4
     * the request is sent but the reply is ignored.
     */
    private TopicPublishInfo getTopicPublishInfo(String addr, long timeoutMillis,
            TopicPublishInfo topicPublishInfo, BuildMessage buildMessage)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException,
            RemotingTimeoutException {
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        switch (commonMessage.getCommandType()) {
            case 3:
                ClientMessageData.SLClientHeartbeatResponse heartbeatResponse =
                        (ClientMessageData.SLClientHeartbeatResponse) response.getMessage();
                if (heartbeatResponse != null) {
                    List<TopicBrokerInfo> topicBrokerInfos =
                            getTopicBrokerInfoList(heartbeatResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                    // Only the code-3 reply sets this flag; the code-4 branch leaves it untouched.
                    topicPublishInfo.setIsNodeChanged(heartbeatResponse.getIsNodeChanged());
                }
                break;
            case 4:
                ClientMessageData.SLTopicRouteResponse routeResponse =
                        (ClientMessageData.SLTopicRouteResponse) response.getMessage();
                if (routeResponse != null) {
                    List<TopicBrokerInfo> topicBrokerInfos =
                            getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                }
                break;
        }
        return topicPublishInfo;
    }

    /**
     * Creates a topic in zoneName on the manager. The topic type is sent as its enum ordinal, so
     * the order of the TopicType constants is part of what the manager receives, and reordering
     * them changes the type requested. The method returns true or throws; it never returns false.
     */
    public boolean createTopic(String addr, String clientId, String topicName, TopicType topicType,
            String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        // A null topicType fails here with NullPointerException before anything is sent.
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        // The values go in as one Object array to fill the four placeholders; the last one joins
        // the status code and remark into a single string.
        log.error("create topic [{}] zoneName [{}] TopicType [{}] to manager [{}] exception {}",
                new Object[] {topicName, zoneName, topicType, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Creates a zone. Like createTopic, it returns true on success and otherwise logs and throws
     * JMSClientException with the manager's code and remark.
     */
    public boolean createZone(String addr, String clientId, String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error("create zoneName [{}]  to manager [{}] exception {}",
                new Object[] {zoneName, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Deletes topicName from zoneName. Only the status code matters; no reply body is read.
     */
    public boolean deleteTopic(String addr, String clientId, String topicName, String zoneName,
            long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error("delete topic [{}] zoneName [{}] to manager [{}] exception {}",
                new Object[] {topicName, zoneName, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Deletes a zone by name, with the same success-or-throw contract as the other zone calls.
     */
    public boolean deleteZone(String addr, String clientId, String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error("delete zoneName [{}]  to manager [{}] exception {}",
                new Object[] {zoneName, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Lists the consumers the manager knows for a topic in a zone. An error status throws, and
     * success with no body returns an empty list. Each record in the body is copied into the admin
     * ClientMsgInfo type.
     */
    public List<ClientMsgInfo> getConsumerInfoForTopic(String addr, String clientId,
            String topicName, String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        List<ClientMsgInfo> list = new ArrayList<ClientMsgInfo>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error(
                    "getConsumerInfoForTopic topicName [{}] zoneName [{}]  to manager [{}] exception {}",
                    new Object[] {topicName, zoneName, addr,
                            "错误码statusCode :" + response.getStatusCode() + "，异常信息:"
                                    + response.getRemark()});
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNConsumerListResponse consumerListResponse =
                (ClientMessageData.CNConsumerListResponse) response.getMessage();
        if (consumerListResponse != null) {
            list = getClientMsgInfoList(consumerListResponse.getClientInfoList());
        }
        return list;
    }

    /**
     * Asks the manager whether a topic exists, reading the answer from the status alone. Success
     * returns true and any other status throws JMSClientException. This method therefore never
     * returns false, and callers must catch the exception to learn that a topic is absent.
     */
    public boolean queryTopicExist(String addr, String clientId, String topicName, String zoneName,
            long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error("queryTopicExist topicName [{}] zoneName [{}]  to manager [{}] exception {}",
                new Object[] {topicName, zoneName, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Returns the topic count of a zone. Success without a body gives 0, the same value as a truly
     * empty zone, while an error status throws.
     */
    public int queryTopicCount(String addr, String clientId, String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryTopicCount zoneName [{}]  to manager [{}] exception {}",
                    new Object[] {zoneName, addr, "错误码statusCode :" + response.getStatusCode()
                            + "，异常信息:" + response.getRemark()});
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNTopicCountResponse topicCountResponse =
                (ClientMessageData.CNTopicCountResponse) response.getMessage();
        if (topicCountResponse != null) {
            count = topicCountResponse.getCount();
        }
        return count;
    }

    /**
     * Changes the type of an existing topic; as in createTopic, the new type travels as its
     * ordinal.
     */
    public boolean modifyTopicType(String addr, String clientId, String zoneName, String topicName,
            TopicType topicType, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error(
                "modifyTopicType topicName [{}] zoneName [{}] topicType [{}]  to manager [{}] exception {}",
                new Object[] {topicName, zoneName, topicType, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Existence test for a zone using the zone-monitor command. As with queryTopicExist, it
     * returns true or throws, and never returns false.
     */
    public boolean queryZoneExist(String addr, String clientId, String zoneName, long timeoutMillis)
            throws RemotingException, InterruptedException, JMSClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            return true;
        }
        log.error("queryZoneExist  zoneName [{}]  to manager [{}] exception {}",
                new Object[] {zoneName, addr,
                        "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark()});
        throw new JMSClientException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Reads the zone's update time as an int from CNZoneQueryResponse; a success reply without a
     * body returns 0.
     */
    public int queryZoneUpdateTime(String addr, String clientId, String zoneName,
            long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int updateTime = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryZoneUpdateTime  zoneName [{}]  to manager [{}] exception {}",
                    new Object[] {zoneName, addr, "错误码statusCode :" + response.getStatusCode()
                            + "，异常信息:" + response.getRemark()});
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNZoneQueryResponse zoneQueryResponse =
                (ClientMessageData.CNZoneQueryResponse) response.getMessage();
        if (zoneQueryResponse != null) {
            updateTime = zoneQueryResponse.getUpdateTime();
        }
        return updateTime;
    }

    /**
     * Counts the zones on the manager. No zone name is sent, and a success reply without a body
     * returns 0.
     */
    public int queryZoneCount(String addr, String clientId, long timeoutMillis) throws RemotingException, InterruptedException, JMSClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
            log.error("queryZoneCount to manager [{}] exception {}",
                    new Object[] {addr, "错误码statusCode :" + response.getStatusCode()
                            + "，异常信息:" + response.getRemark()});
            throw new JMSClientException(response.getStatusCode(), response.getRemark());
        }
        ClientMessageData.CNZoneCountResponse zoneCountResponse = (ClientMessageData.CNZoneCountResponse) response.getMessage();
        if (zoneCountResponse != null) {
            count = zoneCountResponse.getCount();
        }
        return count;
    }

    /**
     * Acknowledges consumed messages to a broker without waiting for any reply. Both checks throw
     * JMSBrokerException with code 100 before anything is sent; after that, failures can come only
     * from the one-way send itself.
     */
    public void submitConsumerAck(String addr, ConsumerAck consumerAck, long timeoutMillis)
            throws RemotingException, JMSBrokerException, InterruptedException {
        if (Validators.isEmpty(addr))
            throw new JMSBrokerException(100, "工作节点地址不能为空!");
        if (consumerAck == null) {
            throw new JMSBrokerException(100, "commit ack is null");
        }
        ConsumerAckRequest commonMessage =
                MessageUtils.buildConsumerMessageAck(consumerAck, CB_REQUEST.CB_REQ_CONSUMER_ACK);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // invokeOneway returns without a response, so delivery of the ack is not confirmed here.
        remotingClient.invokeOneway(addr, request, timeoutMillis);
        // The counter is tested before it is incremented. With values 0, 1 and 100 on entry, the
        // calls at 0 and 100 log and the one at 1 does not.
        if (consumerAckControlTimes++ % 100 == 0) {
            log.info("队列/主题/文件:{} addr:{} 拉取消息回复ack请求:{}", consumerAck.getTopicOrQueue(), addr, consumerAck);
        }
    }

    // 得到topic发布连接信息
    public TopicPublishInfo getTopicRouteInfoFromNameServer(String addr, String clientId,
            TopicMapping topicMapping, int useProxy, long timeoutMillis) throws JMSClientException,
            InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException {
        // Fills a route request from the TopicMapping: mode, topic or queue, put/get flag, domain
        // and proxy flag, with the producer-or-consumer id placed in the producer id field.
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        buildMessage.setTopicOrQueue(topicMapping.getTopicOrQueue());
        buildMessage.setClientId(clientId);
        buildMessage.setPutGet(topicMapping.getPutGet());
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        buildMessage.setUseProxy(useProxy);
        // Code 4 makes getTopicPublishInfo read the body as SLTopicRouteResponse, which gives the
        // broker list but no node-changed flag.
        buildMessage.setCommandType(4);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);

    }

    /**
     * Maps protocol client records to the admin type field by field. A null or empty input gives a
     * new empty list, so callers never receive null.
     */
    private List<ClientMsgInfo> getClientMsgInfoList(
            List<ClientMessageData.ClientMsgInfo> infoList) {
        List<ClientMsgInfo> clientMsgInfos = new ArrayList<ClientMsgInfo>();
        if (infoList != null && !infoList.isEmpty()) {
            for (ClientMessageData.ClientMsgInfo msgInfo : infoList) {
                ClientMsgInfo info = new ClientMsgInfo();
                info.setClientId(msgInfo.getClientId());
                info.setConsumerID(msgInfo.getConsumerID());
                info.setIpaddr(msgInfo.getIpaddr());
                info.setState(msgInfo.getState());
                info.setPort(msgInfo.getPort());
                info.setLastConnTimeStamp(msgInfo.getLastConnTimeStamp());
                info.setIpaddr6(msgInfo.getIpaddr6());
                clientMsgInfos.add(info);
            }
        }
        return clientMsgInfos;
    }

    /**
     * Copies broker records field by field, including cluster, domain, broker id, proxy flag,
     * producer id and queue name. A null or empty input yields a new empty list rather than null.
     */
    private List<TopicBrokerInfo> getTopicBrokerInfoList(
            List<ClientMessageData.TopicBrokerInfo> infoList) {
        List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<TopicBrokerInfo>();
        if (infoList != null && !infoList.isEmpty()) {
            for (ClientMessageData.TopicBrokerInfo topicBrokerInfo : infoList) {
                TopicBrokerInfo info = new TopicBrokerInfo();
                info.setIpaddr(topicBrokerInfo.getIpaddr());
                info.setPort(topicBrokerInfo.getPort());
                info.setState(topicBrokerInfo.getState());
                info.setTopicName(topicBrokerInfo.getTopicName());
                info.setIpaddr6(topicBrokerInfo.getIpaddr6());
                info.setCluster(topicBrokerInfo.getCluster());
                info.setDomain(topicBrokerInfo.getDomain());
                info.setBrokerId(topicBrokerInfo.getBrokerId());
                info.setIsProxy(topicBrokerInfo.getIsProxy());
                info.setProducerId(topicBrokerInfo.getProducerId());
                info.setQueueName(topicBrokerInfo.getQueueName());
                topicBrokerInfos.add(info);
            }
        }
        return topicBrokerInfos;
    }

    /**
     * Asks the remoting client to close its channel to addr.
     */
    public void closeAddr(String addr) {
        this.remotingClient.closeChannel(addr);
    }

    /**
     * Rolls consumption back to a point in time through the name server with command type 5. On
     * success it returns the broker list from CNConsumeRollbackByTimeAck, or an empty
     * TopicPublishInfo if the body is absent. Any other status throws JMSClientException with the
     * server's code and remark.
     */
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(String addr, ConsumerRollBack rollBack,
            long timeout) throws JMSClientException, InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        RollbackByTimeRequest commonMessage =
                MessageUtils.buildRollBackMessage(rollBack, 5);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeout);
        assert response != null;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CNConsumeRollbackByTimeAck routeResponse =
                    (ClientMessageData.CNConsumeRollbackByTimeAck) response.getMessage();
            if (routeResponse != null) {
                List<TopicBrokerInfo> topicBrokerInfos =
                        getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
            }
            return topicPublishInfo;
        }
        throw new JMSClientException(response.getStatusCode(), response.getRemark());

    }

    /**
     * Convenience form of the full sendMessage: no callback, zero retries, and no broker id or
     * publish info. With these arguments an async failure has neither a callback to report to nor
     * a broker list to retry with.
     */
    public SendResult sendMessage(final String addr, TopicBrokerInfo brokerInfo, final Message msg,
            final long timeoutMillis, JMSClientInstance instance, CommunicationMode communicationMode,
            final JMSProducerInner producer) throws RemotingException, JMSBrokerException,
            InterruptedException {
        return this.sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0,
                null, null, producer);
    }

    /**
     * Forwards to the full sendRequestMessage with no callback and zero retries.
     */
    public SendRequestResult sendRequestMessage(final String addr, TopicBrokerInfo brokerInfo,
                                                final RequestMessage msg, final long timeoutMillis, JMSClientInstance instance, CommunicationMode communicationMode,
                                                final RequestProducer producer) throws RemotingException, JMSBrokerException,
            InterruptedException {
        return this.sendRequestMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0,
                producer);
    }

    /**
     * Sends a batch to one broker. The time spent building and encoding the request is subtracted
     * from the timeout before a SYNC or ASYNC send, so preparation plus the wait stays within
     * timeoutMillis. ONEWAY and ASYNC return null: ONEWAY gets no reply, and ASYNC reports through
     * sendCallback. The producer's domain is written into the batch request.
     */
    public SendBatchResult sendBatchMessage(final String addr, final String brokerId,
            final TopicBrokerInfo brokerInfo, final BatchMessage message, final long timeoutMillis,
            CommunicationMode communicationMode,
            final SendBatchCallback sendCallback,  final TopicPublishInfo topicPublishInfo,
            final JMSClientInstance instance,  final int retryTimesWhenSendFailed, final JMSProducerInner producer)
                throws RemotingException, JMSBrokerException,
            InterruptedException {
        // Start of the timeout budget; preparation time up to each send is measured from here.
        long beginStartTime = System.currentTimeMillis();

        String domian = producer.getDomain();
        BatchMessageRequest commonMessage = MessageUtils.buildBatchMessage(message, CB_REQUEST.CB_REQ_BATCH_PUSH_MSG, domian); // 消息体
        // A copy is kept because communicationMode is reassigned below for UDP, and the lambda may
        // only capture an effectively final variable.
        CommunicationMode originCommunicationMode = communicationMode;
        // Each message header records the caller's original mode, so the value sent stays the same
        // even when UDP forces a one-way send below.
        commonMessage.getBatchMessae().forEach(msg1->{
            msg1.getMessageHeader().setReplyModel(originCommunicationMode);
        });
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // The request is already encoded with the original mode. Over UDP only the local send
        // style changes to ONEWAY, so the method returns null with no result.
        if(producer.getProtocolType()==ProtocolType.UDP)
        {
            communicationMode = CommunicationMode.ONEWAY;
        }
        switch(communicationMode)
        {
            case ONEWAY:
                this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                return null;
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                // Example: a timeoutMillis of 3000 with 40 ms spent preparing passes 2960 ms to
                // the async send. If preparation took 3100 ms, the call fails here with
                // RemotingTooMuchRequestException.
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if(timeoutMillis<costTimeAsync)
                {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                sendBatchMessageAsync(addr,brokerId, brokerInfo,message, timeoutMillis - costTimeAsync, request, sendCallback, topicPublishInfo, instance,
                        retryTimesWhenSendFailed, times,producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if(timeoutMillis < costTimeSync)
                {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                return this.sendBatchMessageSync(addr,message,timeoutMillis - costTimeSync,request);
            default:
                // With assertions off, an unknown mode ends at the final return null without
                // sending anything.
                assert false;
                break;

        }
        return null;
    }

    /**
     * Sends one file chunk with a command code the caller chooses and returns the raw reply. No
     * status check is made, so the caller must read the status code and body itself.
     */
    public RemotingCommand sendFileMessage(String addr, SplitFileMessage msg, long timeoutMillis,
            JMSClientInstance instance, int commandType)
            throws RemotingException, InterruptedException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.buildFileMessage(msg, buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
        return this.remotingClient.invokeSync(addr, request, timeoutMillis);
    }


    /**
     * Main single-message send. It builds the message with the producer's id and domain and the
     * instance's client id, records the requested mode in the header, encodes it and branches on
     * transport. Over UDP nothing waits for a broker reply. Over Netty, ONEWAY returns at once,
     * ASYNC reports through sendCallback with retries, and SYNC waits and checks the ack. A null
     * result means the outcome arrives through the callback.
     */
    public SendResult sendMessage(final String addr, TopicBrokerInfo brokerInfo, final Message msg,
            final long timeoutMillis, CommunicationMode communicationMode, final SendCallback sendCallback,
            final JMSClientInstance instance, final int retryTimesWhenSendFailed, final String brokerId,
            final TopicPublishInfo topicPublishInfo, final JMSProducerInner producer) throws RemotingException, JMSBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        String domain = producer.getDomain();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CB_REQUEST.CB_REQ_SEND_MESSAGE);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setDomain(domain);
        SendMessageRequest commonMessage = MessageUtils.buildSendMessage(msg, buildMessage);
        // The header keeps the mode the caller asked for, even over UDP, where SYNC is actually
        // sent one way.
        commonMessage.getMessageHeader().setReplyModel(communicationMode);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        if(producer.getProtocolType() == ProtocolType.UDP)
        {
            // Over UDP, SEND_OK only means the datagram was handed to the transport; no broker
            // confirmation is read and no fault record is updated. ONEWAY and SYNC return that
            // result, while for ASYNC the method returns null after the callback.
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                    SendResult sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                    return sendResult;
                case ASYNC:
                    // onSuccess runs inside the try, so an exception it throws is caught and
                    // handed to onException of the same callback, which can then see both calls
                    // for one message. No resend is attempted on this path.
                    try {
                        remotingClient.invokeOneway(addr, request, timeoutMillis);
                        if (sendCallback != null) {
                            sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK, msg.getMsgId(), brokerId));
                        }
                    } catch (Exception e) {
                        if (sendCallback != null) {
                            sendCallback.onException(e);
                        }
                    }
                default:
                    break;

            }
        }
        else {
            switch (communicationMode) {
                case ONEWAY:
                    this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                case ASYNC:
                    final AtomicInteger times = new AtomicInteger();
                    // Preparation time comes out of the budget as in sendBatchMessage; the async
                    // path and any retries then work with the remaining time.
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    sendMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times,
                            brokerId, topicPublishInfo, instance, producer);
                    return null;
                case SYNC:
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    return this.sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    assert false;
                    break;
            }
        }
        return null;
    }

    /**
     * Sends a replier's answer to a request one way. The command code comes from
     * RequestResponseModeRes, and no acknowledgement is awaited.
     */
    public void sendRequestRespnse(String addr,RequestorResp resp,long timeoutMillis) throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException
    {
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
        commonMessage.setCommandType(CB_RESPONSE.RequestResponseModeRes.getCmd(CB_RESPONSE.CB_RSP_REQUESTOR_REQ));
        RemotingCommand request =MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        this.remotingClient.invokeOneway(addr, request, timeoutMillis);
    }

    /**
     * Request-reply send. There is no UDP branch here, so the mode is used as given. SYNC waits
     * for the broker and returns the replier's data from CBRequestorResp. ASYNC hands the reply to
     * sendCallback and returns null, and ONEWAY returns at once.
     */
    public SendRequestResult sendRequestMessage(final String addr, TopicBrokerInfo brokerInfo, final RequestMessage msg,
            final long timeoutMillis, CommunicationMode communicationMode, final RequestCallback sendCallback,
            final JMSClientInstance instance, final int retryTimesWhenSendFailed,final RequestProducer producer) throws RemotingException, JMSBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        Request commonMessage = MessageUtils.getRequestMessage(msg,instance.getClientId(),producerId);
        commonMessage.setCommandType(CB_REQUEST.RequestResponseModeReq.getCmd(CB_REQUEST.CB_REQ_REQUESTOR_REQ));
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                // This ONEWAY result carries the request's own body, not a reply, since nothing is
                // awaited.
                SendRequestResult sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
                return sendResult;
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times,
                         instance, producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                return this.sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }
        return null;
    }

    /**
     * Blocks for the reply and turns it into a SendRequestResult; a non-success status becomes
     * JMSBrokerException.
     */
    private SendRequestResult sendRequestMessageSync(String addr, RequestMessage msg, long timeoutMillis,
                                                     RemotingCommand request) throws RemotingException, JMSBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return processSendRequestResponse(msg, response);
    }

    /**
     * Blocking send. processSendResponse decides between SEND_OK, SEND_FAILED and an exception.
     */
    private SendResult sendMessageSync(String addr, Message msg, long timeoutMillis,
            RemotingCommand request) throws RemotingException, JMSBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return processSendResponse(msg, response);
    }

    /**
     * Blocking batch send. processSendBatchResponse compares the batch id in the ack with the one
     * sent.
     */
    private SendBatchResult sendBatchMessageSync(String addr, BatchMessage msg, long timeoutMillis,
                                              RemotingCommand request) throws RemotingException, JMSBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return processSendBatchResponse(msg, response);
    }

    /**
     * Sends a batch asynchronously and handles the reply in the remoting callback. Each outcome is
     * recorded for the broker through producer.updateFaultItem, with the latency since the request
     * began. The flag is false for a good reply and true for an error status or transport failure.
     * Failures go to onBatchExceptionImpl, which either resends using the shared counter or calls
     * the user's onException.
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
        remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no user callback, a reply only records the latency and its status is not
                // examined. A missing reply still takes the failure path below.
                if (null == sendCallback && response != null) {
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                // cost spans only the first steps of this callback, so a retry is given almost the
                // whole timeout this attempt had.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendBatchResult sendResult = processSendBatchResponse(message, response);
                        assert sendResult != null;
                        sendResult.setBrokerId(brokerId);
                        // A throw from the user's onSuccess is swallowed so that it is not
                        // mistaken for a send failure and resent.
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            // A producer-not-registered reply removes this producer's broker
                            // record from the instance, so that the retry path registers it again
                            // before resending. Every other broker error reaches the callback
                            // without a resend.
                            if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                        }
                        // Recorded as a failure whether or not a retry follows.
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback,
                                topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // No reply object means the request failed to go out, timed out, or ended for
                    // another reason. Each case wraps the future's cause in a JMSClientException
                    // and is marked retryable, leaving the limit to the resend counter.
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        JMSClientException ex =
                                new JMSClientException(
                                        "sendBatchMessageAsync request failed",
                                        responseFuture.getCause());
                        onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        JMSClientException ex =
                                new JMSClientException(
                                        "sendBatchMessageAsync wait response timeout "
                                                + responseFuture.getTimeoutMillis() + "ms",
                                        responseFuture.getCause());
                        onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        JMSClientException ex =
                                new JMSClientException("sendBatchMessageAsync unknow reseaon",
                                        responseFuture.getCause());
                        onBatchExceptionImpl(brokerId, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }



    /**
     * Single-message twin of sendBatchMessageAsync, with the same fault bookkeeping and retry
     * rules. The ack is checked by message id instead of batch id, and a successful result is
     * stamped with the broker id that carried it.
     */
    private void sendMessageAsync(final String addr,
            final TopicBrokerInfo brokerInfo,
            final Message msg, final long timeoutMillis, final RemotingCommand request,
            final SendCallback sendCallback,  final int retryTimesWhenSendFailed,
            final AtomicInteger times, final String brokerId,
            final TopicPublishInfo topicPublishInfo, final JMSClientInstance instance,
            final JMSProducerInner producer) throws InterruptedException, RemotingException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // As in the batch path, without a callback a reply only feeds the latency record.
                if (null == sendCallback && response != null) {
                    producer.updateFaultItem(brokerId,
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        // A SEND_FAILED result from a missing or mismatched ack is still passed to
                        // onSuccess. Only a non-success status raises the exception that can lead
                        // to a retry.
                        SendResult sendResult = processSendResponse(msg, response);
                        assert sendResult != null;
                        // 设置发送成功的brokerId
                        sendResult.setBrokerId(brokerId);
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                        producer.updateFaultItem(brokerId,
                                System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            if (ResponseCode.BN_PRODUCER_NOT_REGISTER.ordinal() == brokerException
                                    .getResponseCode()) {
                                // 如果异常为未注册，则先注册再发送
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                        }
                        producer.updateFaultItem(brokerId,
                                System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // Transport-level failures count against the broker before the cause is
                    // classified.
                    producer.updateFaultItem(brokerId,
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        JMSClientException ex =
                                new JMSClientException(
                                        "sendMessageAsync request failed",
                                        responseFuture.getCause());
                        onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        JMSClientException ex =
                                new JMSClientException(
                                        "sendMessageAsync wait response timeout "
                                                + responseFuture.getTimeoutMillis() + "ms",
                                        responseFuture.getCause());
                        onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        JMSClientException ex =
                                new JMSClientException("sendMessageAsync unknow reseaon",
                                        responseFuture.getCause());
                        onExceptionImpl(brokerId, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo,
                                instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    /**
     * Async request-reply send. It follows the single-message shape but keeps no fault records. A
     * requester-not-registered reply removes the broker from the instance's client register table
     * before a retry.
     */
    private void sendRequestMessageAsync(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg,
                                         final long timeoutMillis, final RemotingCommand request, final RequestCallback sendCallback,
                                         final int retryTimesWhenSendFailed, final AtomicInteger times,  final JMSClientInstance instance, final RequestProducer producer)
            throws InterruptedException, RemotingException {

        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback the reply is dropped; this path keeps no latency record.
                if (null == sendCallback && response != null) {
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendRequestResult sendResult = processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof JMSBrokerException) {
                            JMSBrokerException brokerException = (JMSBrokerException) e;
                            // Only CB_REQUESTOR_NOT_REGISTER is retried from a reply; other broker
                            // codes reach onException without a resend.
                            if (ResponseCode.CB_REQUESTOR_NOT_REGISTER
                                    .ordinal() == brokerException.getResponseCode()) {
                                // 如果异常为未注册，则先注册再发送
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(),brokerInfo);
                                needRetry = true;
                            }
                        }
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // Each transport failure is wrapped with its cause and marked retryable.
                    if (!responseFuture.isSendRequestOK()) {
                        JMSClientException ex =
                                new JMSClientException("sendRequestMessageAsync request failed",
                                        responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        JMSClientException ex =
                                new JMSClientException(
                                        "sendRequestMessageAsync wait response timeout "
                                                + responseFuture.getTimeoutMillis() + "ms",
                                        responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        JMSClientException ex =
                                new JMSClientException("sendRequestMessageAsync unknow reseaon",
                                        responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });

    }


    private void onBatchExceptionImpl(final String brokerId,
                                      final BatchMessage msg,
                                      final long timeoutMillis, final RemotingCommand request,
                                      final SendBatchCallback sendCallback, final TopicPublishInfo topicPublishInfo,
                                      final JMSClientInstance instance,
                                      final int timesTotal, final AtomicInteger curTimes, final Exception e,
                                      final boolean needRetry,
                                      final JMSProducerInner producer) {
        // The counter goes up before the check, so timesTotal is the number of resends after the
        // first attempt. With timesTotal = 2, the first failure gives resendCount = 1 and a retry, the
        // second gives resendCount = 2 and a retry, and the third gives resendCount = 3, which reaches the
        // callback's onException. The shared AtomicInteger carries that count across the nested
        // async calls.
        int resendCount = curTimes.incrementAndGet();
        // A non-retryable error still uses up a count and then goes straight to the callback
        // below.
        if (needRetry && resendCount <= timesTotal) {
            String retryBrokerName = brokerId;
            TopicBrokerInfo messageQueue = null;
            // With publish info, a fresh queue is chosen from it, passing the failed broker id and
            // the proxy setting. Without publish info the queue stays null, and the address is
            // looked up for null.
            if (topicPublishInfo != null) {
                // 重新选择一个broker
                TopicBrokerInfo mqChosen =
                        producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo,
                                instance.getClientConfig().getUserProxy(), brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", resendCount, addr,
                    retryBrokerName);
            try {
                // The producer is registered on the chosen broker before the resend. A failed
                // registration becomes RemotingTooMuchRequestException, which the matching catch
                // below sends into another retry.
                if (!producer.producerRegisterToBroker(messageQueue, producer)) {
                    throw new RemotingTooMuchRequestException(
                            "producer [" + producer.getProducerId() + "] register broker [" + addr
                                    + "] fail !");
                }
                // The same RemotingCommand object is sent again, so it gets a new opaque id from
                // createNewRequestId before each attempt.
                request.setOpaque(RemotingCommand.createNewRequestId());
                sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance, timesTotal, curTimes, producer);
            } catch (InterruptedException e1) {
                // An interrupt is not retried: with needRetry false, the nested call spends one
                // more count and passes the exception to the callback.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance,
                        timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                // Connection failures and general remoting failures mark the old broker as failed
                // with a fixed 3000 ms latency and then try again; each recursive call spends one
                // more count.
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance,
                        timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                // In the batch path a rejected registration or an overload is retried, whereas
                // onExceptionImpl stops on it.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance,
                        timesTotal, curTimes, e1, true, producer);
            } catch (RemotingException e1) {
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance,
                        timesTotal, curTimes, e1, true, producer);
            }
        } else {
            // Terminal case; an exception thrown by the user's onException is swallowed so that it
            // cannot escape this handler.
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    private void onRequestExceptionImpl(final RequestMessage msg,
                                        final long timeoutMillis, final RemotingCommand request,
                                        final RequestCallback sendCallback,
                                        final JMSClientInstance instance,
                                        final int timesTotal, final AtomicInteger curTimes, final Exception e,
                                        final boolean needRetry, final RequestProducer producer) {
        // resendCount counts resends of the request, as in onExceptionImpl. The broker is chosen again by
        // the producer itself, with no exclusion of the one that failed.
        int resendCount = curTimes.incrementAndGet();
        // The producer picks the broker with no arguments, and the instance then supplies its
        // address.
        if (needRetry && resendCount <= timesTotal) {
            TopicBrokerInfo messageQueue =
                    producer.selectOneMessageQueueForTopicPublishInfo();
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}", resendCount, addr);
            try {
                // A failed requester registration is logged and turned into
                // RemotingTooMuchRequestException, which the catch below retries.
                if (!producer.clientRegisterToBroker(messageQueue, producer)) {
                    log.error("JMSClient [" + producer.getProducerId() + "] register broker [" + addr
                            + "] fail !");
                    throw new RemotingTooMuchRequestException(
                            "JMSClient [" + producer.getProducerId() + "] register broker ["
                                    + addr + "] fail !");
                }
                sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal,
                        curTimes, instance, producer);
            } catch (InterruptedException e1) {
                // An interrupt ends retrying; every other failure below is retried while the
                // counter allows it.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,
                        false, producer);
            } catch (RemotingConnectException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,
                        true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,
                        true, producer);
            } catch (RemotingException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,
                        true, producer);
            }
        } else {
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }


    private void onExceptionImpl(final String brokerId,
            final Message msg,
            final long timeoutMillis, final RemotingCommand request,
            final SendCallback sendCallback, final TopicPublishInfo topicPublishInfo,
            final JMSClientInstance instance,
            final int timesTotal, final AtomicInteger curTimes, final Exception e,
            final boolean needRetry,
            final JMSProducerInner producer) {
        // Same counting as the batch path: resendCount counts resends, so retryTimesWhenSendFailed = 0
        // gives no resend at all.
        int resendCount = curTimes.incrementAndGet();
        // Both conditions must hold. A reply error other than not-registered arrives with
        // needRetry false and is reported at once. A retryable error is resent only while the
        // count stays within retryTimesWhenSendFailed.
        if (needRetry && resendCount <= timesTotal) {
            String retryBrokerName = brokerId;
            TopicBrokerInfo messageQueue = null;
            if (topicPublishInfo != null) {
                // 重新选择一个broker
                TopicBrokerInfo mqChosen =
                        producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo,
                                instance.getClientConfig().getUserProxy(), brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}", resendCount,
                    msg.getTopicOrQueue(), addr, retryBrokerName);
            try {
                if (!producer.producerRegisterToBroker(messageQueue, producer)) {
                    throw new RemotingTooMuchRequestException(
                            "producer [" + producer.getProducerId() + "] register broker [" + addr
                                    + "] fail !");
                }
                // A fresh opaque id for the reused request object, as in the batch path.
                request.setOpaque(RemotingCommand.createNewRequestId());
                sendMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal,
                        curTimes, retryBrokerName, topicPublishInfo, instance, producer);
            } catch (InterruptedException e1) {
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                // A connect failure marks the previously used broker, not the newly chosen one, as
                // failed with 3000 ms before trying again.
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                // Unlike the batch path, a failed registration or overload here stops retrying:
                // needRetry false sends the exception to the callback on the nested call.
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingException e1) {
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo,
                        instance, timesTotal, curTimes, e1, true, producer);
            }
        } else {
            try {
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Maps a batch reply to a result or an exception. Success with an ack whose batch id matches
     * gives SEND_OK. Success with no ack, or with another batch id, gives SEND_FAILED: for
     * example, batch 42 acknowledged as 41. Any other status throws JMSBrokerException, which is
     * how the async path spots a producer that is not registered.
     */
    private SendBatchResult processSendBatchResponse(BatchMessage msg, RemotingCommand response) throws JMSBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBClientBatchPushMsgAck messageAck = (ClientMessageData.CBClientBatchPushMsgAck) response.getMessage();
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else if (msg.getBatchId() != messageAck.getBatchID()) {
                sendStatus = SendStatus.SEND_FAILED;
            }
            SendBatchResult sendResult = new SendBatchResult(sendStatus, String.valueOf(msg.getBatchId()));
            return sendResult;
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Success with a requestor id and data yields SEND_OK with the replier's bytes. Success
     * missing the ack, the id or the data yields SEND_FAILED with an empty producer id and a null
     * body. Any other status throws JMSBrokerException.
     */
    private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response) throws JMSBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBRequestorResp messageAck = (ClientMessageData.CBRequestorResp) response.getMessage();
            String producerId = "";
            byte[] body = null;
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else if (messageAck.getRequestorID() != null && messageAck.getData()!=null) {
                producerId = messageAck.getRequestorID();
                body = messageAck.getData().toByteArray();
            }
            else {
                sendStatus = SendStatus.SEND_FAILED;
            }
            SendRequestResult sendResult = new SendRequestResult(sendStatus, producerId, body);
            return sendResult;
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Success with an ack that echoes the same message id gives SEND_OK. A missing ack or a
     * different id, say sent A and acked B, gives SEND_FAILED. Any other status throws
     * JMSBrokerException. The message id must not be null, since equals is called on it.
     */
    private SendResult processSendResponse(Message msg, RemotingCommand response) throws JMSBrokerException{
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.MessageAck messageAck = (ClientMessageData.MessageAck) response.getMessage();
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else if (!msg.getMsgId().equals(messageAck.getMsgID())) {
                sendStatus = SendStatus.SEND_FAILED;
            }
            SendResult sendResult = new SendResult(sendStatus, msg.getMsgId());
            return sendResult;
        } else {
            throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Passes a batch size and timeout to the remoting client's take; the messages returned come
     * from the remoting client, not from a request sent here.
     */
    public List<RequestMessage> takeMessages(final int batchSize, long timeoutMillis) {
        return this.remotingClient.takeMessages(batchSize, timeoutMillis);
    }

    /**
     * Async form of the take; results reach pullCallback from the remoting client.
     */
    public void takeMessages(final int batchSize, final InvokePullCallback pullCallback, long timeoutMillis) {
        this.remotingClient.takeAsyncMessages(batchSize, pullCallback, timeoutMillis);
    }

    /**
     * Asks a broker for the offset at a point in time, with the request built from the pull
     * request under CB_REQ_GET_OFFSET_BY_TIME. A null reply throws code 0 here;
     * processGetOffsetResponse judges everything else.
     */
    public PullResult getMinOffset(final String addr, final PullMessageRequest pullMessageRequest, final long timeoutMillis) throws RemotingException, InterruptedException, JMSBrokerException {
        RollbackByTimeRequest commonMessage = MessageUtils.buildGetMinOffset(pullMessageRequest, CB_REQUEST.CB_REQ_GET_OFFSET_BY_TIME);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new JMSBrokerException(0 , "拉取消息响应为空");
        }
        return processGetOffsetResponse(response);
    }

    /**
     * Pulls ordinary messages. ONEWAY is not supported: with assertions on it fails, and otherwise
     * null comes back with nothing sent. ASYNC returns null and reports through pullCallback,
     * while SYNC returns the result.
     */
    public PullResult pullMessage(final String addr, final PullMessageRequest pullMessageRequest, final long timeoutMillis,
                                  final CommunicationMode communicationMode, final PullCallback pullCallback) throws RemotingException, JMSBrokerException, InterruptedException {
        PullMessageReq commonMessage = MessageUtils.buildMessage(pullMessageRequest, CB_REQUEST.CB_REQ_PULL_MESSAGE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch(communicationMode)
        {
            case ONEWAY:
                assert false;
                return null;
            case ASYNC:
                this.pullMessageAsync(addr, request, timeoutMillis, pullCallback);
                return null;
            case SYNC:
                return this.pullMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;

        }
        return null;
    }

    /**
     * Queries priority offsets; this path is always synchronous.
     */
    public QueryOffsetsResult queryOffsets(final String addr, final QueryOffsetsRequest queryOffsetsRequest, final long timeoutMillis) throws RemotingException, InterruptedException, JMSBrokerException
    {
        QueryOffsetsReq commonMessage = MessageUtils.buildMessage(queryOffsetsRequest, CB_REQUEST.CB_REQ_QUERY_PRIOR_OFFSETS);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        return this.queryOffsetsSync(addr,request,timeoutMillis);
    }

    private QueryOffsetsResult queryOffsetsSync(String addr, RemotingCommand request, long timeoutMillis) throws RemotingConnectException,
                                                                                                    RemotingSendRequestException,
                                                                                                    RemotingTimeoutException,
                                                                                                    InterruptedException,
                                                                                                    JMSBrokerException
    {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new JMSBrokerException(0, "查询消息所有权响应为空");
        }
        return processQueryOffsetsResponse(response);
    }

    /**
     * A success reply must carry a CBTopicQueryPriorityResponse, whose message type and
     * max-priority offset list are copied into the result. A missing body throws code 0, and any
     * other status throws with the broker's code and remark.
     */
    private QueryOffsetsResult processQueryOffsetsResponse(RemotingCommand response) throws JMSBrokerException {
        if(response == null)
        {
            throw new JMSBrokerException(0,"查询消息所有权响应为空");
        }
        if(ResponseCode.BN_SUCCESS.ordinal()== response.getStatusCode())
        {
            ClientMessageData.CBTopicQueryPriorityResponse queryPriorityResponse = (ClientMessageData.CBTopicQueryPriorityResponse)response.getMessage();
            if(queryPriorityResponse==null)
            {
                throw new JMSBrokerException(0,"查询消息所有权响应消息体为空");
            }
            QueryOffsetsResult queryOffsetsResult = new QueryOffsetsResult();
            queryOffsetsResult.setMessageType(queryPriorityResponse.getMessageType());
            // 设置查询消息所有权Offset列表
            queryOffsetsResult.setMaxPriorityOffsets(queryPriorityResponse.getMaxPriorityOffsetList());
            return queryOffsetsResult;
        }
        throw new JMSBrokerException(response.getStatusCode(),response.getRemark());
    }

    /**
     * File pull sends the same pull command as pullMessage. processPullFileResponse then uses the
     * reply's command type to tell file replies from message replies. The modes behave as in
     * pullMessage.
     */
    public PullFileResult pullFileMessage(final String addr, final PullMessageRequest pullMessageRequest, final long timeoutMillis,
                                          final CommunicationMode communicationMode, final PullFileCallback pullFileCallback) throws RemotingException, JMSBrokerException, InterruptedException {

        PullMessageReq commonMessage = MessageUtils.buildMessage(pullMessageRequest, CB_REQUEST.CB_REQ_PULL_MESSAGE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch(communicationMode)
        {
            case ONEWAY:
                assert false;
                return null;
            case ASYNC:
                this.pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
                return null;
            case SYNC:
                return this.pullFileMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;

        }
        return null;
    }

    /**
     * Downloads part of a file synchronously; processDownloadFileResponse, not this method,
     * rejects a null reply.
     */
    public DownloadResponse downloadFileMessage(final String addr, final DownloadRequest downloadRequest, final long timeoutMillis) throws RemotingException, JMSBrokerException, InterruptedException
    {
        DownloadFileRequest commonMessage = MessageUtils.buildDownloadMessage(downloadRequest, CB_REQUEST.CB_REQ_DOWNLOAD_FILE);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        return processDownloadFileResponse(response);
    }

    /**
     * Async pull. A reply is parsed and passed to onSuccess. A parse error, or an exception thrown
     * by onSuccess itself, goes to onException, so one pull can see both calls. A missing reply is
     * reported, with the address and request in the message, as a send failure, a timeout or an
     * unknown cause.
     */
    private void pullMessageAsync(
            final String addr, final RemotingCommand request, final long timeoutMillis, final PullCallback pullCallback
    ) throws RemotingException, InterruptedException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    try {
                        PullResult pullResult = processPullResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new JMSClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new JMSClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
                                responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new JMSClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request, responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * File counterpart of pullMessageAsync, with the same reporting rules; it parses through
     * processPullFileResponse.
     */
    private void pullFileMessageAsync(
            final String addr, final RemotingCommand request, final long timeoutMillis, final PullFileCallback pullCallback
    ) throws RemotingException, InterruptedException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    try {
                        PullFileResult pullResult = processPullFileResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new JMSClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new JMSClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
                                responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new JMSClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request, responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * Reads an offset-by-time reply. A pull or consume-file command type in the reply means no
     * offset came back, giving NO_NEW_MSG. Success with an offset of 0 or more gives FOUND with
     * that offset and its timestamp. Success with a negative offset, say -1, falls out of the
     * block and throws JMSBrokerException carrying the success status code.
     */
    private PullResult processGetOffsetResponse(RemotingCommand response) throws  JMSBrokerException {
        if (response == null) {
            throw new JMSBrokerException(2, "获取Offset响应为空");
        }
        if (response.getCommandType() == CB_RESPONSE.CB_RSP_CONSUME_FILE || response.getCommandType() == CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            ClientMessageData.CBGetOffsetByTimeResponse cbGetOffsetByTimeResponse = (ClientMessageData.CBGetOffsetByTimeResponse) response.getMessage();
            if (cbGetOffsetByTimeResponse == null) {
                throw new JMSBrokerException(2, "获取Offset响应为空");
            }
            if (cbGetOffsetByTimeResponse.getOffset() >= 0) {
                pullStatus = PullStatus.FOUND;
                return new PullResult(pullStatus,cbGetOffsetByTimeResponse.getOffset(),cbGetOffsetByTimeResponse.getTimeStamp());
            }
        }
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());

    }

    /**
     * Turns a message-pull reply into a PullResult. A consume-file reply means there are no
     * buffered messages and gives NO_NEW_MSG, and any command other than pull-message throws code
     * -1. Success with messages gives FOUND, while BN_INVALID_ARGUMENT and BN_MESSAGE_NOT_FOUND
     * give a bare NO_NEW_MSG. Any other status throws.
     */
    private PullResult processPullResponse(RemotingCommand response) throws  JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "拉取Buff消息响应为空");
        }
        if (response.getCommandType() == CB_RESPONSE.CB_RSP_CONSUME_FILE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        }
        else if (response.getCommandType() != CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            throw new JMSBrokerException(-1, "没有buff消息！commandType 【" + response.getCommandType() + "】");
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            ClientMessageData.CBBrokerPushMsg pushMsg = (ClientMessageData.CBBrokerPushMsg) response.getMessage();
            if (pushMsg == null) {
                throw new JMSBrokerException(0, "拉取Buff消息响应消息体为空");
            }
            List<MessageExt> messageExtList = new ArrayList<MessageExt>();
            // An empty list keeps NO_NEW_MSG but still returns the full result below, so the
            // consumer gets the queue offsets even when nothing is new.
            if (pushMsg.getMessagesList().size() > 0) {
                pullStatus = PullStatus.FOUND;
                List<ClientMessageData.MessageBuffer> bufferList = pushMsg.getMessagesList();
                for (ClientMessageData.MessageBuffer messageBuffer : bufferList) {
                    MessageExt messageExt = new MessageExt();
                    // The encrypted flag in the header selects the setBody overload that marks the
                    // body as encrypted; every other value uses the plain one.
                    if(messageBuffer.getMsgHeader().getEncryptType() == MessageEncryptType.Encrypted.getValue())
                    {
                        messageExt.setBody(messageBuffer.getData().toByteArray(),true);
                    }
                    else
                    {
                        messageExt.setBody(messageBuffer.getData().toByteArray());
                    }
                    messageExt.setMsgId(messageBuffer.getMsgHeader().getMsgID());//设置消息ID
                    // Custom attributes are parsed only when present and non-empty. A parse
                    // failure aborts the whole pull with code 0, so messages already converted in
                    // this batch are discarded too.
                    if(messageBuffer.getMsgAttr()!=null && !messageBuffer.getMsgAttr().getAttrData().isEmpty())//设置自定义属性键值对
                    {
                        try {
                            Map<String, Object> properties = MessagePropertiesUtil.getProperties(messageBuffer.getMsgAttr().getAttrData().toByteArray());
                            messageExt.setAttr(properties);
                        }
                        catch(Exception e)
                        {
                            log.error("parse message id {} properties error,cause:{}",messageExt.getMsgId(),e.getMessage());
                            throw new JMSBrokerException(0, "拉取Buff消息自定义属性不合法");
                        }
                    }
                    // 附加消息头中的特定属性
                    messageExt.getProperties().put("EXPIRY",String.valueOf(messageBuffer.getMsgHeader().getExpiry()));
                    // These header values are stored as decimal strings, so a priority of 4 is
                    // read back as the string 4.
                    messageExt.getProperties().put("PERSISTENCE",String.valueOf(messageBuffer.getMsgHeader().getPersistence()));
                    messageExt.getProperties().put("PRIORITY",String.valueOf(messageBuffer.getMsgHeader().getPriority()));
                    // The remaining header fields, including queue id, broker id, consume queue
                    // offset and commit log offset, are copied as typed values.
                    messageExt.setTopicOrQueue(messageBuffer.getMsgHeader().getTopicName());
                    messageExt.setTime(messageBuffer.getMsgHeader().getTime());
                    messageExt.setSrcNode(messageBuffer.getMsgHeader().getSrcNode());
                    messageExt.setProofIndex(messageBuffer.getMsgHeader().getProofIndex());
                    messageExt.setConsumeQueueOffset(messageBuffer.getMsgHeader().getConsumeQueueOffset());
                    messageExt.setQueueID(messageBuffer.getMsgHeader().getQueueID());
                    messageExt.setCluster(messageBuffer.getMsgHeader().getCluster());
                    messageExt.setDomain(messageBuffer.getMsgHeader().getDomain());
                    messageExt.setBrokerId(messageBuffer.getMsgHeader().getBrokerId());
                    messageExt.setCommitLogOffset(messageBuffer.getMsgHeader().getCommitLogOffset());
                    messageExtList.add(messageExt);
                }
            }
            // The status code from the push message body is passed on alongside the client,
            // consumer, group, topic, queue and offsets, for FOUND and NO_NEW_MSG alike.
            return new PullResult(pullStatus, pushMsg.getClientID(), pushMsg.getConsumerID(), pushMsg.getGroupName(), pushMsg.getTopic(), pushMsg.getQueueID(),
                    pushMsg.getMinConsumeQueueOffset(), pushMsg.getMaxConsumeQueueOffset(), pushMsg.getConsumeHistoryOffset(), pushMsg.getDomain(), pushMsg.getStatusCode(), messageExtList);
        } else if (ResponseCode.BN_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        } else if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        }
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());

    }

    /**
     * Maps a download reply. Success needs a CBDownloadResponse body. Empty data becomes null
     * rather than an empty array, and the message id, consumer id, file id and begin and end
     * offsets are copied. A null reply or a missing body throws code 0, and other statuses throw
     * with the broker's code.
     */
    private DownloadResponse processDownloadFileResponse(RemotingCommand response) throws JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "下载文件消息响应为空");
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBDownloadResponse fileResponse = (ClientMessageData.CBDownloadResponse) response.getMessage();
            if (fileResponse == null) {
                throw new JMSBrokerException(0, "下载文件消息响应消息体为空");
            }
            DownloadResponse downloadResponse = new DownloadResponse();
            byte[] data=null;
            if(fileResponse.getData()!=null && !fileResponse.getData().isEmpty())
            {
                data = fileResponse.getData().toByteArray();
            }
            downloadResponse.setMsgId(fileResponse.getMsgID());
            downloadResponse.setConsumereId(fileResponse.getConsumerID());
            downloadResponse.setBeginFileOffset(fileResponse.getBeginFileOffset());
            downloadResponse.setEndFileOffset(fileResponse.getEndFileOffset());
            downloadResponse.setFileId(fileResponse.getFileID());
            downloadResponse.setData(data);
            return downloadResponse;
        }
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());

    }

    /**
     * Turns a file-pull reply into a PullFileResult. BN_MESSAGE_NOT_FOUND is checked before the
     * command type, so it gives NO_NEW_MSG for any reply. A pull-message reply also gives
     * NO_NEW_MSG, and any command other than consume-file throws code -1 with the remark. Success
     * gives FOUND only when the data is non-empty.
     */
    private PullFileResult processPullFileResponse(RemotingCommand response) throws JMSBrokerException, RemotingCommandException {
        if (response == null) {
            throw new JMSBrokerException(0, "拉取文件消息响应为空");
        }
        if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        }
        if (response.getCommandType() == CB_RESPONSE.CB_RSP_PULL_MESSAGE) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        }
        else if (response.getCommandType() != CB_RESPONSE.CB_RSP_CONSUME_FILE) {
            throw new JMSBrokerException(-1, "commandType 【" + response.getCommandType() + "】" + response.getRemark());
        }
        if (ResponseCode.BN_SUCCESS.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            ClientMessageData.CBConsumeFileResponse fileResponse = (ClientMessageData.CBConsumeFileResponse) response.getMessage();
            if (fileResponse == null) {
                throw new JMSBrokerException(0, "拉取文件消息响应为空");
            }

            byte[] data = null;
            // Example: a reply with empty data keeps NO_NEW_MSG and null data, but still returns
            // the header, attributes, sizes, hash and offsets.
            if (fileResponse.getData() != null && !fileResponse.getData().isEmpty()) {
                data = fileResponse.getData().toByteArray();
                pullStatus = PullStatus.FOUND;
            }

            // Attributes stay null when the reply carries none.
            Map<String, Object> attr = null;
            if (fileResponse.getMsgAttr() != null && !fileResponse.getMsgAttr().getAttrData().isEmpty()) {
                attr = MessageUtils.transforAttr(fileResponse.getMsgAttr());
            }
            // The converted header supplies the message id passed into the result.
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
                    messageHeader.getMsgID()  ,
                    data,
                    fileResponse.getMinConsumeQueueOffset(),
                    fileResponse.getMaxConsumeQueueOffset(),
                    fileResponse.getConsumeHistoryOffset());
        } else if (ResponseCode.BN_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        } else if (ResponseCode.BN_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        }
        throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
    }

    /**
     * Blocking pull; a null reply throws code 0 before any parsing.
     */
    private PullResult pullMessageSync(final String addr, final RemotingCommand request, final long timeoutMillis
    ) throws RemotingException, InterruptedException, JMSBrokerException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new JMSBrokerException(0 , "拉取消息响应为空");
        }
        return processPullResponse(response);
    }

    /**
     * Blocking file pull, with the same null handling.
     */
    private PullFileResult pullFileMessageSync(final String addr, final RemotingCommand request, final long timeoutMillis
    ) throws RemotingException, InterruptedException, JMSBrokerException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new JMSBrokerException(0 , "拉取文件消息响应为空");
        }
        return processPullFileResponse(response);
    }

    /**
     * Uses the same topic-query command as queryTopicExist, but with the pattern in the topic
     * field and the reply body read as a CNTopicQueryResponse. Only the topic names are kept. A
     * null or empty list gives an empty result, and an error status logs and throws.
     */
    public List<String> queryTopicByRegex(String addr,String clientId,String topicRegex,String zoneName,int timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, JMSClientException
    {
        List<String> topicList=new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(zoneName);
        buildMessage.setTopicOrQueue(topicRegex);
        CommonMessage commonMessage = MessageUtils.buildMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response!=null;
        if(ResponseCode.BN_SUCCESS.ordinal()!=response.getStatusCode())
        {
            log.error("queryTopicByRegex topicRegex [{}] zoneName [{}]  to manager [{}] exception {}",new Object[]{topicRegex,zoneName,addr,"错误码statusCode :"+response.getStatusCode() +"，异常信息:"+response.getRemark()});
            throw new JMSClientException(response.getStatusCode(),response.getRemark());
        }
        ClientMessageData.CNTopicQueryResponse queryResponse = (ClientMessageData.CNTopicQueryResponse)response.getMessage();
        List<ClientMessageData.CNTopicZoneDataInfo> topicInfoList = queryResponse.getTopicInfoList();
        if (CollectionUtils.isNotEmpty(topicInfoList)) {
            topicInfoList.forEach(o-> topicList.add(o.getTopicName()));
        }
        return topicList;
    }

    /**
     * Looks up the broker that serves a service, for requesters or for repliers. The command code,
     * 9 or 13, comes from the register type and decides which ack type is read. A null reply
     * returns an empty set, and an error status throws JMSBrokerException. At most one broker is
     * added, so the set holds zero or one entry.
     */
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname, String clientId, String addr, String domain, ClientRegisterType registerType, long timeoutMillis) throws JMSBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList = new HashSet<>();
        BuildMessage buildMessage = new BuildMessage();
        int commandType = getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage =
                MessageUtils.bulidRequestReplyMessage(buildMessage, svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response != null) {
            if (ResponseCode.BN_SUCCESS.ordinal() != response.getStatusCode()) {
                throw new JMSBrokerException(response.getStatusCode(), response.getRemark());
            }
            log.info("query service [{}] exist to manager [{}] success", svcname,addr);
            switch (commandType) {
                case 9:
                    ClientMessageData.CNRouteRequestorAck cnRouteRequestorAck = (ClientMessageData.CNRouteRequestorAck) response.getMessage();
                    if (cnRouteRequestorAck != null) {
                        ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteRequestorAck.getBrokerInfo();
                        if (ackBrokerInfo != null) {
                            BrokerInfo brokerInfo = new BrokerInfo();
                            brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                            // The IPv6 field is filled from the IPv4 int through IpUtils.IntToIp,
                            // not from the reply's own ipaddr6 as getBrokerInfo does.
                            brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                            brokerInfo.setPort(ackBrokerInfo.getPort());
                            infoList.add(brokerInfo);
                        }
                    }
                    break;
                case 13:
                    ClientMessageData.CNRouteReplierAck cnRouteReplierAck = (ClientMessageData.CNRouteReplierAck) response.getMessage();
                    if (cnRouteReplierAck != null) {
                        ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteReplierAck.getBrokerInfo();
                        if (ackBrokerInfo != null) {
                            BrokerInfo brokerInfo = new BrokerInfo();
                            brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                            brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                            brokerInfo.setPort(ackBrokerInfo.getPort());
                            infoList.add(brokerInfo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return infoList;
    }

    /**
     * REQUEST_CLUSTER maps to 9, and REPLY_CLUSTER and every other value map to 13. A null
     * register type throws NullPointerException, as any switch on a null enum does.
     */
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType) {
        switch (registerType) {
            case REPLY_CLUSTER:
                return 13;
            case REQUEST_CLUSTER:
                return 9;
            default:
                return 13;
        }
    }
}
