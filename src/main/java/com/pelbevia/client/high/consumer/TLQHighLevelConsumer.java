/*
 * Public pull-consumer facade that holds the client settings and passes each operation to a
 * TLQHighLevelConsumerImpl, which the constructor builds with this object so the impl can read
 * them. Its own logic is the set of guards. pullBatchNum is capped at 2000, and pullType is frozen
 * once it is PullOffset. seek is allowed only in PullOffset mode. Manual commits go through only
 * when autoCommit is off and pullType is neither PullOffset nor PullLatest. Per the interface,
 * start must come before the other calls; poll without arguments uses pollTimeoutMillis.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.Collection;
import java.util.Set;

public class TLQHighLevelConsumer extends ClientConfig implements ITLQHighLevelConsumer {
    /**
     * One impl per facade, given this instance; transient keeps it out of default Java
     * serialization.
     */
    private final transient TLQHighLevelConsumerImpl defaultLiteConsumerImpl;
   private String consumerGroup;
    private String consumerId;
    private int putGet = 1; //client 端, 默认1
    private long pollTimeoutMillis = 5000;  //最大通信时间, 默认5000

    private int pullBatchNum = 50;  //不超过2000
    private int recvBufSize = 4 * 1024 * 1024;     //默认4M
    private boolean autoCommit = true;
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
    private ModeType modeType = ModeType.TOPIC;
    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;
    private PullType pullType = PullType.PullContinue;

    public TLQHighLevelConsumer() {
        this("DEFAULT_CONSUMER");
    }

    public TLQHighLevelConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Each instance gets its own id from getRandomUUID(16); with no setter, it stays fixed
        // afterwards.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Created last, so the impl sees consumerGroup and consumerId already set; the field
        // initializers above have also run by this point.
        this.defaultLiteConsumerImpl = new TLQHighLevelConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public int getPullBatchNum() {
        return pullBatchNum;
    }

    public void setPullBatchNum(int pullBatchNum) throws TLQClientException {
        // Only values above 2000 are rejected; for example, 2000 is stored, while 2001 throws and
        // keeps the old value.
        if (pullBatchNum > 2000){
            throw new TLQClientException("pullBatchNum not allowed more than 2000",null);
        }
        this.pullBatchNum = pullBatchNum;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public long getPollTimeoutMillis() {
        return pollTimeoutMillis;
    }

    public void setPollTimeoutMillis(long pollTimeoutMillis) {
        this.pollTimeoutMillis = pollTimeoutMillis;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    public PullType getPullType() {
        return pullType;
    }

    //可使用seek单独设置offset

    public void setPullType(PullType pullType) throws TLQClientException {
        // Tests the current value, not the new one, so moving into PullOffset is allowed. Once
        // set, it can never be changed again, even to PullOffset.
        if(this.pullType == PullType.PullOffset){
            throw new TLQClientException("Cannot modify when pullType is offset",null);
        }
            this.pullType = pullType;
    }

    @Override
    public void start() throws TLQClientException {
        this.defaultLiteConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultLiteConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultLiteConsumerImpl.subscribe(topicName);
    }

    @Override
    public void assign(Collection<TopicBrokerInfo> messageQueues) {
        this.defaultLiteConsumerImpl.assign(messageQueues);
    }

    @Override
    public void seek(TopicBrokerInfo messageQueue, long offset) throws TLQClientException {
        // seek works only after setPullType(PullOffset); any other mode throws before the impl is
        // reached.
        if (pullType != PullType.PullOffset){
            throw new TLQClientException("Only the pullType of offset is allowed to seek", null);
        }
        this.defaultLiteConsumerImpl.seek(messageQueue, offset);
    }

    @Override
    public Set<TopicBrokerInfo> getMessageQueue() throws TLQClientException {
        return this.defaultLiteConsumerImpl.getMessageQueue();
    }

    @Override
    public PullResult poll() throws TLQClientException {
        // Uses the configured pollTimeoutMillis, 5000 by default.
        return this.defaultLiteConsumerImpl.poll(this.getPollTimeoutMillis());
    }

    @Override
    public PullResult poll(long timeoutMs) throws TLQClientException {
        return this.defaultLiteConsumerImpl.poll(timeoutMs);
    }

    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        // With autoCommit on, the default, the call returns without committing anything.
        if( !autoCommit ) {
            // Only pull types other than PullOffset and PullLatest commit, such as the default
            // PullContinue; in those two modes the ack is dropped without error.
            if ((pullType != PullType.PullOffset && pullType != PullType.PullLatest)) {
                this.defaultLiteConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
            }
        }
    }
}
