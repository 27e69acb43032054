package com.daldario.client.light.producer.topic;

import com.daldario.client.common.BreakPointState;
import com.daldario.client.common.ClientType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.producer.SendBatchResult;
import com.daldario.client.producer.SendFileResult;
import com.daldario.client.producer.SendResult;
import com.daldario.client.producer.topic.JMSTopicProducer;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * 轻量级方案
 */
public class JMSLightTopicProducer
{
    /**
     * Every operation is forwarded to this one delegate, so the light producer holds no send or
     * configuration state of its own.
     */
    protected final transient JMSTopicProducer jmsTopicProducer;
    /**
     * The logger is registered under the JMSTopicProducer category, so any messages logged here
     * would show up under that class name rather than this one.
     */
    private static Logger log = LoggerFactory.getLogger(JMSTopicProducer.class);

    /**
     * Constructor to create JMSTopicProducer.
     */
    public JMSLightTopicProducer()
    {
        // A no-argument instance joins the producer group "DEFAULT_PRODUCER", so every such
        // instance shares that group.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor to create JMSTopicProducer.
     *
     * @param producerGroup Producer group.
     */
    public JMSLightTopicProducer(String producerGroup)
    {
        jmsTopicProducer = new JMSTopicProducer(producerGroup);
        // The client type is set to LIGHT right after construction, before start() can run, so the
        // delegate already knows its type when it starts.
        jmsTopicProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * Start this producer instance. It must be invoked before sending messages.
     *
     * @throws JMSClientException if there is any unexpected error.
     */
    public void start() throws JMSClientException
    {
        // Must be called before any send method; settings made through the setters below should be
        // applied first.
        jmsTopicProducer.start();
    }

    /**
     * This method shuts down this producer instance and releases related resources.
     */
    public void shutdown()
    {
        // Shuts down the shared delegate, so this wrapper cannot send after this call.
        jmsTopicProducer.shutdown();
    }


    /**
     * Send message in synchronous mode.
     *
     * @param msg Message to send.
     * @return {@link SendResult} instance to inform senders details of the deliverable.
     * @throws JMSClientException if there is any client error.
     * @throws RemotingException  if there is any network-tier error.
     * @throws JMSBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    public SendResult send(Message msg)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        return jmsTopicProducer.send(msg);
    }


    /**
     * Same to {@link #send(Message)} with send timeout specified in addition.
     *
     * @param msg     Message to send.
     * @param timeout send timeout.
     * @return {@link SendResult} instance to inform senders details of the deliverable.
     * @throws JMSClientException if there is any client error.
     * @throws RemotingException  if there is any network-tier error.
     * @throws JMSBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    public SendResult send(Message msg, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        return jmsTopicProducer.send(msg, timeout);
    }


    /**
     * Send message in oneway mode, which has no guarantee of delivery.
     *
     * @param msg Message to send.
     * @throws JMSClientException if there is any client error.
     * @throws RemotingException  if there is any network-tier error.
     * @throws JMSBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    public SendResult sendOneway(Message msg)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        // Unlike a plain oneway call, this still returns the delegate's SendResult, which may
        // carry little or no broker detail.
        return jmsTopicProducer.sendOneway(msg);
    }


    /**
     * Same to {@link #sendOneway(Message)} with send timeout specified.
     *
     * @param msg     Message to send.
     * @param timeout send timeout.
     * @throws JMSClientException if there is any client error.
     * @throws RemotingException  if there is any network-tier error.
     * @throws JMSBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    public SendResult sendOneway(Message msg, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        return jmsTopicProducer.sendOneway(msg, timeout);
    }


    /**
     * file message to send.
     *
     * @return file send result.
     * @throws JMSClientException if there is any client error.
     * @throws RemotingException  if there is any network-tier error.
     * @throws JMSBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    public SendFileResult sendFile(FileMessage message, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException
    {
        // Unlike the message sends, this can also throw IOException, raised while the file content
        // is read.
        return jmsTopicProducer.sendFile(message, timeout);
    }

    /**
     * Sends a batch using the delegate's configured batch timeout instead of a timeout from the
     * caller.
     */
    public SendBatchResult sendBatch(Collection<Message> messages)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        // The timeout is read at call time, so a change made on the delegate applies to the next
        // batch.
        return jmsTopicProducer.sendBatch(messages, jmsTopicProducer.getSendBatchMsgTimeout());
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        return jmsTopicProducer.sendBatch(messages, timeout);
    }

    public SendBatchResult sendBatchOneway(Collection<Message> messages)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        // No timeout is given here, so the delegate chooses the oneway batch timeout.
        return jmsTopicProducer.sendBatchOneway(messages);
    }

