/*
 * Mutable holder for the per-request fields a client fills in: identity, group, topic or queue,
 * batch and offset figures, addressing, and mode settings. Each getter and setter stores or
 * returns its field unchanged, with no validation. Any value, including null for the object-typed
 * fields, is kept as given. toString renders the fields on one line for logging.
 */
package com.daldario.client.remoting.common;

import com.daldario.client.common.ModeType;

/**
 * No constructor is declared, so a new instance has every int at 0, every long at 0L, and every
 * String, modeType and requestId at null until its setters run. Nothing is synchronized, so an
 * instance shared between threads needs coordination by its callers.
 */
public class CommonMessage {

    private int verNo;
    private int commandType;
    private String clientId;
    private String groupName;
    private String topicOrQueue;
    private String consumerId;
    private String producerID;
    private long batchId;
    /**
     * The only field with an initializer, so an unconfigured message still reports clientType=1
     * rather than 0; setClientType replaces it.
     */
    private int clientType = 1;
    private String domain;
    private int topicType;
    private long identifier;
    private int putGet;
    private int useProxy;
    private int linkId;
    /**
     * An enum reference, so unlike the int fields beside it this one starts as null, and toString
     * then prints null.
     */
    private ModeType modeType;
    private int consumeFlag;
    /**
     * The address is held twice in different types: as an int here and as a String in ipaddr6.
     * Nothing ties the two together, so setting one leaves the other unchanged.
     */
    private int ipaddr;
    private int port;
    private String ipaddr6;
    /**
     * The name is kept as spelled in its getter and setter too, so callers must use getRuleFlage
     * and setRuleFlage.
     */
    private int ruleFlage;
    private String svcname;
    private int domainVersion;
    /**
     * These are held as long, so values beyond int range survive; an unset value reads 0L, the
     * same as an explicit zero.
     */
    private long timeStamp;
    private long currentOffset;
    private long maxSize;

    public void setRuleFlage(int ruleFlage){
        this.ruleFlage = ruleFlage;
    }
    public int getRuleFlage(){
        return this.ruleFlage;
    }

    public String getSvcname() {
        return svcname;
    }

    public void setSvcname(String svcname) {
        this.svcname = svcname;
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public int getConsumeFlag() {
        return consumeFlag;
    }

    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(int useProxy) {
        this.useProxy = useProxy;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getProducerID() {
        return producerID;
    }

    public void setProducerID(String producerID) {
        this.producerID = producerID;
    }

    /**
     * Returns the boxed Integer. A caller that unboxes it into an int gets a NullPointerException
     * while requestId has never been set.
     */
    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    /**
     * Java allows a field to be declared after the accessors that use it. This is the only boxed
     * numeric field, so it is the one number that starts as null rather than 0.
     */
    private Integer requestId;

    public int getVerNo() {
        return verNo;
    }

    public void setVerNo(int verNo) {
        this.verNo = verNo;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public int getDomainVersion() {
        return domainVersion;
    }

    public void setDomainVersion(int domainVersion) {
        this.domainVersion = domainVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public long getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Builds a one-line summary for logs. String fields are wrapped in single quotes, so an unset
     * one shows as 'null', while numbers and modeType are printed bare.
     */
    @Override
    public String toString() {
        // requestId is appended last; as an Integer it prints null until set instead of 0.
        return "CommonMessage{" +
                "verNo=" + verNo +
                ", commandType=" + commandType +
                ", clientId='" + clientId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", topicOrQueue='" + topicOrQueue + '\'' +
                ", consumerId='" + consumerId + '\'' +
                ", producerID='" + producerID + '\'' +
                ", batchId=" + batchId +
                ", clientType=" + clientType +
                ", domain='" + domain + '\'' +
                ", topicType=" + topicType +
                ", identifier=" + identifier +
                ", putGet=" + putGet +
                ", useProxy=" + useProxy +
                ", linkId=" + linkId +
                ", modeType=" + modeType +
                ", consumeFlag=" + consumeFlag +
                ", ipaddr=" + ipaddr +
                ", port=" + port +
                ", ipaddr6='" + ipaddr6 + '\'' +
                ", svcname='" + svcname + '\'' +
                ", domainVersion=" + domainVersion +
                ", timeStamp=" + timeStamp +
                ", currentOffset=" + currentOffset +
                ", maxSize=" + maxSize +
                ", requestId=" + requestId +
                '}';
    }
}
