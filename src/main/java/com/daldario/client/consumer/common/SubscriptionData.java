/*
 * Describes one subscription: the topic or queue name, an optional filter expression with its
 * type, a filter object and an unsubscribe mark. Every constructor leaves expressionType as SQL92
 * and unSubscribe false. The constructors that take strings set only the name and, optionally, the
 * expression.
 */
package com.daldario.client.consumer.common;

import com.daldario.client.filter.ExpressionMessageFilter;

public class SubscriptionData {
    private String expression;
    private String topicOrQueue;
    //表达式的类型，现在是SQL92类型
    private String expressionType  = "SQL92";
    /**
     * Created with each instance and has no setter, so every subscription owns its own filter for
     * its whole life.
     */
    private ExpressionMessageFilter filter = new ExpressionMessageFilter();
    private boolean unSubscribe = false;

    public SubscriptionData() {
    }

    /**
     * The expression stays null with this constructor.
     */
    public SubscriptionData(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public SubscriptionData(String expression, String topicOrQueue) {
        this.expression = expression;
        this.topicOrQueue = topicOrQueue;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public ExpressionMessageFilter getFilter() {
        return filter;
    }

    public boolean isUnSubscribe() {
        return unSubscribe;
    }

    public void setUnSubscribe(boolean unSubscribe) {
        this.unSubscribe = unSubscribe;
    }
}
