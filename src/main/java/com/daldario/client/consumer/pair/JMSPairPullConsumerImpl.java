/*
 * Adapter that lets the inherited JMSPullConsumerAbstract pull code serve a JMSPairPullConsumer.
 * Each pull and download method calls an inherited *Impl method with PullType.PullContinue and
 * passes this object as the source of consumer settings. The JMSConsumerPullInner getters read the
 * owning consumer on every call instead of copying values, so changes made on the consumer are
 * seen at once. The rule flag and subscribe type are fixed at 0 and null.
 */
package com.daldario.client.consumer.pair;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.DownloadCallback;
import com.daldario.client.consumer.DownloadResult;
import com.daldario.client.consumer.JMSConsumerPullInner;
import com.daldario.client.consumer.JMSPullConsumerAbstract;
import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class JMSPairPullConsumerImpl extends JMSPullConsumerAbstract implements JMSConsumerPullInner {
    private static Logger log = LoggerFactory.getLogger(JMSPairPullConsumerImpl.class);
    /**
     * Back reference to the public consumer that built this impl. It is final, so one impl serves
     * exactly one consumer.
     */
    private final JMSPairPullConsumer defaultMQPullConsumer;

    public JMSPairPullConsumerImpl(final JMSPairPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * 同步
     */
    public PullResult pullMessage(long consumerOffset, int maxNums,long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Passing this lets the inherited code query group, id, mode and buffer size through the
        // overrides below. Example: the public no-argument pull arrives here as (-1, 1, 10000).
        PullResult pullResult = pullMessageSyncImpl(PullType.PullContinue,consumerOffset, this, maxNums,timeout);
        return pullResult;
    }

    /**
     * 异步
     */
    public void pullMessageAsync(long consumerOffset, int maxNums,PullCallback pullCallback,long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {
        // Takes the same arguments as the synchronous form, plus pullCallback, which receives the
        // outcome.
        pullAsyncImpl(PullType.PullContinue,consumerOffset, this, maxNums,pullCallback,timeout);
    }

    public DownloadResult pullFileMessage(String path,long timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
       // File pulls always start from offset -1 with PullContinue, and no message count is passed.
       return pullFileMessageSyncImpl(path,PullType.PullContinue,-1,this,timeout);
    }

    public void pullFileMessageAsnyc(String path,long timeout,DownloadCallback callback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException {
         pullFileMessageAsyncImpl(path,PullType.PullContinue,-1,this,timeout,callback);
    }

    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return this.defaultMQPullConsumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return defaultMQPullConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return defaultMQPullConsumer.getDomain();
    }

    @Override
    public boolean autoCommit() {
        return defaultMQPullConsumer.isAutoCommit();
    }

    public JMSPairPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }


    /**
     * 停止对象
     */
    public void shutdown() {
        // The inherited shutdown receives this impl as the consumer to stop.
        shutdown(this);
    }

    /**
     * 启动
     */
    public void start() throws JMSClientException {
        // Reads the owning consumer's client config at this moment, so config set on the consumer
        // before start is what this call uses.
        start(this.getDefaultMQPullConsumer().getClientConfig(),this);
    }

    /**
     * 客户端接收buffer size
     */
    @Override
    public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public int getRuleFlage() {
        // A constant 0 for pair pull consumers, independent of any consumer setting.
        return 0;
    }

    @Override
    public SubscribeType getSubscribeType() {

        // Always null, so the inherited code gets no subscribe type from this consumer.
        return null;
    }


    @Override
    public ProtocolType getProtocolType() {
        return defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQPullConsumer.getClientRegisterType();
    }

}
