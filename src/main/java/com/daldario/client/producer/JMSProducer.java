/*
 * Defines the producer contract: start and shutdown, plus send operations for single messages,
 * files and batches in synchronous, callback and one-way forms. Overloads without a timeout leave
 * the value to the implementation; JMSPairProducer fills it from sendMsgTimeout for single
 * messages and from sendBatchMsgTimeout for batches. Callback forms return void and report through
 * SendCallback, SendFileCallback or SendBatchCallback rather than returning a result.
 */
package com.daldario.client.producer;

import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.remoting.exception.RemotingException;

import java.io.IOException;
import java.util.Collection;

public interface JMSProducer {


    void start() throws JMSClientException;


    void shutdown();


    SendResult send(final Message msg) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    SendResult send(final Message msg, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;


    /**
     * Callback form: unlike the synchronous send, it declares no JMSBrokerException, and its
     * outcome reaches the caller through sendCallback.
     */
    void send(final Message msg, final SendCallback sendCallback) throws JMSClientException, RemotingException, InterruptedException;

    void send(final Message msg, final SendCallback sendCallback, final long timeout)
        throws JMSClientException, RemotingException, InterruptedException;


    /**
     * One-way sends are still declared to return a SendResult, and they throw the same exceptions
     * as the synchronous send.
     */
    SendResult sendOneway(final Message msg) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    SendResult sendOneway(final Message msg, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;


    /**
     * File sends add IOException to the declared exceptions, and both file forms require an
     * explicit timeout because there is no default-timeout overload.
     */
    SendFileResult sendFile(final FileMessage msg, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException;

    void sendFile(final FileMessage msg, final SendFileCallback callback, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException, IOException;


    SendBatchResult sendBatch(final Collection<Message> msgs) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    SendBatchResult sendBatch(final Collection<Message> msgs, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;


    SendBatchResult sendBatchOneway(final Collection<Message> msgs) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

    SendBatchResult sendBatchOneway(final Collection<Message> msgs, final long timeout) throws JMSClientException, RemotingException, JMSBrokerException, InterruptedException;


    /**
     * Batch callback form, which, like the single-message callback send, declares no
     * JMSBrokerException.
     */
    void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback) throws JMSClientException, RemotingException, InterruptedException;

    void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback, final long timeout)
        throws JMSClientException, RemotingException, InterruptedException;


}
