/*
 * Stand-in for the servers the client reaches over its own protocol: the name server and the broker,
 * in one process on 127.0.0.1. It reads the client's frames (Frame), parses each body with the
 * generated ClientMessageData types and answers with command type + 500, the request id of the
 * request and result code 0, from state kept in memory. So far: 1 registers a client (501 echoes its
 * id), 3 is a heartbeat (503), and requests 1019/1405 are held for a replier of their service, which
 * none is yet, so a requestor waits in vain. Tests start it with new StandInServer(0).start() (port 0
 * picks a free port, see getPort); main takes the port as its first argument.
 */
package standin;

import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.CommonHeader;
import com.google.protobuf.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandInServer {
    private static final Logger log = LoggerFactory.getLogger(StandInServer.class);

    private final ServerSocket serverSocket;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** Registered clients by id, with the time of their last register or heartbeat. */
    private final Map<String, Long> clients = new ConcurrentHashMap<>();
    /** Requests (1019/1405) waiting for a replier. */
    private final Queue<Frame> heldRequests = new ConcurrentLinkedQueue<>();

    public StandInServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        log.info("stand-in server on 127.0.0.1:{}", server.getPort());
        server.accept();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public StandInServer start() {
        daemon(this::accept, "StandInServer-accept");
        return this;
    }

    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        connections.forEach(Connection::close);
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                daemon(connection, "StandInServer-" + connection.socket.getPort());
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.warn("accept failed", e);
                }
            }
        }
    }

    /**
     * The answer to a request, or null when it gets none now.
     */
    private Frame dispatch(Frame request) throws IOException {
        switch (request.commandType) {
            case 1: {
                ClientMessageData.Client client = ClientMessageData.Client.parseFrom(request.body);
                clients.put(client.getClientId(), System.currentTimeMillis());
                return reply(request, client.getCommonHeader(), ClientMessageData.Client.newBuilder().setClientId(client.getClientId()));
            }
            case 3: {
                ClientMessageData.SLClientHeartbeatRequest heartbeat = ClientMessageData.SLClientHeartbeatRequest.parseFrom(request.body);
                clients.computeIfPresent(heartbeat.getClientId(), (id, time) -> System.currentTimeMillis());
                return reply(request, heartbeat.getCommonHeader(), ClientMessageData.SLClientHeartbeatResponse.newBuilder());
            }
            case 1019:
            case 1405:
                heldRequests.add(request);
                return null;
            default:
                log.warn("no handler for command {}", request.commandType);
                return null;
        }
    }

    /**
     * Command type + 500, the request's id, result code 0.
     */
    private static Frame reply(Frame request, CommonHeader.Common requestHeader, Message.Builder body) {
        int commandType = request.commandType + 500;
        CommonHeader.Common header = CommonHeader.Common.newBuilder()
                .setCommandType(commandType).setRequestId(requestHeader.getRequestId()).setResultCode(0).build();
        body.setField(body.getDescriptorForType().findFieldByName("commonHeader"), header);
        return new Frame(0, commandType, request.requestData, body.build().toByteArray());
    }

    private class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                for (Frame request = Frame.read(in); request != null; request = Frame.read(in)) {
                    Frame answer = dispatch(request);
                    if (answer != null) {
                        send(answer);
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warn("connection from {} failed", socket.getRemoteSocketAddress(), e);
                }
            } finally {
                close();
            }
        }

        synchronized void send(Frame frame) throws IOException {
            frame.write(out);
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
