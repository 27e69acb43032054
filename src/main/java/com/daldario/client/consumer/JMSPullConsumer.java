package com.daldario.client.consumer;

import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.exception.RemotingException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * @Title: 消息接收方PULL模式
 * @Package com.daldario.client.consumer
 */
public interface JMSPullConsumer {

    /**
     * Must succeed before pulling, subscribing or committing acks.
     */
    void start() throws JMSClientException;

    /**
     * 获取主题broker列表
     */
    Set<TopicBrokerInfo> getTopicBrokerInfoList();

    /**
     * Stops the consumer.
     */
    void shutdown();

    /**
     * 按主题表达式订阅
     * @param topicExpress
     * @throws JMSClientException
     */
    void subscribe(String topicExpress) throws JMSClientException;

    /**
     * 基于sql消息过滤
     * @param topicExpress
     * @param sql
     * @throws JMSClientException
     */
    void subscribeBySql(String topicExpress, String sql) throws JMSClientException;

    /**
     * 拉取消息
     * @param type
     * @param consumerId
     * @param timeout
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     */
    PullResult pullMessage(PullType type, long consumerId, int timeout)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    /**
     * 批量拉取消息
     * @param type
     * @param consumerId
     * @param batch
     * @param timeout
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     */
    PullResult pullMessage(PullType type, long consumerId, int batch, long timeout)
            throws JMSClientException, RemotingException,
            JMSBrokerException, InterruptedException;

    /**
     * 异步拉取消息
     * @param type
     * @param consumerId
     * @param timeout
     * @param pullCallback
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     */
    void pullMessage(PullType type, long consumerId, int timeout, PullCallback pullCallback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    /**
     * 异步批量拉取消息
     * @param type
     * @param consumerId
     * @param batch
     * @param pullCallback
     * @param timeout
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     */
    void pullMessage(PullType type, long consumerId, int batch, PullCallback pullCallback, long timeout)
            throws JMSClientException, RemotingException,
            JMSBrokerException, InterruptedException;

    /**
     * 拉取文件
     * @param msgId
     * @param type
     * @param fileId
     * @param timeout 若下载大文件时,需要超过默认超时时间
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    DownloadResult pullFileMessage(String msgId, PullType type, long fileId, long timeout)
            throws JMSClientException, RemotingException,
            JMSBrokerException, InterruptedException, IOException;

    /**
     * 拉取文件
     * @param msgId
     * @param type
     * @param fileId
     * @param timeout 若下载大文件时,需要超过默认超时时间
     * @param callback
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    void pullFileMessage(String msgId, PullType type, long fileId, long timeout, DownloadCallback callback)
            throws JMSClientException, RemotingException,
            JMSBrokerException, InterruptedException, IOException;

    /**
     * 消费端提交ack
     * @param consumerAck
     * @param topicBrokerInfo
     * @throws InterruptedException
     * @throws JMSClientException
     */
    void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo topicBrokerInfo)
            throws InterruptedException, JMSClientException;

    /**
     * 拉取一条优先消息
     * @param offset
     * @param startTime
     * @param timeout
     * @throws InterruptedException
     * @throws RemotingException
     * @throws JMSClientException
     * @throws JMSBrokerException
     * @throws ExecutionException
     */
    PullResult pullOnePriorMessage(long offset, long startTime, long timeout) throws InterruptedException, RemotingException, JMSClientException, JMSBrokerException, ExecutionException;

    /**
     * 拉取归属消息
     * @param offset
     * @param startTime
     * @param timeout
     * @throws InterruptedException
     * @throws RemotingException
     * @throws JMSClientException
     * @throws JMSBrokerException
     * @throws ExecutionException
     */
    PullResult pullOwnershipMessage(int offset, long startTime, long timeout) throws InterruptedException, RemotingException, JMSClientException, JMSBrokerException, ExecutionException;

    /**
     * 按回溯时间拉取消息
     * @param rollBackTime
     * @throws JMSClientException
     * @throws JMSBrokerException
     * @throws RemotingException
     * @throws InterruptedException
     */
    PullResult pullMessageRollBackTime(long rollBackTime) throws JMSClientException, JMSBrokerException, RemotingException, InterruptedException;

    /**
     * 查询优先队列偏移量
     * @param sourceQueueId
     * @param targetQueueId
     * @param timeout
     * @throws JMSClientException
     * @throws RemotingException
     * @throws JMSBrokerException
     * @throws InterruptedException
     */
    QueryOffsetsResult queryPriorityOffsets(long sourceQueueId, long targetQueueId, long timeout)
            throws JMSClientException, RemotingException,
            JMSBrokerException, InterruptedException;

    /**
     * 独占过期模式拉取消息
     * @param type
     * @param consumerId
     * @param timeout
     * @param maxOffset
     * @throws JMSBrokerException
     * @throws RemotingException
     * @throws JMSClientException
     * @throws InterruptedException
     */
    PullResult pullMessageExclusiveExpiry(PullType type, long consumerId, int timeout, int maxOffset)
            throws JMSBrokerException, RemotingException, JMSClientException, InterruptedException;
}
