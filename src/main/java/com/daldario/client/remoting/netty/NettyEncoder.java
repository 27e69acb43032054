package com.daldario.client.remoting.netty;

import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a command in the frame layout NettyDecoder reads: short verNo, short commandType, int
 * length, for 1019/1405/1519/1905 the int requestData, then the body. The length is the one
 * MessageEncoderUtils set, which counts the requestData word when there is one.
 */
public class NettyEncoder extends MessageToByteEncoder<RemotingCommand> {

    @Override
    protected void encode(ChannelHandlerContext ctx, RemotingCommand command, ByteBuf out) {
        // A null body writes nothing after the header words.
        byte[] body = command.getBody() == null ? new byte[0] : command.getBody();
        boolean requestData = hasRequestData(command.getCommandType());
        out.writeShort(command.getVerNo());
        out.writeShort(command.getCommandType());
        // The length is not recomputed here. Whoever changes the body after encoding must update
        // it, as stampRequestId does.
        out.writeInt(command.getLength());
        if (requestData) {
            out.writeInt(command.getRequestData());
        }
        out.writeBytes(body);
    }

    private static boolean hasRequestData(int commandType) {
        // These four types carry the extra requestData word; the set must match the one
        // NettyDecoder reads.
        return commandType == CB_REQUEST.CB_REQ_REQUESTOR_REQ || commandType == CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ || commandType == CB_RESPONSE.CB_RSP_REQUESTOR_REQ || commandType == CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ;
    }
}
