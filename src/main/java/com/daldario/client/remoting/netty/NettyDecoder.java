/*
 * Turns raw inbound bytes into RemotingCommand objects for the Netty pipeline. decode reads an
 * eight-byte header of version, command type and length. For four specific command types it
 * consumes four extra bytes, then copies the remaining length as the body. MessageDecoderUtils
 * parses that body by command type before the header fields are stored on the resulting command.
 */
package com.daldario.client.remoting.netty;

import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

public class NettyDecoder  extends ReplayingDecoder {
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> out) throws Exception {
        int length = 0;
        int commandtype =0 ;
        int version=0;
        if (byteBuf.readableBytes() < 8) {
            return;
        }
        version = byteBuf.readShort();

        commandtype = byteBuf.readShort();

        // The length counts the four extra bytes too, so a request frame with length 20 yields
        // requestData plus a 16-byte body.
        length = byteBuf.readInt();

        int requestData=0;

        // 这两类消息在头部后带有4字节的请求数据
        if(CB_REQUEST.CB_REQ_REQUESTOR_REQ==commandtype||CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ==commandtype) {
            requestData=byteBuf.readInt();
            length-=4;
        }
        // 这两类消息在头部后带有4字节需跳过的字段
        if (CB_RESPONSE.CB_RSP_REQUESTOR_REQ==commandtype || CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ==commandtype) {
            byteBuf.readInt();
            length-=4;
        }


        // This is checked after the subtractions, since a declared length under 4 would go
        // negative here.
        if (length < 0) {
            throw new CorruptedFrameException("negative frame length: " + length);
        }

        ByteBuf frame = byteBuf.readSlice(length);

        byte[] content=new byte[length];

        frame.readBytes(content);

        RemotingCommand message = MessageDecoderUtils.MessageDecoderToRemotingCommand(content,commandtype);
        message.setLength(length);
        message.setVerNo(version);
        message.setBody(content);
        message.setRequestData(requestData);
        out.add(message);
    }
}
