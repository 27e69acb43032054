/*
 * Sends a consumer's broker requests and post-processes what comes back, using the broker and base
 * APIs of the JMSClientInstance passed to the constructor. Each remote method checks that the
 * TopicBrokerInfo is non-null and reports ok(), resolves a broker address, fills a request object
 * through one of the private builders, and hands it to the broker API. When the broker info fails
 * that check, the method throws a JMSClientException with response code 10005;
 * getMinOffsetKernelImpl instead returns null. Two public helpers then change a PullResult in
 * place: one stamps consumer identity onto it, and the other applies SQL92 filtering and
 * recomputes its offset bounds.
 */
package com.daldario.client.consumer.service;

import com.daldario.client.common.CommunicationMode;
import com.daldario.client.consumer.PullCallback;
import com.daldario.client.consumer.PullFileCallback;
import com.daldario.client.consumer.PullFileResult;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.QueryOffsetsResult;
import com.daldario.client.consumer.common.ConsumerRelationInfo;
import com.daldario.client.consumer.common.DownloadRequest;
import com.daldario.client.consumer.common.DownloadResponse;
import com.daldario.client.consumer.common.PullMessageRequest;
import com.daldario.client.consumer.common.QueryOffsetsRequest;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.filter.ExpressionMessageFilter;
import com.daldario.client.filter.expression.Expression;
import com.daldario.client.filter.util.ExpressionUtils;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.InvokePullCallback;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.request.common.PullRequestCallback;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 接入层使用这个类来进行消费消息的拉取
 */
@SuppressWarnings("all")
public class PullAPIWrapper {
    private static Logger log = LoggerFactory.getLogger(PullAPIWrapper.class);
    /**
     * Supplies address resolution and both remote APIs, so every request method depends on this
     * one instance; it is fixed at construction.
     */
    private final JMSClientInstance mQClientFactory;
    private final String consumerGroup;

    public PullAPIWrapper(JMSClientInstance mQClientFactory, String consumerGroup) {
        this.mQClientFactory = mQClientFactory;
        this.consumerGroup = consumerGroup;
    }

