/*
 * Part of the stand-in server (see StandInServer): the name server and broker reached with a
 * udp:// address. It listens on 127.0.0.1 at the TCP port's number, reads each datagram as one
 * frame in the layout the client's UdpRemotingClient writes (that of TCP), handles it as the TCP
 * side does and sends the answer, if any, back to the sender in one datagram. A producer sending
 * over UDP never registers, so its messages are taken as those of a registered topic producer.
 */
package standin;

import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.protocol.ClientMessageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class UdpListener implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(UdpListener.class);
    private static final int TOPIC = 0;

    private final StandInServer server;
    private final DatagramSocket socket;

    UdpListener(StandInServer server, String host) throws IOException {
        this.server = server;
        this.socket = new DatagramSocket(server.getPort(), InetAddress.getByName(host));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Frame request = Frame.read(new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())));
                if (request == null) {
                    continue;
                }
                if (request.commandType == CB_REQUEST.CB_REQ_SEND_MESSAGE) {
                    String producerId = ClientMessageData.MessageBuffer.parseFrom(request.body).getProducerID();
                    server.producers.putIfAbsent(producerId,
                            ClientMessageData.CBRegisterProducer.newBuilder().setProducerID(producerId).setPairFlag(TOPIC).build());
                }
                Frame answer = server.dispatch(request, null);
                if (answer != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    answer.write(new DataOutputStream(bytes));
                    socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warn("datagram from {} failed", packet.getSocketAddress(), e);
                }
            }
        }
    }

    void close() {
        socket.close();
    }
}
