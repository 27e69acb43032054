/*
 * Part of the stand-in server (see StandInServer): the broker's side of file messages. It takes
 * uploads (1012 opens one, or resumes one it already holds when the client asks for continuation,
 * and may carry a small file whole; 1014 carries the next chunk), checks each finished part
 * against its MD5 and, once the parts it holds make up the whole file with the file's MD5, stores
 * the file as one message of its topic or queue. A pull (1008) whose next message is a file gets
 * the file's name, MD5 and size as a 1512, with its bytes when they fit the consumer's receive
 * buffer; a download (1013) gets the bytes asked for. The bytes stay in memory.
 */
package standin;

import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileService {
    /** Result codes of the client's ResponseCode table. */
    private static final int FAIL = 1, INVALID_ARGUMENT = 2, MESSAGE_NOT_FOUND = 21;
    /** BreakPointState.CONTINUATION: resume an upload the broker already holds. */
    private static final int CONTINUATION = 1;

    private final StandInServer server;
    private final AtomicLong fileIds = new AtomicLong();
    /** Uploads by file id, and by "topic key/file name/part hash/start" to find one to resume. */
    private final Map<Long, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Upload> resumable = new ConcurrentHashMap<>();
    /** Stored files by file id, and by their message in the store. */
    private final Map<Long, Upload> files = new ConcurrentHashMap<>();
    private final Map<ClientMessageData.MessageBuffer, Upload> fileMessages = new ConcurrentHashMap<>();
    /** Chunks still taken before the next one is refused; -1 takes all. */
    private final AtomicInteger chunksBeforeInterrupt = new AtomicInteger(-1);

    FileService(StandInServer server) {
        this.server = server;
    }

    /**
     * Refuses the chunk that follows the next given number of chunks (with result code 1), as a
     * broker that went away would leave an upload part-done.
     */
    public void interruptUploadAfter(int chunks) {
        chunksBeforeInterrupt.set(chunks);
    }

    /**
     * One part of a file being uploaded: [start, end) of the file whose name and MD5 it carries.
     */
    private static final class Upload {
        final long fileId;
        final String storeName;
        final ClientMessageData.CBSendFileRequest request;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean done;

        Upload(long fileId, String storeName, ClientMessageData.CBSendFileRequest request) {
            this.fileId = fileId;
            this.storeName = storeName;
            this.request = request;
        }

        long end() {
            return request.getStartPosition() + bytes.size();
        }
    }

    /**
     * 1012: opens an upload, or with continuation reports how far the one held for the same part
     * got (type 1); the data of a small file comes along.
     */
    Frame open(Frame request, ClientMessageData.CBSendFileRequest open) {
        ClientMessageData.CBSendFileResponse.Builder response = ClientMessageData.CBSendFileResponse.newBuilder();
        ClientMessageData.CBRegisterProducer producer = server.producers.get(open.getProducerID());
        if (producer == null) {
            return StandInServer.reply(request, open.getCommonHeader(), response, StandInServer.PRODUCER_NOT_REGISTER, CB_RESPONSE.CB_RSP_SEND_FILE);
        }
        String storeName = StandInServer.storeName(producer.getPairFlag(), open.getMsgHeader().getDomain(), open.getMsgHeader().getTopicName());
        String key = storeName + "/" + open.getFileName() + "/" + open.getSplitFileHash() + "/" + open.getStartPosition();
        Upload upload = resumable.get(key);
        int type = 1;
        if (upload == null || open.getBreakPointTrans() != CONTINUATION) {
            type = 0;
            upload = new Upload(fileIds.incrementAndGet(), storeName, open);
            uploads.put(upload.fileId, upload);
            resumable.put(key, upload);
            int result = take(upload, open.getData().toByteArray());
            if (result != 0) {
                return StandInServer.reply(request, open.getCommonHeader(), response, result, CB_RESPONSE.CB_RSP_SEND_FILE);
            }
        }
        synchronized (upload) {
            response.setType(type).setFileOffset(upload.bytes.size()).setMsgID(upload.request.getMsgHeader().getMsgID()).setFileID(upload.fileId);
        }
        return StandInServer.reply(request, open.getCommonHeader(), response, 0, CB_RESPONSE.CB_RSP_SEND_FILE);
    }

    /**
     * 1014: the next chunk of an upload; it must start where the held bytes end. The answer is
     * type 1 once the part is complete, else type 0 with the offset reached.
     */
    Frame chunk(Frame request, ClientMessageData.MessageFile chunk) {
        ClientMessageData.MessageFileAck.Builder response = ClientMessageData.MessageFileAck.newBuilder()
                .setMsgID(chunk.getMsgID()).setFileID(chunk.getFileID());
        Upload upload = uploads.get(chunk.getFileID());
        if (upload == null) {
            return StandInServer.reply(request, chunk.getCommonHeader(), response, MESSAGE_NOT_FOUND, CB_RESPONSE.CB_RSP_FILE_MESSAGE_ACK);
        }
        if (chunksBeforeInterrupt.getAndUpdate(n -> n > 0 ? n - 1 : n) == 0) {
            chunksBeforeInterrupt.set(-1);
            return StandInServer.reply(request, chunk.getCommonHeader(), response, FAIL, CB_RESPONSE.CB_RSP_FILE_MESSAGE_ACK);
        }
        synchronized (upload) {
            if (upload.done || chunk.getBeginFileOffset() != upload.end()) {
                return StandInServer.reply(request, chunk.getCommonHeader(), response, INVALID_ARGUMENT, CB_RESPONSE.CB_RSP_FILE_MESSAGE_ACK);
            }
        }
        int result = take(upload, chunk.getData().toByteArray());
        synchronized (upload) {
            response.setType(upload.done ? 1 : 0).setFileOffset(upload.end());
        }
        return StandInServer.reply(request, chunk.getCommonHeader(), response, result, CB_RESPONSE.CB_RSP_FILE_MESSAGE_ACK);
    }

    /**
     * Appends data to the part; a part that is complete must match its MD5, and then the file may
     * be whole. 0, or the result code of a part that does not match.
     */
    private int take(Upload upload, byte[] data) {
        ClientMessageData.CBSendFileRequest open = upload.request;
        synchronized (upload) {
            upload.bytes.write(data, 0, data.length);
            if (upload.end() < open.getEndPosition()) {
                return 0;
            }
            if (!md5(upload.bytes.toByteArray()).equals(open.getSplitFileHash())) {
                uploads.remove(upload.fileId);
                resumable.values().remove(upload);
                return FAIL;
            }
            upload.done = true;
        }
        storeIfWhole(upload);
        return 0;
    }

    /**
     * Puts the file in the store as one message when the finished parts of the same file (name
     * and MD5) cover it from offset 0 and together have its MD5.
     */
    private synchronized void storeIfWhole(Upload last) {
        ClientMessageData.CBSendFileRequest file = last.request;
        List<Upload> parts = new ArrayList<>();
        for (Upload upload : uploads.values()) {
            ClientMessageData.CBSendFileRequest part = upload.request;
            if (upload.done && upload.storeName.equals(last.storeName) && part.getFileName().equals(file.getFileName())
                    && part.getFileHash().equals(file.getFileHash())) {
                parts.add(upload);
            }
        }
        parts.sort((a, b) -> Long.compare(a.request.getStartPosition(), b.request.getStartPosition()));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (Upload part : parts) {
            if (part.request.getStartPosition() == whole.size()) {
                whole.writeBytes(part.bytes.toByteArray());
            }
        }
        if (!md5(whole.toByteArray()).equals(file.getFileHash())) {
            return;
        }
        Upload stored = new Upload(last.fileId, last.storeName, file.toBuilder().setStartPosition(0).setEndPosition(whole.size())
                .setRealFileSize(whole.size()).setOriginalSize(whole.size()).build());
        stored.bytes.writeBytes(whole.toByteArray());
        parts.forEach(part -> uploads.remove(part.fileId));
        files.put(stored.fileId, stored);
        List<ClientMessageData.MessageBuffer> messages = server.store.computeIfAbsent(last.storeName, k -> new ArrayList<>());
        synchronized (messages) {
            ClientMessageData.MessageBuffer.Builder message = ClientMessageData.MessageBuffer.newBuilder()
                    .setProducerID(file.getProducerID()).setMsgHeader(file.getMsgHeader());
            if (file.hasMsgAttr()) {
                message.setMsgAttr(file.getMsgAttr());
            }
            fileMessages.put(server.append(last.storeName, message), stored);
        }
    }

    boolean isFile(ClientMessageData.MessageBuffer message) {
        return fileMessages.containsKey(message);
    }

    /**
     * 1008 when the consumer's next message is a file: its name, MD5 and size as a 1512, with its
     * bytes when they fit the receive buffer; a queue moves past it. Null when it is not a file.
     */
    Frame pull(Frame request, ClientMessageData.CBClientConsumerPullMsg pull) {
        ClientMessageData.CBRegisterConsumer consumer = server.consumers.get(pull.getConsumerID());
        if (consumer == null) {
            return null;
        }
        boolean queue = consumer.getPairFlag() == StandInServer.QUEUE;
        String name = StandInServer.storeName(consumer.getPairFlag(), pull.getDomain(), pull.getTopic());
        String position = queue ? name : name + "/" + pull.getGroupName();
        List<ClientMessageData.MessageBuffer> messages = server.store.computeIfAbsent(name, k -> new ArrayList<>());
        synchronized (messages) {
            long from = pull.getConsumeQueOffset() >= 0 ? pull.getConsumeQueOffset() : server.positions.getOrDefault(position, 0L);
            Upload file = pull.getConsumeQueOffset() == -2 || from >= messages.size() ? null : fileMessages.get(messages.get((int) from));
            if (file == null) {
                return null;
            }
            if (queue) {
                server.positions.put(position, from + 1);
            }
            ClientMessageData.MessageBuffer message = messages.get((int) from);
            ClientMessageData.CBSendFileRequest info = file.request;
            byte[] bytes = file.bytes.toByteArray();
            ClientMessageData.CBConsumeFileResponse.Builder response = ClientMessageData.CBConsumeFileResponse.newBuilder()
                    .setData(bytes.length <= pull.getRecvBufSize() ? ByteString.copyFrom(bytes) : ByteString.EMPTY).setMsgHeader(message.getMsgHeader())
                    .setFileAttr(info.getFileAttr()).setHash(info.getFileHash()).setFileName(info.getFileName())
                    .setRealFileSize(bytes.length).setOriginalSize(bytes.length).setFileID(file.fileId)
                    .setMinConsumeQueueOffset(from).setMaxConsumeQueueOffset(from)
                    .setConsumeHistoryOffset(server.positions.getOrDefault(position, 0L));
            if (message.hasMsgAttr()) {
                response.setMsgAttr(message.getMsgAttr());
            }
            return StandInServer.reply(request, pull.getCommonHeader(), response, 0, CB_RESPONSE.CB_RSP_CONSUME_FILE);
        }
    }

    /**
     * 1013: the bytes [beginOffset, endOffset) of a stored file, cut at its end.
     */
    Frame download(Frame request, ClientMessageData.CBDownloadRequest download) {
        ClientMessageData.CBDownloadResponse.Builder response = ClientMessageData.CBDownloadResponse.newBuilder()
                .setMsgID(download.getMsgID()).setConsumerID(download.getConsumerID()).setFileID(download.getFileID());
        if (server.consumers.get(download.getConsumerID()) == null) {
            return StandInServer.reply(request, download.getCommonHeader(), response, StandInServer.CONSUMER_NOT_REGISTER, CB_RESPONSE.CB_RSP_DOWNLOAD_FILE);
        }
        Upload file = files.get(download.getFileID());
        if (file == null || !file.request.getMsgHeader().getMsgID().equals(download.getMsgID())) {
            return StandInServer.reply(request, download.getCommonHeader(), response, MESSAGE_NOT_FOUND, CB_RESPONSE.CB_RSP_DOWNLOAD_FILE);
        }
        byte[] bytes = file.bytes.toByteArray();
        int begin = (int) Math.min(bytes.length, Math.max(0, download.getBeginOffset()));
        int end = (int) Math.max(begin, Math.min(bytes.length, download.getEndOffset()));
        response.setData(ByteString.copyFrom(bytes, begin, end - begin)).setBeginFileOffset(begin).setEndFileOffset(end);
        return StandInServer.reply(request, download.getCommonHeader(), response, 0, CB_RESPONSE.CB_RSP_DOWNLOAD_FILE);
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
