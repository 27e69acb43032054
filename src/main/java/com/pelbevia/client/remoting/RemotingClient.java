/*
 * Contract for a client that sends RemotingCommand requests to a string address with a millisecond
 * timeout, in three modes: invokeSync returns the response command, invokeAsync returns nothing
 * and takes an InvokeCallback that is handed a ResponseFuture, and invokeOneway returns nothing
 * and takes no callback. Besides sending, implementations expose the Netty Channel for an address
 * and close it by address. They also accept an ExecutorService for callbacks and map integer
 * request codes to NettyRequestProcessor instances.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;

import java.util.concurrent.ExecutorService;

public interface RemotingClient extends RemotingService {
    /**
     * Unlike the other two modes, this one does not declare RemotingTooMuchRequestException among
     * its checked failures.
     */
    RemotingCommand invokeSync(final String addr, final RemotingCommand request,
                               final long timeoutMillis)
            throws InterruptedException, RemotingConnectException,
            RemotingSendRequestException, RemotingTimeoutException;

    void invokeAsync(final String addr, final RemotingCommand request, final long timeoutMillis,
                     final InvokeCallback invokeCallback)
            throws InterruptedException, RemotingConnectException,
            RemotingTooMuchRequestException, RemotingTimeoutException, RemotingSendRequestException;

    void invokeOneway(final String addr, final RemotingCommand request, final long timeoutMillis)
            throws InterruptedException, RemotingConnectException,
            RemotingTooMuchRequestException, RemotingTimeoutException,
            RemotingSendRequestException;

    void setCallbackExecutor(final ExecutorService callbackExecutor);

    void closeChannel(final String addr);

    /**
     * Named for returning a Channel for the address, creating one if needed; a failed connection
     * surfaces as RemotingConnectException.
     */
    public Channel getAndCreateConnection(final String addr) throws RemotingConnectException,InterruptedException;

    void registerProcessor(int requestCode, NettyRequestProcessor nettyRequestProcessor);
}
