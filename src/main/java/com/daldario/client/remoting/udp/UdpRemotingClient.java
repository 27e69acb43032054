package com.daldario.client.remoting.udp;

import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.netty.NettyRemotingClient;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * The transport for a udp:// address: each command goes out as one datagram, in the frame layout
 * of TCP, on a channel connected to "ip:port"; datagrams that come back are read and matched to
 * their requests as over TCP. No TLS.
 */
public class UdpRemotingClient extends NettyRemotingClient {

    public UdpRemotingClient(NettyClientConfig nettyClientConfig) {
        super(nettyClientConfig);
    }

    @Override
    protected void initBootstrap(Bootstrap bootstrap) {
        // A fixed 65536-byte receive buffer holds any single datagram (at most 65,507 payload
        // bytes over IPv4); a smaller one would truncate large replies.
        bootstrap.channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(65536))
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        ch.pipeline().addLast(new MessageToMessageDecoder<DatagramPacket>() {
                            @Override
                            protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) {
                                // retain() is needed because the decoder releases the packet after
                                // decode. The content ByteBuf then lives on, and the handlers
                                // after it must release it.
                                out.add(packet.content().retain());
                            }
                        });
                        // Added after the unwrapping decoder, so the shared TCP handlers see plain
                        // ByteBufs, as from a stream.
                        addHandlers(ch.pipeline());
                    }
                });
    }
}
