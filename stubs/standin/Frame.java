/*
 * Part of the stand-in server (see StandInServer): one frame of the client's wire protocol, read and
 * written in the layout of the client's NettyDecoder and NettyEncoder.
 */
package standin;

import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * short verNo, short commandType, int length, for 1019/1405/1519/1905 an int requestData that the
 * length counts, then the protobuf body.
 */
final class Frame {
    final int verNo;
    final int commandType;
    final int requestData;
    final byte[] body;

    Frame(int verNo, int commandType, int requestData, byte[] body) {
        this.verNo = verNo;
        this.commandType = commandType;
        this.requestData = requestData;
        this.body = body;
    }

    static boolean hasRequestData(int commandType) {
        return commandType == CB_REQUEST.CB_REQ_REQUESTOR_REQ || commandType == CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ
                || commandType == CB_RESPONSE.CB_RSP_REQUESTOR_REQ || commandType == CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ;
    }

    /**
     * The next frame, or null at the end of the stream.
     */
    static Frame read(DataInputStream in) throws IOException {
        int verNo;
        try {
            verNo = in.readShort();
        } catch (EOFException e) {
            return null;
        }
        int commandType = in.readShort();
        int length = in.readInt();
        int requestData = 0;
        if (hasRequestData(commandType)) {
            requestData = in.readInt();
            length -= 4;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return new Frame(verNo, commandType, requestData, body);
    }

    void write(DataOutputStream out) throws IOException {
        boolean extra = hasRequestData(commandType);
        out.writeShort(verNo);
        out.writeShort(commandType);
        out.writeInt(extra ? body.length + 4 : body.length);
        if (extra) {
            out.writeInt(requestData);
        }
        out.write(body);
        out.flush();
    }
}
