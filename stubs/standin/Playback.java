/*
 * Part of the stand-in server (see StandInServer): stands in for the broker's playback files
 * (download, command 1408, answered with 1908). The playback file of a domain is made from what the
 * stand-in holds for that domain: every message of its topics and queues, by name and then offset,
 * each written as a length-delimited MessageBuffer. The stand-in keeps one version of each domain,
 * so the history entry asked for is not looked at.
 */
package standin;

import com.daldario.client.remoting.protocol.ClientMessageData;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Playback {

    private Playback() {
    }

    /**
     * A route lookup naming no topic or queue (a replay client's) is served by this broker when it
     * knows the domain.
     */
    static boolean isReplayRoute(ClientMessageData.SLTopicRouteRequest route, Set<String> topics, Set<String> queues) {
        String prefix = route.getDomain() + "/";
        return route.getTopicName().isEmpty() && route.getQueueName().isEmpty()
                && (topics.stream().anyMatch(n -> n.startsWith(prefix)) || queues.stream().anyMatch(n -> n.startsWith(prefix)));
    }

    /**
     * The playback file of a domain, from the store ("t:DOMAIN/NAME" or "q:DOMAIN/NAME" to messages).
     */
    static byte[] file(Map<String, List<ClientMessageData.MessageBuffer>> store, String domain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, List<ClientMessageData.MessageBuffer>> entry : new TreeMap<>(store).entrySet()) {
            if (entry.getKey().substring(2).startsWith(domain + "/")) {
                synchronized (entry.getValue()) {
                    for (ClientMessageData.MessageBuffer message : entry.getValue()) {
                        message.writeDelimitedTo(out);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Up to maxSize bytes of the domain's playback file from curOffset, and the offset after them.
     */
    static ClientMessageData.CBDownloadPlaybackFileRsp.Builder download(Map<String, List<ClientMessageData.MessageBuffer>> store,
                                                                       ClientMessageData.CBDownloadPlaybackFileReq request) throws IOException {
        // The client sends the domain name zero-terminated.
        String domain = request.getDomainName().toString(StandardCharsets.UTF_8).replace("\0", "");
        byte[] file = file(store, domain);
        int from = (int) Math.min(Math.max(request.getCurOffset(), 0), file.length);
        int to = (int) Math.min(file.length, from + Math.max(request.getMaxSize(), 0));
        return ClientMessageData.CBDownloadPlaybackFileRsp.newBuilder()
                .setData(ByteString.copyFrom(file, from, to - from)).setNextOffset(to);
    }
}
