/*
 * Push-mode rebalancing: each new pull request is handed straight to the push consumer, and the
 * start offset comes from the consumer's mode and pull type.
 */
package com.daldario.client.consumer.rebalance;

import com.daldario.client.common.ModeType;
import com.daldario.client.consumer.common.PullRequest;
import com.daldario.client.producer.TopicBrokerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class RebalancePushImpl extends RebalanceImpl {
    private static Logger log = LoggerFactory.getLogger(RebalancePushImpl.class);

    @Override
    public void dispatchPullRequest(List<PullRequest> pullRequestList) {
        for (PullRequest pullRequest : pullRequestList) {
            // Requests are handed over one by one in list order, each logged after it is passed
            // on.
            this.consumerInner.executePullRequestImmediately(pullRequest);
            log.info("doRebalance, add a new pull request {}", pullRequest);
        }
    }

    @Override
    public long computePullFromWhere(TopicBrokerInfo messageQueue) {
        // Queue mode always yields -1; topic mode yields -2 for PullLatest, the consumer's
        // configured next offset for PullOffset and -1 for PullContinue, and any other pull type
        // keeps the initial 0.
        long nextOffset = 0;
        ModeType modeType = this.consumerInner.getModeType();
        if(modeType == ModeType.QUEUE){
            nextOffset = -1;
        }else {
            //主题模式
            //获取消费端已经拉取的消息队列offset
            Long lastOffset = this.consumerInner.getPullConsumerOffset().get(messageQueue);
            //根据不同的消费者消费类型
            switch (this.consumerInner.getPullType()){
                case PullLatest:
                    nextOffset = -2;
                    break;
                case PullOffset:
                    nextOffset = this.consumerInner.getNextOffset();
                    break;
                case PullContinue:
                    nextOffset = -1;
                    break;
            }
        }
        return nextOffset;
    }
}