    public SendBatchResult sendBatchOneway(Collection<Message> messages, long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException
    {
        return jmsTopicProducer.sendBatchOneway(messages, timeout);
    }




    public ProtocolType getProtocolType()
    {
        return jmsTopicProducer.getProtocolType();
    }

    public void setProtocolType(ProtocolType protocolType)
    {
        jmsTopicProducer.setProtocolType(protocolType);
    }

    public String getClientId()
    {
        return jmsTopicProducer.getClientId();
    }

    public void setClientId(String clientId)
    {
        jmsTopicProducer.setClientId(clientId);
    }

    /**
     * Returns whatever the delegate hands back; changes made to that object affect the delegate
     * only if it is not a copy.
     */
    public ClientConfig getClientConfig()
    {
        return jmsTopicProducer.getClientConfig();
    }

    public Integer getDefaultPersistence()
    {
        return jmsTopicProducer.getDefaultPersistence();
    }

    public void setDefaultPersistence(Integer defaultPersistence)
    {
        jmsTopicProducer.setDefaultPersistence(defaultPersistence);
    }

    public Integer getManagerReconnectCount()
    {
        return jmsTopicProducer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount)
    {
        jmsTopicProducer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount()
    {
        return jmsTopicProducer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount)
    {
         jmsTopicProducer.setBrokerReconnectCount( brokerReconnectCount);
    }

    public BreakPointState getBreakPointTrans()
    {
        return jmsTopicProducer.getBreakPointTrans();
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans)
    {
        jmsTopicProducer.setBreakPointTrans(breakPointTrans);
    }

    public int getUserProxy()
    {
        return jmsTopicProducer.getUserProxy();
    }

    /**
     * Unlike the other setters, this one has no "set" prefix, so bean-style setter lookup will not
     * find it.
     */
    public void userProxy(int userProxy)
    {
        jmsTopicProducer.userProxy(userProxy);
    }

    public String getConfigPath()
    {
        return jmsTopicProducer.getConfigPath();
    }

    public void setConfigPath(String configPath)
    {
        jmsTopicProducer.setConfigPath(configPath);
    }

    public String getNamesrvAddr()
    {
        return jmsTopicProducer.getNamesrvAddr();
    }

    /**
     * Can throw JMSClientException, so the delegate may reject the address.
     */
    public void setNamesrvAddr(String namesrvAddr) throws JMSClientException
    {
        jmsTopicProducer.setNamesrvAddr(namesrvAddr);
    }

    public int getClientCallbackExecutorThreads()
    {
        return jmsTopicProducer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads)
    {
        jmsTopicProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public long getPullTimeDelayMillsWhenException()
    {
        return jmsTopicProducer.getPullTimeDelayMillsWhenException();
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException)
    {
        jmsTopicProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
    }

    public String getDomain()
    {
        return jmsTopicProducer.getDomain();
    }

    /**
     * Can throw JMSClientException, so the delegate may reject the domain.
     */
    public void setDomain(String domain) throws JMSClientException
    {
        jmsTopicProducer.setDomain(domain);
    }

    public String getUsername()
    {
        return jmsTopicProducer.getUsername();
    }

    public void setUsername(String username)
    {
        jmsTopicProducer.setUsername(username);
    }

    public String getPassword()
    {
        return jmsTopicProducer.getPassword();
    }

    public void setPassword(String password)
    {
        jmsTopicProducer.setPassword(password);
    }

    public String getNamesrvRestfulAddr()
    {
        return jmsTopicProducer.getNamesrvRestfulAddr();
    }

    public void setNamesrvRestfulAddr(String namesrvRestfulAddr)
    {
        jmsTopicProducer.setNamesrvRestfulAddr(namesrvRestfulAddr);
    }

    public int getHeartbeatInterval()
    {
        return jmsTopicProducer.getHeartbeatInterval();
    }

    public void setHeartbeatInterval(int heartbeatInterval)
    {
        jmsTopicProducer.setHeartbeatInterval(heartbeatInterval);
    }

    public int getRetryTimesWhenSendFailed()
    {
        return jmsTopicProducer.getRetryTimesWhenSendFailed();
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed)
    {
        jmsTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Can throw JMSClientException, so the delegate may reject the size.
     */
    public void setMaxMessageSize(int maxMessageSize) throws JMSClientException
    {
        jmsTopicProducer.setMaxMessageSize(maxMessageSize);
    }

    public int getMaxMessageSize()
    {
        return jmsTopicProducer.getMaxMessageSize();
    }

    /**
     * The value is passed to the delegate as a write limit.
     */
    public void setSpeedLimit(int writeLimit)
    {
         jmsTopicProducer.setSpeedLimit(writeLimit);
    }

    /**
     * The SSL settings below are write-only here: there are no matching getters.
     */
    public void setSslFlag(int sslFlag)
    {
         jmsTopicProducer.setSslFlag( sslFlag);
    }

    public void setSslCertFileName(String certFileName)
    {
         jmsTopicProducer.setSslCertFileName( certFileName);
    }

    public void setSslCAFileName(String caFileName)
    {
        jmsTopicProducer.setSslCAFileName( caFileName);
    }

    public void setSslCertPwd(String certFilePwd)
    {
        jmsTopicProducer.setSslCertPwd( certFilePwd);
    }

}
