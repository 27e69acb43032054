/*
 * Defines the high-level producer lifecycle: start comes before send, and send reports its outcome
 * through the callback instead of a return value.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.remoting.exception.RemotingException;

public interface ITLQHighLevelProducer {


    void start() throws TLQClientException;


    void shutdown();


    void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException;
}
