/*
 * Stand-in for the servers the client reaches over its own protocol: the name server and the broker,
 * in one process on 127.0.0.1. It reads the client's frames (Frame), parses each body with the
 * generated ClientMessageData types and answers with the answer's command type, the request id
 * of the request and a result code, from state kept in memory: registered producers and
 * consumers, the messages of each topic and queue, and the consume position of each topic group.
 * A route lookup names this process as the one broker of every topic and queue it knows; it knows
 * the names given on its command line or to addTopic/addQueue, and answers an empty route for any
 * other. A queue message goes to one consumer; a topic message to every consumer group, a
 * non-durable one getting only what is published after it registered. It serves
 * each domain's playback file from the messages it holds (Playback).
 * Request/reply (registration, requests, answers, and the name-server commands 8-15) is RequestRouter's.
 * Commands it has no handler for get no answer.
 * Tests start it with new StandInServer(0).start() (port 0 picks a free port, see getPort); main
 * takes the port, then names as topic:DOMAIN/NAME or queue:DOMAIN/NAME.
 */
package standin;

import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_REQUEST;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandInServer {
    private static final Logger log = LoggerFactory.getLogger(StandInServer.class);
    static final String HOST = "127.0.0.1";
    static final long BROKER_ID = 1;
    /** Result codes of the client's ResponseCode table. */
    static final int PRODUCER_NOT_REGISTER = 16, CONSUMER_NOT_REGISTER = 14;
    static final int TOPIC = 0, QUEUE = 1;
    /** consumeFlag of a non-durable topic subscription (0 is durable). */
    private static final int NON_DURABLE = 1;

    private final ServerSocket serverSocket;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** Known topics and queues, as "DOMAIN/NAME". */
    private final Set<String> topics = ConcurrentHashMap.newKeySet(), queues = ConcurrentHashMap.newKeySet();
    final Map<String, ClientMessageData.CBRegisterProducer> producers = new ConcurrentHashMap<>();
    final Map<String, ClientMessageData.CBRegisterConsumer> consumers = new ConcurrentHashMap<>();
    /** Messages of each topic or queue, by "t:DOMAIN/NAME" or "q:DOMAIN/NAME"; the index is the offset. */
    final Map<String, List<ClientMessageData.MessageBuffer>> store = new ConcurrentHashMap<>();
    /** Next offset to hand out, for each queue and for each topic group ("t:DOMAIN/NAME/GROUP"). */
    final Map<String, Long> positions = new ConcurrentHashMap<>();
    /** Administration of domains and topics (commands 6001-6011). */
    private final AdminService admin = new AdminService(topics, queues, consumers);
    private final RequestRouter requests = new RequestRouter(this);
    private final BatchService batches = new BatchService(this);
    private final FileService files = new FileService(this);
    private final TimeIndex times = new TimeIndex(consumers);
    private final UdpListener udp;

    public StandInServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        this.udp = new UdpListener(this, HOST);
    }

    /**
     * Accepts TLS only, with the key of the given context; a client must show a certificate that
     * the context trusts.
     */
    public StandInServer(int port, SSLContext tls) throws IOException {
        this.serverSocket = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(HOST));
        ((SSLServerSocket) this.serverSocket).setNeedClientAuth(true);
        this.udp = new UdpListener(this, HOST);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] kind = args[i].split(":", 2);
            String[] name = kind[1].split("/", 2);
            if ("queue".equals(kind[0])) {
                server.addQueue(name[0], name[1]);
            } else {
                server.addTopic(name[0], name[1]);
            }
        }
        log.info("stand-in server on {}:{}", HOST, server.getPort());
        daemon(server.udp, "StandInServer-udp");
        server.accept();
    }

    public StandInServer addTopic(String domain, String topic) {
        topics.add(domain + "/" + topic);
        return this;
    }

    public StandInServer addQueue(String domain, String queue) {
        queues.add(domain + "/" + queue);
        return this;
    }

    /**
     * The playback file this stand-in serves for a domain (see Playback).
     */
    public byte[] playbackFile(String domain) throws IOException {
        return Playback.file(store, domain);
    }

    /**
     * The file side of the broker, for tests that interrupt an upload.
     */
    public FileService files() {
        return files;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public StandInServer start() {
        daemon(this::accept, "StandInServer-accept");
        daemon(udp, "StandInServer-udp");
        return this;
    }

    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        connections.forEach(Connection::close);
        udp.close();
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

    private static String key(String domain, String name) {
        return domain + "/" + name;
    }

    /**
     * The store of a topic or queue: "q:DOMAIN/NAME" for a queue (pairFlag QUEUE), "t:DOMAIN/NAME" for a topic.
     */
    static String storeName(int pairFlag, String domain, String name) {
        return (pairFlag == QUEUE ? "q:" : "t:") + key(domain, name);
    }

    /**
     * The answer to a request, or null when it gets none.
     */
    Frame dispatch(Frame request, Connection from) throws IOException {
        switch (request.commandType) {
            case 1:
            case 2:
            case CB_REQUEST.CB_REQ_REGISTER_CLIENT:
            case CB_REQUEST.CB_REQ_UNREGISTER_CLIENT: {
                ClientMessageData.Client client = ClientMessageData.Client.parseFrom(request.body);
                admin.client(request.commandType, client);
                return reply(request, client.getCommonHeader(), ClientMessageData.Client.newBuilder().setClientId(client.getClientId()));
            }
            case 3: {
                ClientMessageData.SLClientHeartbeatRequest heartbeat = ClientMessageData.SLClientHeartbeatRequest.parseFrom(request.body);
                return reply(request, heartbeat.getCommonHeader(), ClientMessageData.SLClientHeartbeatResponse.newBuilder());
            }
            case CB_REQUEST.CB_REQ_HEARTBEAT: {
                ClientMessageData.SLClientHeartbeatRequest heartbeat = ClientMessageData.SLClientHeartbeatRequest.parseFrom(request.body);
                return reply(request, heartbeat.getCommonHeader(),
                        ClientMessageData.SLClientBrokerHeartbeatResponse.newBuilder().setClientId(heartbeat.getClientId()));
            }
            case 4:
                return route(request, ClientMessageData.SLTopicRouteRequest.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_REGISTER_CONNECT: {
                ClientMessageData.CBRegisterConnect connect = ClientMessageData.CBRegisterConnect.parseFrom(request.body);
                return reply(request, connect.getCommonHeader(), ClientMessageData.CBRegisterConnectAck.newBuilder());
            }
            case CB_REQUEST.CB_REQ_REGISTER_PRODUCER: {
                ClientMessageData.CBRegisterProducer producer = ClientMessageData.CBRegisterProducer.parseFrom(request.body);
                producers.put(producer.getProducerID(), producer);
                return reply(request, producer.getCommonHeader(), ClientMessageData.CBRegisterProducerAck.newBuilder().setClientID(producer.getClientID()));
            }
            case CB_REQUEST.CB_REQ_UNREGISTER_PRODUCER: {
                ClientMessageData.CBUnRegisterProducer producer = ClientMessageData.CBUnRegisterProducer.parseFrom(request.body);
                producers.remove(producer.getProducerID());
                return reply(request, producer.getCommonHeader(), ClientMessageData.CBUnRegisterProducerAck.newBuilder().setClientID(producer.getClientID()));
            }
            case CB_REQUEST.CB_REQ_REGISTER_CONSUMER: {
                ClientMessageData.CBRegisterConsumer consumer = ClientMessageData.CBRegisterConsumer.parseFrom(request.body);
                consumers.put(consumer.getConsumerID(), consumer);
                if (consumer.getPairFlag() == TOPIC && consumer.getConsumeFlag() == NON_DURABLE) {
                    // A non-durable subscription keeps no position: its group gets what is published from now on.
                    String name = storeName(TOPIC, consumer.getDomain(), consumer.getTopic());
                    List<ClientMessageData.MessageBuffer> messages = store.computeIfAbsent(name, k -> new ArrayList<>());
                    synchronized (messages) {
                        positions.put(name + "/" + consumer.getGroupName(), (long) messages.size());
                    }
                }
                return reply(request, consumer.getCommonHeader(), ClientMessageData.CBRegisterConsumerAck.newBuilder().setClientID(consumer.getClientID()));
            }
            case CB_REQUEST.CB_REQ_UNREGISTER_CONSUMER: {
                ClientMessageData.CBUnRegisterConsumer consumer = ClientMessageData.CBUnRegisterConsumer.parseFrom(request.body);
                consumers.remove(consumer.getConsumerID());
                return reply(request, consumer.getCommonHeader(), ClientMessageData.CBUnRegisterConsumerAck.newBuilder().setClientID(consumer.getClientID()));
            }
            case CB_REQUEST.CB_REQ_SEND_MESSAGE:
                return send(request, ClientMessageData.MessageBuffer.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_PULL_MESSAGE: {
                ClientMessageData.CBClientConsumerPullMsg pull = ClientMessageData.CBClientConsumerPullMsg.parseFrom(request.body);
                Frame file = files.pull(request, pull);
                return file != null ? file : pull(request, pull);
            }
            case CB_REQUEST.CB_REQ_CONSUMER_ACK:
                ack(ClientMessageData.CBClientConsumerAck.parseFrom(request.body));
                return null;
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_TOPIC:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_TOPIC:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CREATE_ZONE:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_DELETE_ZONE:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_QUERY:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_COUNT:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_TOPIC_MODIFY:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_MONITOR:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_QUERY:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_ZONE_COUNT:
            case CN_TOPIC_ZONE_REQUEST.CN_REQ_CONSUMER_LIST:
                return admin.answer(request);
            case CB_REQUEST.CB_REQ_DOWNLOAD_PLAYBACK_FILE: {
                ClientMessageData.CBDownloadPlaybackFileReq download = ClientMessageData.CBDownloadPlaybackFileReq.parseFrom(request.body);
                return reply(request, download.getCommonHeader(), Playback.download(store, download));
            }
            case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
            case CB_REQUEST.CB_REQ_REGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_UNREGISTER_REQUESTOR:
            case CB_REQUEST.CB_REQ_REGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_UNREGISTER_REPLIER:
            case CB_REQUEST.CB_REQ_REQUESTOR_REQ:
            case CB_RESPONSE.CB_RSP_REQUESTOR_REQ:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REQUESTOR:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REQUESTOR:
            case CB_REQUEST.CB_REQ_REGISTER_JMS_REPLIER:
            case CB_REQUEST.CB_REQ_UNREGISTER_JMS_REPLIER:
            case CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ:
            case CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ:
                return requests.dispatch(request, from);
            case CB_REQUEST.CB_REQ_BATCH_PUSH_MSG:
                return batches.send(request, ClientMessageData.CBClientBatchPushMsg.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_SEND_FILE:
                return files.open(request, ClientMessageData.CBSendFileRequest.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_DOWNLOAD_FILE:
                return files.download(request, ClientMessageData.CBDownloadRequest.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_FILE_MESSAGE:
                return files.chunk(request, ClientMessageData.MessageFile.parseFrom(request.body));
            case CB_REQUEST.CB_REQ_QUERY_PRIOR_OFFSETS:
                return times.queryPriority(request);
            case CB_REQUEST.CB_REQ_GET_OFFSET_BY_TIME:
                return times.offsetByTime(request);
            default:
                log.warn("no handler for command {}", request.commandType);
                return null;
        }
    }

    /**
     * This process is the broker of a known topic or queue, and of a replay client's lookup (no name)
     * in a known domain; any other name has an empty route.
     */
    private Frame route(Frame request, ClientMessageData.SLTopicRouteRequest route) {
        ClientMessageData.SLTopicRouteResponse.Builder response = ClientMessageData.SLTopicRouteResponse.newBuilder();
        boolean queue = !route.getQueueName().isEmpty();
        String name = queue ? route.getQueueName() : route.getTopicName();
        if ((queue ? queues : topics).contains(key(route.getDomain(), name)) || Playback.isReplayRoute(route, topics, queues)) {
            ClientMessageData.TopicBrokerInfo.Builder broker = ClientMessageData.TopicBrokerInfo.newBuilder()
                    .setIpaddr(IpUtils.IpToInt(HOST)).setIpaddr6(HOST).setPort(getPort()).setBrokerId(BROKER_ID)
                    .setCluster("standin").setDomain(route.getDomain());
            response.addMsgInfo(queue ? broker.setQueueName(name) : broker.setTopicName(name));
        }
        return reply(request, route.getCommonHeader(), response);
    }

    /**
     * Stores a message under its topic or queue and answers with its id; a one-way send gets no
     * answer. The producer must be registered.
     */
    private Frame send(Frame request, ClientMessageData.MessageBuffer message) {
        ClientMessageData.CBRegisterProducer producer = producers.get(message.getProducerID());
        if (producer == null) {
            return reply(request, message.getCommonHeader(), ClientMessageData.MessageAck.newBuilder(), PRODUCER_NOT_REGISTER);
        }
        ClientMessageData.MessageHeader header = message.getMsgHeader();
        append(storeName(producer.getPairFlag(), header.getDomain(), header.getTopicName()), message.toBuilder());
        if (header.getReplyModel() == ClientMessageData.ReplyModel.MSG_ONEWAY) {
            return null;
        }
        return reply(request, message.getCommonHeader(), ClientMessageData.MessageAck.newBuilder().setMsgID(header.getMsgID()));
    }

    /**
     * Appends a message to a store ("q:DOMAIN/NAME" or "t:DOMAIN/NAME") with its offset and this
     * broker's names, and records when it was stored and its priority; returns what was stored.
     */
    ClientMessageData.MessageBuffer append(String name, ClientMessageData.MessageBuffer.Builder message) {
        List<ClientMessageData.MessageBuffer> messages = store.computeIfAbsent(name, k -> new ArrayList<>());
        synchronized (messages) {
            ClientMessageData.MessageBuffer stored = message.setMsgHeader(message.getMsgHeader().toBuilder().setConsumeQueueOffset(messages.size())
                    .setBrokerId(BROKER_ID).setCluster("standin").setSrcNode(HOST + ":" + getPort())).build();
            messages.add(stored);
            times.stored(name, stored.getMsgHeader().getPriority());
            return stored;
        }
    }

    /**
     * Up to pullNum messages from the consumer's position, ending before a file message, which
     * goes to a file pull (FileService). A queue hands each message out once; a
     * topic group continues from its position (-1), jumps to the end (-2, nothing now) or reads
     * from an offset (>= 0).
     */
    private Frame pull(Frame request, ClientMessageData.CBClientConsumerPullMsg pull) {
        ClientMessageData.CBRegisterConsumer consumer = consumers.get(pull.getConsumerID());
        ClientMessageData.CBBrokerPushMsg.Builder response = ClientMessageData.CBBrokerPushMsg.newBuilder()
                .setClientID(pull.getClientID()).setConsumerID(pull.getConsumerID()).setGroupName(pull.getGroupName())
                .setTopic(pull.getTopic()).setDomain(pull.getDomain());
        if (consumer == null) {
            return reply(request, pull.getCommonHeader(), response.setStatusCode(CONSUMER_NOT_REGISTER), CONSUMER_NOT_REGISTER);
        }
        boolean queue = consumer.getPairFlag() == QUEUE;
        String name = storeName(consumer.getPairFlag(), pull.getDomain(), pull.getTopic());
        String position = queue ? name : name + "/" + pull.getGroupName();
        List<ClientMessageData.MessageBuffer> messages = store.computeIfAbsent(name, k -> new ArrayList<>());
        synchronized (messages) {
            long from = pull.getConsumeQueOffset() >= 0 ? pull.getConsumeQueOffset() : positions.getOrDefault(position, 0L);
            if (pull.getConsumeQueOffset() == -2) {
                from = messages.size();
                positions.put(position, from);
            }
            long to = Math.min(messages.size(), from + Math.max(pull.getPullNum(), 1));
            for (long offset = from; offset < to; offset++) {
                if (files.isFile(messages.get((int) offset))) {
                    to = offset;
                    break;
                }
                response.addMessages(messages.get((int) offset));
            }
            if (queue) {
                positions.put(position, Math.max(to, from));
            }
            response.setConsumeHistoryOffset(positions.getOrDefault(position, 0L))
                    .setMinConsumeQueueOffset(from).setMaxConsumeQueueOffset(Math.max(from, to - 1));
        }
        return reply(request, pull.getCommonHeader(), response);
    }

    /**
     * A topic group's position moves past what it acknowledged.
     */
    private void ack(ClientMessageData.CBClientConsumerAck ack) {
        ClientMessageData.CBRegisterConsumer consumer = consumers.get(ack.getConsumerID());
        if (consumer != null && consumer.getPairFlag() == TOPIC) {
            positions.merge(storeName(TOPIC, consumer.getDomain(), consumer.getTopic()) + "/" + consumer.getGroupName(),
                    ack.getMaxConsumeQueueOffset() + 1, Math::max);
        }
    }

    static Frame reply(Frame request, CommonHeader.Common requestHeader, Message.Builder body) {
        return reply(request, requestHeader, body, 0);
    }

    /**
     * The answer's command type: the request's + 500, but 1521 for a connection registration
     * (1020), whose answer follows its own numbering.
     */
    private static int answerType(int commandType) {
        return commandType == CB_REQUEST.CB_REQ_REGISTER_CONNECT ? CB_RESPONSE.CB_RSP_REGISTER_CONNECT_ACK : commandType + 500;
    }

    /**
     * The answer's command type, the request's id and the result code.
     */
    static Frame reply(Frame request, CommonHeader.Common requestHeader, Message.Builder body, int resultCode) {
        return reply(request, requestHeader, body, resultCode, answerType(request.commandType));
    }

    /**
     * An answer of the given command type, for those that follow their own numbering (1510-1514,
     * and the empty pull answer 1508).
     */
    static Frame reply(Frame request, CommonHeader.Common requestHeader, Message.Builder body, int resultCode, int commandType) {
        CommonHeader.Common header = CommonHeader.Common.newBuilder()
                .setCommandType(commandType).setRequestId(requestHeader.getRequestId()).setResultCode(resultCode).build();
        body.setField(body.getDescriptorForType().findFieldByName("commonHeader"), header);
        return new Frame(0, commandType, request.requestData, body.build().toByteArray());
    }

    class Connection implements Runnable {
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
                    Frame answer = dispatch(request, this);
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
