/*
 * Sends remoting commands to brokers over Netty channels cached per address, and routes whatever
 * comes back on them. Each outgoing call gets or opens a channel, has its request id stamped into
 * the body's common header, and, unless oneway, registers a ResponseFuture in responseTable under
 * the command's opaque. The inbound handler passes every decoded command to processCommand: a
 * reply completes the future it matches, and a pushed requestor request becomes a RequestMessage
 * for the pull service or for requestQueue. Async callbacks run on the callback executor, or on
 * the public pool when none is set, and a scan once a second fires the callbacks of async requests
 * whose time ran out. start must run before any connection, since it builds the event loop, the
 * bootstrap options and the QoS helper that every pipeline uses.
 */
package com.daldario.client.remoting.netty;

import com.daldario.client.consumer.PullStatus;
import com.daldario.client.factory.ThreadFactoryImpl;
import com.daldario.client.remoting.InvokeCallback;
import com.daldario.client.remoting.InvokePullCallback;
import com.daldario.client.remoting.RemotingClient;
import com.daldario.client.remoting.ResponseFuture;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.common.NettySystemConfig;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.CommonHeader;
import com.daldario.client.remoting.protocol.RemotingCommand;
import com.daldario.client.request.PullRequestMessageService;
import com.daldario.client.request.common.PullRequestResult;
import com.daldario.client.request.common.RequestMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.net.ssl.KeyManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The TCP transport: one channel per "ip:port"; a reply is matched to its request by the request id
 * of the body's common header, which is the command's opaque. Requests a broker pushes to a replier
 * (1019/1405) go to the pull service when one is set, else to a queue that takeMessages reads.
 */
