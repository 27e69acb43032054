/*
 * Client side of the remoting layer, adding to the start and shutdown lifecycle it inherits from
 * RemotingService. A RemotingCommand can be sent to an address in three ways, each bounded by a
 * timeout in milliseconds. Connections are reached as Netty channels, and batches of
 * RequestMessage can be pulled either blocking or through an InvokePullCallback.
 */
package com.daldario.client.remoting;

import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.request.PullRequestMessageService;
import com.daldario.client.request.common.RequestMessage;
import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.ExecutorService;

public interface RemotingClient extends RemotingService{

    /**
     * Blocking send that returns the reply command; the declared exceptions separate connect, send
     * and timeout failures.
     */
    RemotingCommand invokeSync(final String addr,final RemotingCommand command,long timeoutMillis)
            throws InterruptedException,RemotingConnectException,RemotingSendRequestException,RemotingTimeoutException;
    /**
     * Returns without a reply; the outcome reaches the caller only through the callback's
     * ResponseFuture. Unlike invokeSync, it may also refuse with RemotingTooMuchRequestException.
     */
    void invokeAsync(final String address,final RemotingCommand command,long timeoutMillis,InvokeCallback invokeCallback)
        throws InterruptedException,RemotingConnectException,RemotingTooMuchRequestException,RemotingTimeoutException,RemotingSendRequestException;
    /**
     * Sends with neither a returned reply nor a callback, so the caller learns only of failures
     * thrown here.
     */
    void invokeOneway(final String address,final  RemotingCommand command,long timeoutMillis)throws InterruptedException,RemotingConnectException,RemotingTooMuchRequestException,
            RemotingTimeoutException,RemotingSendRequestException;
    void setCallbackExecutor(final ExecutorService executorService);
    void closeChannel(final String addrs);
    Channel getAndCreateConnection(String address)throws RemotingConnectException, InterruptedException;
    /**
     * Blocking pull of at most maxNum messages within the timeout; takeAsyncMessages hands its
     * list to the callback instead of returning it.
     */
    List<RequestMessage> takeMessages(int  maxNum,long timeout);
    void takeAsyncMessages(int  maxNum,final InvokePullCallback callback,long timeout);
    void setRequestPullService(PullRequestMessageService requestPullService);
    void setServerRegister(boolean value);
    void setSpeedLimit(int speedLimit);
}
