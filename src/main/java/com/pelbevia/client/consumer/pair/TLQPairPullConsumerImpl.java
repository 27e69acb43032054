/*
 * Connects the public TLQPairPullConsumer to the shared pull logic in TLQPullConsumerAbstract.
 * Each pull method calls an inherited *Impl method with PullType.PullContinue and passes this
 * object as the TLQConsumerPullInner, which gives that logic its consumer details. The overridden
 * getters forward to the stored TLQPairPullConsumer on each call instead of copying values, so the
 * facade's current settings are the ones used. Start and shutdown also pass this object to the
 * inherited lifecycle methods.
 */
package com.pelbevia.client.consumer.pair;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class TLQPairPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {
    private static Logger log = LoggerFactory.getLogger(TLQPairPullConsumerImpl.class);
    /**
     * The facade that owns this impl; every overridden getter reads from it.
     */
    private final TLQPairPullConsumer defaultMQPullConsumer;

    public TLQPairPullConsumerImpl(TLQPairPullConsumer defaultMQPullConsumer) {
       this.defaultMQPullConsumer=defaultMQPullConsumer;
    }

    public PullResult pullMessage(final long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Passes this as the inner consumer, so the inherited pull code reads group, id, mode and
        // buffer size through the getters below.
        PullResult pullResult =this.pullMessageSyncImpl(PullType.PullContinue,consumerOffset,this,maxNums,timeout);
        return pullResult;
    }
    public void pullMessageAsync(long consumerOffset, int maxNums, final PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Asynchronous counterpart of pullMessage; the result goes to pullCallback rather than
        // being returned.
        this.pullMessageAsyncImpl(PullType.PullContinue,consumerOffset,this,maxNums,pullCallback,timeout);
    }

    public DownloadResult pullFileMessage(String downloadPath, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // File pulls take no message count and always use offset -1.
        return this.pullFileMessageSyncImpl(downloadPath,PullType.PullContinue,-1,this,timeout);
    }

    public void pullFileMessageAsnyc(String downloadPath, long timeout, final DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Asynchronous file pull that reports to callback instead of returning a DownloadResult.
        pullFileMessageAsyncImpl(downloadPath,PullType.PullContinue,-1,this,timeout,callback);
    }
    @Override
    public String getConsumerGroupName() {
        // Read from the facade on every call, so a group changed there is seen here.
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        // Always 1, because the facade has no setter for it.
        return this.defaultMQPullConsumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return this.defaultMQPullConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        // The domain comes from the facade's inherited configuration.
        return this.defaultMQPullConsumer.getDomain();
    }

    @Override
    public boolean autoCommit() {
        // Reflects the facade's autoCommit flag, which is true unless setAutoCommit(false) was
        // called.
        return this.defaultMQPullConsumer.isAutoCommit();
    }
    public TLQPairPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    public void shutdown() {
        // Hands this inner consumer to the inherited shutdown.
        shutdown(this);
    }

    public void start() throws TLQClientException {
        // Starts the inherited machinery with the facade's client config and this object as the
        // inner consumer.
        start(getDefaultMQPullConsumer().getClientConfig(),this);
    }

    @Override
    public int getRecvBufSize() {
        return this.defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        // Always returns null, so no subscribe type comes from this consumer.
        return null;
    }

    @Override
    public ProtocolType getProtocolType() {
        // Taken from the facade's inherited configuration.
        return this.defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.defaultMQPullConsumer.getClientRegisterType();
    }
}