public class NettyRemotingClient implements RemotingClient {
    private static final Logger log = LoggerFactory.getLogger(NettyRemotingClient.class);
    /**
     * Bounds both the socket connect option and the await in getAndCreateConnection, so a connect
     * waits about 3 s at most.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private final NettyClientConfig nettyClientConfig;
    private final Bootstrap bootstrap = new Bootstrap();
    private EventLoopGroup eventLoopGroup;
    /**
     * Keyed by the address string exactly as callers pass it; an entry leaves when its channel
     * closes, on closeChannel, or on shutdown.
     */
    private final ConcurrentMap<String, Channel> channelTables = new ConcurrentHashMap<>();
    /**
     * Serializes channel creation, so two threads asking for the same absent address do not both
     * connect.
     */
    private final Object channelLock = new Object();
    /**
     * Holds the futures of requests that wait for a reply, keyed by opaque. An entry is taken out
     * by the reply, a failed async write, the timeout scan or the sync caller's finally; the
     * remove(key, value) checks let only one async path complete it.
     */
    private final ConcurrentMap<Integer, ResponseFuture> responseTable = new ConcurrentHashMap<>();
    /**
     * Fair permits that cap outstanding async requests; each permit taken in invokeAsync is handed
     * to that request's ResponseFuture together with this semaphore.
     */
    private final Semaphore semaphoreAsync = new Semaphore(NettySystemConfig.CLIENT_ASYNC_SEMAPHORE_VALUE, true);
    /**
     * Caps oneway writes in flight; each permit comes back through the write's listener, whatever
     * the outcome of the write.
     */
    private final Semaphore semaphoreOneway = new Semaphore(NettySystemConfig.CLIENT_ONEWAY_SEMAPHORE_VALUE, true);
    private final ExecutorService publicExecutor = Executors.newFixedThreadPool(NettySystemConfig.clientWorkerThreads,
            new ThreadFactoryImpl("NettyClientPublicExecutor_"));
    /**
     * Set through setCallbackExecutor; while it is null, callbacks run on publicExecutor.
     */
    private volatile ExecutorService callbackExecutor;
    private final ScheduledExecutorService scanExecutor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("NettyClientScanResponse_"));
    /** Made at start, since its traffic counter runs a thread from the moment it exists. */
    private volatile QosHelper qosHelper;
    /**
     * Unbounded, so offer never fails; it is filled only while no pull service is set.
     */
    private final BlockingQueue<RequestMessage> requestQueue = new LinkedBlockingQueue<>();
    /**
     * When set, pushed requests skip requestQueue and go straight to this service.
     */
    private volatile PullRequestMessageService requestPullService;
    /** Whether pushed requests are taken; JMSServer.register and unRegister switch it. */
    private volatile boolean serverRegister = true;

    /**
     * Only keeps the config; the event loop, bootstrap options and QoS helper are all built in
     * start.
     */
    public NettyRemotingClient(final NettyClientConfig nettyClientConfig) {
        this.nettyClientConfig = nettyClientConfig;
    }

    @Override
    public void start() {
        // Reads the speed limit from the config, which setSpeedLimit writes when it is called
        // before start.
        this.qosHelper = new QosHelper(this.nettyClientConfig.getSpeedLimit());
        this.eventLoopGroup = new NioEventLoopGroup(NettySystemConfig.clientNioEventLoopGroups,
                new ThreadFactoryImpl("NettyClientSelector_"));
        // Only socket buffer sizes are set here; TCP_NODELAY, the connect timeout and the channel
        // handler are added by initBootstrap.
        this.bootstrap.group(this.eventLoopGroup)
                .option(ChannelOption.SO_SNDBUF, NettySystemConfig.socketSndbufSize)
                .option(ChannelOption.SO_RCVBUF, NettySystemConfig.socketRcvbufSize);
        this.initBootstrap(this.bootstrap);
        // Async requests with no reply in time get their callback with no response.
        this.scanExecutor.scheduleAtFixedRate(this::scanResponseTable, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * TCP channels, with TLS first when the config's ssl flag is on.
     */
    protected void initBootstrap(Bootstrap bootstrap) {
        // Runs first, because everything read below comes from TlsSystemConfig fields, loaded here
        // with this client's config.
        TlsSystemConfig.loadConfig(this.nettyClientConfig);
        // A single SslContext is built per bootstrap, and each new channel gets its own handler
        // from it.
        final SslContext sslContext = TlsSystemConfig.tlsEnable ? buildSslContext() : null;
        bootstrap.channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // TLS sits at the head of the pipeline, so the QoS handler and the codec
                        // only ever see plaintext.
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
                        }
                        addHandlers(ch.pipeline());
                    }
                });
    }

    /**
     * The speed limit, the frame codec and the dispatch of what comes in.
     */
    protected void addHandlers(ChannelPipeline pipeline) {
        // The order matters: inbound bytes pass the QoS handler, then the decoder, then the
        // dispatching handler, while outbound commands pass the encoder and then the QoS handler.
        pipeline.addLast(this.qosHelper.getQosHandler(), new NettyEncoder(), new NettyDecoder(), new NettyClientHandler());
    }

    /**
     * The client certificate is a PKCS12 file; the server is checked against the CA file when one is
     * given, else against the JVM's trust store unless tls.client.authServer is false.
     */
    private static SslContext buildSslContext() {
        try {
            SslContextBuilder builder = SslContextBuilder.forClient();
            if (isSet(TlsSystemConfig.tlsClientKeyPath)) {
                String password = TlsSystemConfig.tlsClientKeyPassword;
                // A null password loads the keystore with an empty one.
                char[] secret = password == null ? new char[0] : password.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(TlsSystemConfig.tlsClientKeyPath)) {
                    keyStore.load(in, secret);
                }
                // The same secret opens the store and unlocks the key inside it.
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, secret);
                builder.keyManager(keyManagerFactory);
            }
            if (isSet(TlsSystemConfig.tlsClientCertPath)) {
                builder.trustManager(new File(TlsSystemConfig.tlsClientCertPath));
            } else if (!TlsSystemConfig.tlsClientAuthServer) {
                // With no CA file and server checking off, any server certificate is accepted.
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            }
            return builder.build();
        } catch (Exception e) {
            // A missing file, a wrong password or an unreadable store fails start with an
            // unchecked exception, rather than failing later at the handshake.
            throw new IllegalStateException("TLS setup failed", e);
        }
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    @Override
    public void shutdown() {
        // Stops the scan first, so no timeout callbacks fire while channels are closing.
        this.scanExecutor.shutdown();
        // Closing fires each channel's close listener, which removes its own entry; clear takes
        // out whatever is left.
        for (Channel channel : this.channelTables.values()) {
            channel.close();
        }
        this.channelTables.clear();
        // Still null when start never ran.
        if (this.eventLoopGroup != null) {
            this.eventLoopGroup.shutdownGracefully();
        }
        // Only this client's own pool is stopped; an executor given through setCallbackExecutor
        // keeps running.
        this.publicExecutor.shutdown();
        if (this.qosHelper != null) {
            this.qosHelper.shutdown();
        }
    }

    @Override
    public Channel getAndCreateConnection(String address) throws RemotingConnectException, InterruptedException {
        // Checked here, because a null key would make the ConcurrentHashMap lookup throw.
        if (address == null) {
            throw new RemotingConnectException("null");
        }
        // Fast path without the lock; an inactive cached channel falls through and is replaced.
        Channel channel = this.channelTables.get(address);
        if (channel != null && channel.isActive()) {
            return channel;
        }
        synchronized (this.channelLock) {
            // Checks again under the lock, since another thread may have connected while this one
            // waited.
            channel = this.channelTables.get(address);
            if (channel != null && channel.isActive()) {
                return channel;
            }
            ChannelFuture future;
            try {
                int colon = address.lastIndexOf(':');
                future = this.bootstrap.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (RuntimeException e) {
                throw new RemotingConnectException(address, e);
            }
            // A connect still pending after the timeout, or one that failed, is closed and
            // reported; in the timeout case the cause is null.
            if (!future.await(CONNECT_TIMEOUT_MILLIS) || !future.isSuccess()) {
                future.channel().close();
                throw new RemotingConnectException(address, future.cause());
            }
            final Channel created = future.channel();
            this.channelTables.put(address, created);
            // The two-argument remove drops the entry only while it still maps to this channel, so
            // closing an old channel cannot evict a newer one for the same address.
            created.closeFuture().addListener(f -> this.channelTables.remove(address, created));
            return created;
        }
    }

    @Override
    public void closeChannel(String addr) {
        // The entry is removed before closing, so a concurrent caller opens a new channel instead
        // of getting the one being closed.
        Channel channel = this.channelTables.remove(addr);
        if (channel != null) {
            channel.close();
        }
    }

    @Override
    public RemotingCommand invokeSync(String addr, RemotingCommand command, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        Channel channel = this.getAndCreateConnection(addr);
        // Must come before the put: the table key is the opaque the reply carries back.
        final int opaque = stampRequestId(command);
        final ResponseFuture responseFuture = new ResponseFuture(timeoutMillis, null, null);
        // Registered before writing, so a reply that arrives fast still finds its future.
        this.responseTable.put(opaque, responseFuture);
        try {
            // Only a failed write completes the future here; a successful write leaves it waiting
            // for the reply.
            channel.writeAndFlush(command).addListener((ChannelFutureListener) f -> {
                if (!f.isSuccess()) {
                    responseFuture.setSendRequestOK(false);
                    responseFuture.setCause(f.cause());
                    responseFuture.putResponse(null);
                }
            });
            // Null means either the write failed or no reply came within timeoutMillis.
            RemotingCommand response = responseFuture.waitResponse(timeoutMillis);
            if (response == null) {
                // The send went out, so the reply was only late and the channel is kept. A failed
                // write closes the channel instead, so the next call reconnects.
                if (responseFuture.isSendRequestOK()) {
                    throw new RemotingTimeoutException(addr, timeoutMillis, responseFuture.getCause());
                }
                this.closeChannel(addr);
                throw new RemotingSendRequestException(addr, responseFuture.getCause());
            }
            return response;
        } finally {
            // The entry leaves whatever happened, so a late reply finds no future and is only
            // logged.
            this.responseTable.remove(opaque);
        }
    }

    @Override
    public void invokeAsync(String address, RemotingCommand command, long timeoutMillis, InvokeCallback invokeCallback)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException {
        Channel channel = this.getAndCreateConnection(address);
        // The connection is made before the permit is taken, so a failed connect never holds a
        // permit.
        if (!this.semaphoreAsync.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new RemotingTooMuchRequestException("invokeAsync: no permit within " + timeoutMillis + "ms, "
                    + this.responseTable.size() + " requests wait for replies");
        }
        final int opaque = stampRequestId(command);
        final ResponseFuture responseFuture = new ResponseFuture(timeoutMillis, invokeCallback, this.semaphoreAsync);
        this.responseTable.put(opaque, responseFuture);
        channel.writeAndFlush(command).addListener((ChannelFutureListener) f -> {
            // Only the path that removes the entry completes it, so neither a late reply nor the
            // scan runs the callback a second time.
            if (!f.isSuccess() && this.responseTable.remove(opaque, responseFuture)) {
                log.warn("send request to <{}> failed", address, f.cause());
                responseFuture.setSendRequestOK(false);
                responseFuture.setCause(f.cause());
                responseFuture.putResponse(null);
                // The callback sees no response and sendRequestOK set to false.
                this.executeInvokeCallback(responseFuture);
            }
        });
    }

    /**
     * Returns once the command is written; timeoutMillis bounds both the wait for a permit and the write.
     */
    @Override
    public void invokeOneway(String address, RemotingCommand command, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException {
        Channel channel = this.getAndCreateConnection(address);
        if (!this.semaphoreOneway.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new RemotingTooMuchRequestException("invokeOneway: no permit within " + timeoutMillis + "ms");
        }
        // The permit comes back when the write finishes, even after the caller has stopped waiting
        // for it.
        ChannelFuture future = channel.writeAndFlush(command).addListener(f -> this.semaphoreOneway.release());
        // A write still pending after timeoutMillis is reported as a timeout, even though it may
        // still go out later.
        if (!future.await(timeoutMillis)) {
            throw new RemotingTimeoutException("write to <" + address + "> timeout, " + timeoutMillis + "(ms)");
        }
        if (!future.isSuccess()) {
            throw new RemotingSendRequestException(address, future.cause());
        }
    }

    /**
     * Makes the common header of the body carry the command's opaque, the key its reply is matched
     * by, and returns it. The two differ only when a caller gave an encoded command a fresh opaque
     * to send it again (the async retries of JMSClientBrokerApi); the header is then rewritten, so a
     * late reply to the earlier send is not taken for the reply to this one.
     */
    static int stampRequestId(RemotingCommand command) {
        // An empty or absent body has no header to rewrite, so the opaque is used as it is.
        byte[] body = command.getBody();
        if (body == null || body.length == 0) {
            return command.getOpaque();
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(body);
            // Only a body whose first field is number 1 is treated as having the common header
            // first; any other body is left untouched.
            int tag = in.readTag();
            if (WireFormat.getTagFieldNumber(tag) == 1) {
                CommonHeader.Common header = CommonHeader.Common.parseFrom(in.readBytes());
                if (header.getRequestId() != command.getOpaque()) {
                    // Byte offset just past the old header, where the rest of the body begins.
                    int rest = in.getTotalBytesRead();
                    ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 8);
                    // write(int) keeps only the low byte, which is enough because the tag of field
                    // 1, length-delimited, is the single byte 0x0A.
                    out.write(tag);
                    // writeDelimitedTo writes the new header's size as a varint and then the
                    // header, the same layout that readBytes consumed.
                    header.toBuilder().setRequestId(command.getOpaque()).build().writeDelimitedTo(out);
                    out.write(body, rest, body.length - rest);
                    // Shifts the length by the change in body size. For example, replacing request
                    // id 7 with 300 makes that varint one byte longer, so while the header stays
                    // under 128 bytes both the body and the length grow by 1.
                    command.setLength(command.getLength() + out.size() - body.length);
                    command.setBody(out.toByteArray());
                }
            }
        } catch (IOException e) {
            // A body that cannot be read this way is sent unchanged.
            log.warn("no common header in the body of {}", command, e);
        }
        return command.getOpaque();
    }

    private void processCommand(RemotingCommand command) {
        // Pushed requests carry the broker's opaque rather than one of this client's, so they
        // never touch responseTable.
        if (command.getCommandType() == CB_REQUEST.CB_REQ_REQUESTOR_REQ || command.getCommandType() == CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ) {
            this.processPushedRequest(command);
            return;
        }
        // The remove claims the future; a reply after a timeout, or a duplicate, finds nothing.
        ResponseFuture responseFuture = this.responseTable.remove(command.getOpaque());
        if (responseFuture == null) {
            log.warn("no request waits for the reply {}", command);
            return;
        }
        responseFuture.putResponse(command);
        this.executeInvokeCallback(responseFuture);
    }

    private void executeInvokeCallback(final ResponseFuture responseFuture) {
        // Sync futures have no callback, and their waiter has already been woken by putResponse.
        if (responseFuture.getInvokeCallback() == null) {
            return;
        }
        Runnable callback = () -> {
            try {
                responseFuture.executeInvokeCallback();
            } catch (Throwable e) {
                log.warn("invoke callback failed", e);
            }
        };
        // If the executor refuses the task, for example after shutdown, the callback runs on the
        // calling I/O or scan thread instead of being lost.
        try {
            this.getCallbackExecutor().execute(callback);
        } catch (RejectedExecutionException e) {
            callback.run();
        }
    }

    private void scanResponseTable() {
        for (Map.Entry<Integer, ResponseFuture> entry : this.responseTable.entrySet()) {
            ResponseFuture responseFuture = entry.getValue();
            // Only async futures are expired here; sync callers time out in waitResponse and
            // remove their own entry.
            if (responseFuture.getInvokeCallback() != null && responseFuture.isTimeout()
                    && this.responseTable.remove(entry.getKey(), responseFuture)) {
                this.executeInvokeCallback(responseFuture);
            }
        }
    }

    private void processPushedRequest(RemotingCommand command) {
        // This is the message the decoder parsed for these command types; a null one is dropped
        // just below.
        ClientMessageData.CBRequestorReq request = (ClientMessageData.CBRequestorReq) command.getMessage();
        // While unregistered, pushed requests are thrown away, not queued for later.
        if (!this.serverRegister || request == null) {
            log.warn("pushed request dropped (server registered: {}): {}", this.serverRegister, command);
            return;
        }
        RequestMessage message = new RequestMessage();
        message.setBody(request.getData().toByteArray());
        message.setClientID(request.getClientID());
        message.setRequestorID(request.getRequestorID());
        List<String> svcnames = new ArrayList<>();
        for (ByteString svcname : request.getSvcnamesList()) {
            // Service names are decoded with the platform default charset.
            svcnames.add(new String(svcname.toByteArray()));
        }
        message.setSvcnames(svcnames);
        message.setReplyModel(request.getCommonHeader().getMsgType());
        message.setDelayTime(request.getDelayTime());
        message.setEncryptKey(request.getEncryptKey());
        message.setEncryptType(request.getEncryptType());
        // Keeps the broker's opaque as the request id, so an answer can be tied back to this
        // request.
        message.setRequestId(command.getOpaque());
        message.setRequestData(command.getRequestData());
        // Read once, so a concurrent setRequestPullService cannot change it between the check and
        // the use.
        PullRequestMessageService service = this.requestPullService;
        if (service != null) {
            List<RequestMessage> messages = new ArrayList<>();
            messages.add(message);
            service.submitConsumeRequest(new PullRequestResult(PullStatus.FOUND, messages));
        } else {
            this.requestQueue.offer(message);
        }
    }

    /**
     * Waits up to timeout for a first pushed request, then takes what else is queued, up to maxNum
     * in all; an empty list when none came.
     */
    @Override
    public List<RequestMessage> takeMessages(int maxNum, long timeout) {
        List<RequestMessage> messages = new ArrayList<>();
        try {
            // An interrupt during the wait yields an empty list, with the thread's interrupt flag
            // set again.
            RequestMessage first = this.requestQueue.poll(timeout, TimeUnit.MILLISECONDS);
            if (first != null) {
                messages.add(first);
                // Caps the total at maxNum: with maxNum 5 and 10 queued, 5 are returned. drainTo
                // takes nothing for a count of 0 or less, so maxNum 1 or below still returns the
                // first one alone.
                this.requestQueue.drainTo(messages, maxNum - 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return messages;
    }

    @Override
    public void takeAsyncMessages(int maxNum, InvokePullCallback callback, long timeout) {
        // The wait runs on a callback thread, so this returns at once; the callback gets the list,
        // which may be empty.
        this.getCallbackExecutor().execute(() -> callback.operationComplete(this.takeMessages(maxNum, timeout)));
    }

    @Override
    public void setRequestPullService(PullRequestMessageService requestPullService) {
        this.requestPullService = requestPullService;
    }

    @Override
    public void setServerRegister(boolean value) {
        this.serverRegister = value;
    }

    /**
     * Read and write limit of every channel, in kb/s; 0 is none.
     */
    @Override
    public void setSpeedLimit(int speedLimit) {
        // Before start there is no helper, so the value goes into the config, and start builds the
        // helper from it.
        if (this.qosHelper == null) {
            this.nettyClientConfig.setSpeedLimit(speedLimit);
            return;
        }
        this.qosHelper.judgeWriteSpeed(speedLimit);
        this.qosHelper.judgeReadSpeed(speedLimit);
    }

    @Override
    public void setCallbackExecutor(ExecutorService executorService) {
        this.callbackExecutor = executorService;
    }

    private ExecutorService getCallbackExecutor() {
        return this.callbackExecutor != null ? this.callbackExecutor : this.publicExecutor;
    }

    class NettyClientHandler extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand command) {
            // Runs on the channel's event loop thread; only callbacks are moved off it.
            processCommand(command);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("channel to {} failed, closing it", ctx.channel().remoteAddress(), cause);
            // Closing fires the listener that drops the channel from channelTables; requests still
            // waiting on it are not completed here and end by timeout.
            ctx.close();
        }
    }
}
