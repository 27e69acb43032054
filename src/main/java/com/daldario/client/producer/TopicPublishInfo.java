/*
 * Holds the broker entries a topic can be published to and picks one per send by round-robin. A
 * ThreadLocalIndex counter supplies the next index, taken modulo the list size. The retry variant
 * skips the entry whose broker id matches the last one tried. Helpers report whether any entry
 * exists, whether the entries reduce to one distinct broker, and look up a broker id by its string
 * form.
 */
package com.daldario.client.producer;

import com.daldario.client.latency.ThreadLocalIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopicPublishInfo {
    private List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
    /**
     * Counter shared by both select methods, and each call advances it. Because the field is
     * volatile, other threads see a counter swapped in by setSendWhichQueue.
     */
    private volatile ThreadLocalIndex sendWhichQueue = new ThreadLocalIndex();
    private int isNodeChanged; //节点列表是否改变

    public TopicPublishInfo() {

    }

    public int getIsNodeChanged() {
        return isNodeChanged;
    }

    public void setIsNodeChanged(int isNodeChanged) {
        this.isNodeChanged = isNodeChanged;
    }

    public List<TopicBrokerInfo> getTopicBrokerInfos() {
        return topicBrokerInfos;
    }

    public void setTopicBrokerInfos(List<TopicBrokerInfo> topicBrokerInfos) {
        this.topicBrokerInfos = topicBrokerInfos;
    }

    /**
     * Ignores this instance's state and builds a new TopicPublishInfo holding only the given
     * entry, with its own fresh counter.
     */
    public TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo brokerInfo){

        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
        topicBrokerInfos.add(brokerInfo);
        topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
        return topicPublishInfo;
    }

    /**
     * A null list and an empty list both return false. The select methods need at least one entry
     * because they take the index modulo the size.
     */
    public boolean ok() {
        return null != topicBrokerInfos && !topicBrokerInfos.isEmpty();
    }

    public ThreadLocalIndex getSendWhichQueue() {
        return sendWhichQueue;
    }

    public void setSendWhichQueue(ThreadLocalIndex sendWhichQueue) {
        this.sendWhichQueue = sendWhichQueue;
    }

    /**
     * Counts distinct entries through a HashSet, so entries equal under TopicBrokerInfo's equals
     * count once. A null or empty list gives false.
     */
    public boolean isOnlyBroker(){
        Set<TopicBrokerInfo> list =new HashSet<>();
        if(topicBrokerInfos != null && topicBrokerInfos.size() > 0 ){
            list.addAll(topicBrokerInfos);
        }
        return list.size()==1;
    }

    /**
     * Makes up to size attempts and returns the first entry whose broker id, as a string, differs
     * from lastBrokerId. If every attempt hits that broker, for example a list holding only it, it
     * falls back to plain round-robin.
     */
    public TopicBrokerInfo selectOneMessageQueue(final String lastBrokerId) {
        if (lastBrokerId == null) {
            return selectOneMessageQueue();
        } else {
            for (int i = 0; i < topicBrokerInfos.size(); i++) {
                int index = this.sendWhichQueue.getAndIncrement();
                // Example: index 7 over 3 entries gives position 1. Math.abs(Integer.MIN_VALUE)
                // stays negative, so that remainder is -2, and the next check clamps it to 0.
                int pos = Math.abs(index) % this.topicBrokerInfos.size();
                if (pos < 0) {
                    pos = 0;
                }
                TopicBrokerInfo mq = this.topicBrokerInfos.get(pos);
                if (!String.valueOf(mq.getBrokerId()).equals(lastBrokerId)) {
                    return mq;
                }
            }

            return selectOneMessageQueue();
        }
    }

    /**
     * Needs a non-empty list, because with zero entries the modulo throws ArithmeticException.
     */
    public TopicBrokerInfo selectOneMessageQueue() {
        int index = this.sendWhichQueue.getAndIncrement();
        int pos = Math.abs(index) % this.topicBrokerInfos.size();
        if (pos < 0) {
            pos = 0;
        }
        return this.topicBrokerInfos.get(pos);
    }

    /**
     * Compares each broker id's string form with brokerName and returns the first match as a long,
     * or -1 when none matches.
     */
    public long getQueueIdByBroker(final String brokerName) {
        for (int i = 0; i < topicBrokerInfos.size(); i++) {
            TopicBrokerInfo queueData = this.topicBrokerInfos.get(i);
            if(String.valueOf(queueData.getBrokerId()).equals(brokerName)){
                return queueData.getBrokerId();
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        return "TopicPublishInfo{" +
                "topicBrokerInfos=" + topicBrokerInfos +
                ", sendWhichQueue=" + sendWhichQueue +
                ", isNodeChanged=" + isNodeChanged +
                '}';
    }
}
