/*
 * The result of creating or deleting one topic, filled only by its constructors and then read
 * through getters, since the class has no setters.
 */
package com.daldario.client.message.restful;

/**
 * 创建或删除topic结果
 */
public class CreateOrDeleteTopicResult {
    // 是否成功
    private boolean success;
    // topic名称
    private String  topicName;
    // 所属域名
    private String  domainName;
    // 失败时的消息
    private String  message;

    public CreateOrDeleteTopicResult(boolean success, String topicName, String domainName) {
        this.success = success;
        this.topicName = topicName;
        this.domainName = domainName;
    }

    /**
     * Delegates to the three-argument form and then sets message; an instance built with the
     * three-argument form returns null from getMessage.
     */
    public CreateOrDeleteTopicResult(boolean success, String topicName, String domainName, String message) {
        this(success, topicName, domainName);
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getMessage() {
        return message;
    }
}