    /**
     * Sends only the consumer id and timestamp through the two-argument builder. It returns null
     * rather than throwing when the broker info is null or not ok, so callers must null-check the
     * result.
     */
    public PullResult getMinOffsetKernelImpl(long timeStamp,
                                             TopicBrokerInfo topicBrokerInfo,
                                             String consumerId,
                                             long timeoutMillis)
            throws JMSBrokerException, RemotingException, InterruptedException {
        if (null != topicBrokerInfo && topicBrokerInfo.ok()) {
            String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);
            /**
             * 构建获得最小offset请求参数对象
             */
            PullMessageRequest pullMessageRequest = getPullMessageRequest(consumerId,timeStamp);
            PullResult pullResult = mQClientFactory.getJmsClientBrokerApi().getMinOffset(brokerAddr,pullMessageRequest,timeoutMillis);
            return pullResult;
        }
        return null;
    }

    /**
     *
     * @param consumerOffset 本地消息消费进度
     * @param pullNum 本地消费店拉取消息个数（消息消费个数）
     * @param recvBufSize 接收消息最大字节数
     * @param timeoutMillis 拉取消息超时时间
     * @param communicationMode 同/异步拉取消息
     * @param pullCallback 回调接口
     */
    public PullResult pullMessageKernelImpl(TopicBrokerInfo topicBrokerInfo,
                                            long consumerOffset,
                                            String clientId,
                                            String groupName,
                                            String topicOrQueue,
                                            String consumerId,
                                            int pullNum,
                                            int recvBufSize,
                                            long timeoutMillis,
                                            CommunicationMode communicationMode,
                                            PullCallback pullCallback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {


        // Null or not-ok broker info skips this block and ends in the 10005 exception below.
        if (null != topicBrokerInfo && topicBrokerInfo.ok()) {

            // 获取broker节点对应的地址
            String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);
            /**
             * 构建拉取消息请求参数对象
             */
            PullMessageRequest requestHeader = getPullMessageRequest(clientId,consumerId,topicOrQueue,groupName,topicBrokerInfo.getDomain(),pullNum,recvBufSize,consumerOffset);
            // The communication mode and callback are passed straight through, so whether the
            // result arrives here or through pullCallback is decided by the broker API. The domain
            // always comes from topicBrokerInfo here.
            PullResult pullResult = mQClientFactory.getJmsClientBrokerApi().pullMessage(brokerAddr,requestHeader,timeoutMillis,communicationMode,pullCallback);
            return pullResult;
        }

        // 未获取到可用的broker节点
        throw new JMSClientException("topic[" + topicOrQueue + "]对应的broker节点不可用!",null).setResponseCode(10005);
    }

    /**
     * Unlike the other pull methods, this builds no request and resolves no broker address. Broker
     * info is only checked for ok(), and messages are taken through the base API's takeMessages
     * with pullNum and the timeout.
     */
    public PullRequestResult pullRequestMessageKernelImpl(TopicBrokerInfo topicBrokerInfo,
                                       int pullNum,
                                       long timeoutMillis,
                                       CommunicationMode communicationMode,
                                       final PullRequestCallback pullCallback) throws JMSClientException {

        if (null != topicBrokerInfo && topicBrokerInfo.ok()) {
            // Switching on a null communicationMode throws NullPointerException before any case
            // runs.
            switch (communicationMode) {
                // ONEWAY is not served here: with assertions enabled the assert fails, and
                // otherwise null is returned.
                case ONEWAY:
                    assert false;
                    return null;
                case ASYNC:
                    // ASYNC registers a callback and returns null at once, so the caller gets its
                    // result only through pullCallback.
                    mQClientFactory.getJmsClientBaseApi().takeMessages(pullNum, new InvokePullCallback() {
                        @Override
                        public void operationComplete(List<RequestMessage> list) {
                            try {
                                PullStatus pullStatus = PullStatus.FOUND;
                                // A null or empty list reports NO_NEW_MSG and anything else
                                // reports FOUND; the list itself, even null, is passed on
                                // unchanged.
                                if(null == list || list.isEmpty()){ pullStatus = PullStatus.NO_NEW_MSG; }
                                pullCallback.onSuccess(new PullRequestResult(pullStatus,list));
                            } catch (Exception e) {
                                pullCallback.onException(e);
                            }
                        }
                    },timeoutMillis);
                    return null;
                case SYNC:
                    PullStatus pullStatus = PullStatus.FOUND;
                    // SYNC blocks for up to timeoutMillis and maps a null or empty result to
                    // NO_NEW_MSG, just as the async path does.
                    List<RequestMessage> result = mQClientFactory.getJmsClientBaseApi().takeMessages(pullNum,timeoutMillis);
                    if(null == result || result.isEmpty()){ pullStatus = PullStatus.NO_NEW_MSG; }
                    return new PullRequestResult(pullStatus,result);
                // With assertions disabled, an unknown mode breaks out of the switch and reaches
                // the 10005 exception below.
                default:
                    assert false;
                    break;
            }

        }
        throw new JMSClientException("the broker not exist ！", null).setResponseCode(10005);
    }

    /**
     *
     * @param consumeQueOffset 当前消费的队列偏移量
     * @param pullFileCallback 拉取消息文件的回调接口
     */
    public PullFileResult pullFileMessageKernelImpl(TopicBrokerInfo topicBrokerInfo,
                                                    String clientId,
                                                    String groupName,
                                                    String topic,
                                                    String consumerId,
                                                    int pullNum,
                                                    int recvBufSize,
                                                    long consumeQueOffset,
                                                    long timeoutMillis,
                                                    CommunicationMode communicationMode,
                                                    PullFileCallback pullFileCallback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {

        // 判断拉取消息数据的broker节点属性信息
        if (null != topicBrokerInfo && topicBrokerInfo.ok()) {

            // 获取broker节点对应的地址
            String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);
            /**
             * 构建拉取消息请求参数对象
             */
            PullMessageRequest requestHeader = getPullMessageRequest(clientId,consumerId,topic,groupName,topicBrokerInfo.getDomain(),pullNum,recvBufSize,consumeQueOffset);
            // 拉取消息
            PullFileResult pullResult = mQClientFactory.getJmsClientBrokerApi().pullFileMessage(brokerAddr,requestHeader,timeoutMillis,communicationMode,pullFileCallback);

            // Follows the same flow as pullMessageKernelImpl but calls pullFileMessage and returns
            // a PullFileResult. consumeQueOffset fills the request's queue offset through the same
            // eight-argument builder.
            return pullResult;
        }

        // 未获取到可用的broker节点
        throw new JMSClientException("topic[" + topic + "]对应的broker节点不可用!",null).setResponseCode(10005);
    }

    /**
     * 指定消息文件的偏移进行文件的下载
     * @param msgId 文件消息的msgId
     */
    public DownloadResponse downloadFileRequest(TopicBrokerInfo topicBrokerInfo,
                                                String msgId,
                                                String fileName,
                                                String consumerId,
                                                long beginOffset,
                                                long endOffset,
                                                long fileId,
                                                long timeoutMillis)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {

        // 判断拉取消息数据的broker节点属性信息
        if (null != topicBrokerInfo && topicBrokerInfo.ok()) {

            // 获取broker节点对应的地址
            String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

            /**
             * 构建文件下载请求参数对象
             */
            DownloadRequest requestHeader = getDownloadRequest(msgId,fileName,consumerId,beginOffset,endOffset,fileId);
            // 下载文件消息
            DownloadResponse response = mQClientFactory.getJmsClientBrokerApi().downloadFileMessage(brokerAddr,requestHeader,timeoutMillis);

            // beginOffset, endOffset and fileId go to the broker unchecked. The error path below
            // reads the topic from topicBrokerInfo and guards against null, because a null broker
            // info is one way to reach it.
            return response;
        }

        // 未获取到可用的broker节点
        throw new JMSClientException("topic[" + (null == topicBrokerInfo ? null : topicBrokerInfo.getTopicName()) + "]对应的broker节点不可用!",null).setResponseCode(10005);
    }

    /**
     * 底层拉取消息
     */
    public PullResult pullKernelImpl(TopicBrokerInfo messageQueue,
                                      long nextOffset,
                                      String clientId,
                                      String groupName,
                                      String topicOrqueue,
                                      String domain,
                                      String consumerId,
                                      int pullNum,
                                      int recvBufSize,
                                      long timeoutMillis,
                                      CommunicationMode communicationMode,
                                      PullCallback pullCallback)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {

        // 判断拉取消息数据的broker节点属性信息
        if (null != messageQueue && messageQueue.ok()) {
            // Unlike pullMessageKernelImpl, this resolves the address with IpUtils.getAddr instead
            // of the factory. The domain comes from the caller's parameter rather than from the
            // broker info.
            TopicBrokerInfo brokerInfo = messageQueue;
            // 获取broker节点对应的地址
            String brokerAddr = IpUtils.getAddr(brokerInfo);
            /**
             * 构建拉取消息请求参数对象
             */
            PullMessageRequest requestHeader = getPullMessageRequest(clientId,consumerId,topicOrqueue,groupName,domain,pullNum,recvBufSize,nextOffset);
            // 拉取消息
            PullResult pullResult = mQClientFactory.getJmsClientBrokerApi().pullMessage(brokerAddr,requestHeader,timeoutMillis,communicationMode,pullCallback);

           // Returns whatever the broker API gives for this mode, without checking or
           // post-processing it.
           return pullResult;
        }

        // 未获取到可用的broker节点
        throw new JMSClientException("topic[" + topicOrqueue + "]对应的broker节点不可用!",null).setResponseCode(10005);
    }

    /**
     * 获取指定时间内消息的偏移量
     */
    public QueryOffsetsResult queryPriorityOffsets(TopicBrokerInfo messageQueue,
                                      String topicOrqueue,
                                      long startTimeStamp,
                                      long endTimeStamp,
                                      long timeoutMillis)
            throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException {

        // 判断拉取消息数据的broker节点属性信息
        if (null != messageQueue && messageQueue.ok()) {
            // Resolves the address with IpUtils and takes the domain from the broker info. The
            // time window is sent as given, with no check that start is before end.
            TopicBrokerInfo brokerInfo = messageQueue;

            // 获取broker节点对应的地址
            String brokerAddr = IpUtils.getAddr(brokerInfo);
            /**
             * 构建查询偏移量队列头部对象
             */
            QueryOffsetsRequest requestHeader = getQueryOffsetsRequest(topicOrqueue,brokerInfo.getDomain(),startTimeStamp,endTimeStamp);
            // 查询偏移量
            QueryOffsetsResult pullResult = mQClientFactory.getJmsClientBrokerApi().queryOffsets(brokerAddr,requestHeader,timeoutMillis);

            return pullResult;
        }

        // 未获取到可用的broker节点
        throw new JMSClientException("topic[" + topicOrqueue + "]对应的broker节点不可用!",null).setResponseCode(10005);
    }

    /**
     * 构建按时间范围查询消息偏移量的请求参数对象
     */
    private QueryOffsetsRequest getQueryOffsetsRequest(String topicOrqueue, String domain, long startTimeStamp, long endTimeStamp) {
        // Copies only topic, domain and the two timestamps; every other field keeps the
        // QueryOffsetsRequest default.
        QueryOffsetsRequest requestHeader = new QueryOffsetsRequest();
        requestHeader.setTopic(topicOrqueue);
        requestHeader.setDomain(domain);
        requestHeader.setStartTime(startTimeStamp);
        requestHeader.setEndTime(endTimeStamp);

        return requestHeader;
    }

    private DownloadRequest getDownloadRequest(String msgId,
                                               String fileName,
                                               String consumerId,
                                               long beginOffset,
                                               long endOffset,
                                               long fileId) {
        // Plain field copy. No check links beginOffset to endOffset or validates fileId.
        DownloadRequest requestHeader = new DownloadRequest();
        requestHeader.setMsgId(msgId);
        requestHeader.setFileName(fileName);
        requestHeader.setConsumerId(consumerId);
        requestHeader.setBeginOffset(beginOffset);
        requestHeader.setEndOffset(endOffset);
        requestHeader.setFileId(fileId);
        return requestHeader;
    }

    /**
     * Used only for the min-offset query. Fields other than the consumer id and timestamp keep
     * their PullMessageRequest defaults.
     */
    private PullMessageRequest getPullMessageRequest(String consumerId, long timeStamp) {
        PullMessageRequest requestHeader = new PullMessageRequest();
        requestHeader.setConsumerId(consumerId);
        requestHeader.setTimeStamp(timeStamp);
        return requestHeader;
    }

    // 使用拉取偏移量初始化原始queueOffset
    private PullMessageRequest getPullMessageRequest(String clientId,String consumerId,String topic,String groupName,String domainId,int pullNum,int recvBufSize,long consumeQueOffset){
        // Shared by the message, file and low-level pull paths, so a change here affects all three
        // request formats.
        PullMessageRequest requestHeader = new PullMessageRequest();
        requestHeader.setClientId(clientId);
        requestHeader.setConsumerId(consumerId);
        requestHeader.setTopic(topic);
        requestHeader.setGroupName(groupName);
        // 需要拉取的消息数量
        requestHeader.setPullNum(pullNum);
        requestHeader.setRecvBufSize(recvBufSize);
        // Every pull built here uses consume flag 0 and queue id 0; only the offset, count and
        // buffer size vary per call.
        requestHeader.setConsumeFlag(0);
        requestHeader.setQueid(0);
        requestHeader.setConsumeQueOffset(consumeQueOffset);
        // The domain is set only when non-empty, so an empty or null domain leaves the request's
        // default value in place.
        if(!Validators.isEmpty(domainId)){
            requestHeader.setDomain(domainId);
        }
        return requestHeader;
    }

    /**
     * Overwrites client id, group, domain and topic with the relation info's values. A null
     * relationInfo leaves pullResult unchanged, while a non-null one requires pullResult to be
     * non-null.
     */
    public void processPullResult(PullResult pullResult,ConsumerRelationInfo relationInfo){
        if(null != relationInfo){
            pullResult.setClientId(relationInfo.getClientId());
            pullResult.setGroupName(relationInfo.getConsumerGroup());
            pullResult.setDomain(relationInfo.getDomain());
            pullResult.setTopic(relationInfo.getTopicOrQueue());
        }
    }

    /**SQL92表达式模式的数据过滤 拉取数据的过滤*/
    public void processFilterPullResult(PullResult pullResult,SubscriptionData subscriptionData){
        // Filtering runs only when the type equals exactly "SQL92" and the expression is
        // non-empty; any other subscription leaves the result untouched. The expression is parsed
        // again on every call.
        if(subscriptionData != null
                && "SQL92".equals(subscriptionData.getExpressionType())
                && !Validators.isEmpty(subscriptionData.getExpression())){
            // 解析sql语句生成表达式
            Expression expression = ExpressionUtils.genExp(subscriptionData.getExpression());
            // The filter is taken from the subscription and used without a null check, so SQL92
            // subscriptions must carry one.
            ExpressionMessageFilter filter = subscriptionData.getFilter();
            List<MessageExt> tmpList = new ArrayList<>();
            // Only FOUND results are filtered, so other statuses keep their original message list
            // and offsets.
            if(PullStatus.FOUND == pullResult.getPullStatus()){
                for(MessageExt messageExt : pullResult.getMsgFoundList()){
                    if(filter.isMatchedByMessage(expression,messageExt)){
                        tmpList.add(messageExt);
                    }
                }
                // When no message matches, the result becomes NO_NEW_MSG and both offset bounds
                // are reset to 0, so nothing filtered out is reported as present.
                if(tmpList.isEmpty()){
                    pullResult.setPullStatus(PullStatus.NO_NEW_MSG);
                    pullResult.setMinConsumeQueueOffset(0);
                    pullResult.setMaxConsumeQueueOffset(0);
                }else{
                    pullResult.setPullStatus(PullStatus.FOUND);
                    // The offset bounds are recomputed from the surviving messages only. For
                    // example, if offsets 5, 7 and 9 arrive and only 7 and 9 match, max becomes 9
                    // and min becomes 7.
                    pullResult.setMaxConsumeQueueOffset(getMaxOrMinToList(tmpList,true));
                    pullResult.setMinConsumeQueueOffset(getMaxOrMinToList(tmpList,false));
                }
                // 重新设置消费者获取的消息集合
                pullResult.setMsgFoundList(tmpList);
            }
        }
    }

    /**
     * Collects each message's consume-queue offset and returns the largest or smallest.
     * Collections.max and min throw on an empty list, so the caller calls this only after the
     * non-empty check; for offsets 12, 4 and 8 it returns 12 when isMax is true and 4 when it is
     * false.
     */
    private long getMaxOrMinToList(List<MessageExt> tmpList, boolean isMax) {
        List<Long> consumerOffset = new ArrayList<>();
        for(MessageExt ext : tmpList){
            consumerOffset.add(ext.getConsumeQueueOffset());
        }

        return isMax ? Collections.max(consumerOffset) : Collections.min(consumerOffset);
    }
}
