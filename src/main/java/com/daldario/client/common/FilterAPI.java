/*
 * Static factories for SubscriptionData; both set the topic or queue name, and the two-argument
 * form also sets the filter expression.
 */
package com.daldario.client.common;

import com.daldario.client.consumer.common.SubscriptionData;

public class FilterAPI {
    /**
     * The expression argument comes before the topic.
     */
    public static SubscriptionData buildSubscriptionData(String expression, String topic) {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        subscriptionData.setExpression(expression);
        return subscriptionData;
    }

    /**
     * The expression is not set and keeps SubscriptionData's default.
     */
    public static SubscriptionData buildSubscriptionData(String topic) {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        return subscriptionData;
    }
}
