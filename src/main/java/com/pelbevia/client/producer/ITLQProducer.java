/*
 * Declares the producer contract: start and shutdown, then send, sendFile and sendBatch, each in a
 * blocking form that returns a result and a callback form that returns nothing. Overloads without
 * a timeout leave the choice of timeout to the implementation.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.io.IOException;
import java.util.Collection;

/**
 * 消息发送接口
 */
public interface ITLQProducer {

    /**
     * 启动生产者
     */
    void start() throws TLQClientException;

    /**
     * 停止生产者
     */
    void shutdown();

    /**
     * Blocking form: the caller gets a SendResult back or one of the declared exceptions.
     */
    SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Callback form: the outcome goes to sendCallback, and unlike the blocking forms it does not
     * declare TLQBrokerException.
     */
    void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException;

    void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException;

    /**
     * Both file overloads take an explicit timeout and also declare IOException.
     */
    SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    void sendFile(FileMessage message, SendFileCallback sendFileCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Sends a collection in one call and returns one SendBatchResult for the whole collection.
     */
    SendBatchResult sendBatch(Collection<Message> messageList) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    SendBatchResult sendBatch(Collection<Message> messageList, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    void sendBatch(Collection<Message> messageList, final SendBatchCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException;

    void sendBatch(Collection<Message> messageList, final SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException;
}
