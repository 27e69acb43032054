package com.daldario.client.request.listener;

import com.daldario.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.daldario.client.consumer.listener.MessageListener;
import com.daldario.client.request.common.PullRequestResult;

/**
 * The replier's listener, registered with JMSServer.registerMessageListener: it is handed the
 * requests taken from the broker.
 */
public interface MessageListenerImpl extends MessageListener {
    /**
     * One status is returned for the whole batch in result, not one per request.
     */
    ConsumeConcurrentlyStatus getMessage(PullRequestResult result, RequestContext context);
}
