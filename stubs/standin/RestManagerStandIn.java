/*
 * Stand-in for the manager's REST API, the server admin.JMSRestfulManager talks to, on the JDK's
 * built-in HTTP server on 127.0.0.1. It answers the paths the client posts to (/app/login,
 * /domain/{add,delete,set,query,join,exit}, /topic/{add,delete}, /qos/{zoneStrategy,
 * resourceStrategy,aliveStrategy}, /cluster/{maxDomain,loadBalancing}, /link/{lookup,set}) with
 * {"status", "msg", "data"} from state kept in memory: domains with their state, joined clients,
 * topics and strategy (a topic strategy limits the domain's topics), the cluster's maximum number of
 * domains and the links. The resource, alive and load-balancing settings are checked to be numbers
 * and not kept: nothing here reads them. Login with the one account it is given
 * hands out a token that lives one hour; every other path wants it in the header x-access-token and
 * answers status 3842 without a valid one (expireTokens ends the life of all tokens given so far).
 * Status 1 is success; a batch with failures answers status 0 and lists only the failed entries.
 * Tests start it with new RestManagerStandIn(0, account, password).start(); main takes the port, the
 * account and the password.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RestManagerStandIn {
    private static final Logger log = LoggerFactory.getLogger(RestManagerStandIn.class);
    private static final String HOST = "127.0.0.1";
    private static final int SUCCESS = 1, FAILED = 0, NOT_FOUND = 2, INVALID_TOKEN = 3842;
    private static final long TOKEN_LIFE_MILLIS = 60 * 60 * 1000;

    private final HttpServer server;
    private final String account, password;
    /** Tokens given at login, with the time each stops being valid. */
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Domain> domains = new LinkedHashMap<>();
    /** LinkInfo of each link, by linkNo. */
    private final Map<Integer, JsonObject> links = new LinkedHashMap<>();
    private int maxDomain = Integer.MAX_VALUE;

    private static class Domain {
        final long created = System.currentTimeMillis();
        int state;
        /** Join time of each client, by clientId, in joining order. */
        final Map<String, Long> clients = new LinkedHashMap<>();
        final Map<String, JsonObject> topics = new LinkedHashMap<>();
        JsonObject strategy;
    }

    public RestManagerStandIn(int port, String account, String password) throws IOException {
        this.account = account;
        this.password = password;
        // Without TCP_NODELAY each small answer waits on the client's delayed ACK (about 40 ms a call).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        this.server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RestManagerStandIn standIn = new RestManagerStandIn(Integer.parseInt(args[0]), args[1], args[2]).start();
        log.info("REST manager stand-in on http://{}:{}", HOST, standIn.getPort());
    }

    public RestManagerStandIn start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void shutdown() {
        server.stop(0);
    }

    /** Ends the life of every token given so far, as the manager does when a token times out. */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, until) -> 0L);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                                    .getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        Long until = tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
        JsonObject answer;
        if ("/app/login".equals(path)) {
            answer = login(body);
        } else if (until == null || until < System.currentTimeMillis()) {
            answer = answer(INVALID_TOKEN, "token invalid or expired", null);
        } else {
            answer = dispatch(path, body);
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject login(JsonObject body) {
        if (!account.equals(text(body, "account")) || !password.equals(text(body, "password"))) {
            return answer(FAILED, "wrong account or password", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE_MILLIS);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return answer(SUCCESS, "success", data);
    }

    private JsonObject dispatch(String path, JsonObject body) {
        List<JsonObject> failures = new ArrayList<>();
        switch (path) {
            case "/domain/add":
                for (JsonElement e : body.getAsJsonArray("domainName")) {
                    String name = e.getAsString();
                    if (domains.containsKey(name)) {
                        failures.add(failure(name, null, "domain exists"));
                    } else if (domains.size() >= maxDomain) {
                        failures.add(failure(name, null, "the cluster holds at most " + maxDomain + " domains"));
                    } else {
                        domains.put(name, new Domain());
                    }
                }
                return batch(failures);
            case "/domain/delete":
                for (JsonElement e : body.getAsJsonArray("domainName")) {
                    if (domains.remove(e.getAsString()) == null) {
                        failures.add(failure(e.getAsString(), null, "no such domain"));
                    }
                }
                return batch(failures);
            case "/domain/set":
                for (JsonElement e : body.getAsJsonArray("domainInfo")) {
                    String name = text(e.getAsJsonObject(), "domainName");
                    Domain domain = domains.get(name);
                    if (domain == null) {
                        JsonObject failure = failure(name, null, "no such domain");
                        failure.addProperty("resultCode", NOT_FOUND);
                        failures.add(failure);
                    } else {
                        domain.state = e.getAsJsonObject().get("state").getAsInt();
                    }
                }
                return batch(failures);
            case "/domain/query":
                return query(body);
            case "/domain/join":
            case "/domain/exit": {
                Domain domain = domains.get(text(body, "domainName"));
                if (domain == null) {
                    return answer(FAILED, "no such domain", null);
                }
                String clientId = text(body, "clientId");
                if (path.endsWith("join") && domain.clients.putIfAbsent(clientId, System.currentTimeMillis()) != null) {
                    return answer(FAILED, "client " + clientId + " already joined", null);
                }
                if (path.endsWith("exit") && domain.clients.remove(clientId) == null) {
                    return answer(FAILED, "client " + clientId + " not in the domain", null);
                }
                return answer(SUCCESS, "success", null);
            }
            case "/topic/add":
                for (JsonElement e : body.getAsJsonArray("topicInfo")) {
                    JsonObject topic = e.getAsJsonObject();
                    Domain domain = domains.get(text(topic, "domainName"));
                    String name = text(topic, "topicName");
                    JsonObject strategy = domain == null ? null : domain.strategy;
                    if (domain == null) {
                        failures.add(failure(text(topic, "domainName"), name, "no such domain"));
                    } else if (domain.topics.containsKey(name)) {
                        failures.add(failure(text(topic, "domainName"), name, "topic exists"));
                    } else if (strategy != null && strategy.get("strategyType").getAsInt() == 0
                            && domain.topics.size() >= strategy.get("topicNum").getAsInt()) {
                        failures.add(failure(text(topic, "domainName"), name, "the domain's topic strategy allows no more topics"));
                    } else {
                        domain.topics.put(name, topic);
                    }
                }
                return batch(failures);
            case "/topic/delete":
                for (JsonElement e : body.getAsJsonArray("topics")) {
                    JsonObject topic = e.getAsJsonObject();
                    Domain domain = domains.get(text(topic, "domainName"));
                    if (domain == null || domain.topics.remove(text(topic, "topicName")) == null) {
                        failures.add(failure(text(topic, "domainName"), text(topic, "topicName"), "no such topic"));
                    }
                }
                return batch(failures);
            case "/qos/zoneStrategy": {
                Domain domain = domains.get(text(body, "domainName"));
                if (domain == null) {
                    return answer(FAILED, "no such domain", null);
                }
                domain.strategy = body;
                return answer(SUCCESS, "success", null);
            }
            case "/cluster/maxDomain":
                maxDomain = body.get("maxDomain").getAsInt();
                return answer(SUCCESS, "success", null);
            case "/qos/resourceStrategy":
                return numbers(body, "maxUserNum", "maxBrokerNum", "maxConnection");
            case "/qos/aliveStrategy":
                return numbers(body, "timeOut");
            case "/cluster/loadBalancing":
                return numbers(body, "type");
            case "/link/lookup": {
                JsonArray data = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("linkNo")) {
                    JsonObject link = links.get(e.getAsInt());
                    if (link == null) {
                        return answer(FAILED, "no link " + e.getAsInt(), null);
                    }
                    JsonObject entry = new JsonObject();
                    entry.add("linkInfo", link);
                    data.add(entry);
                }
                return answer(SUCCESS, "success", data);
            }
            case "/link/set": {
                JsonArray data = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("linkInfo")) {
                    JsonObject link = links.computeIfAbsent(e.getAsJsonObject().get("linkNo").getAsInt(), no -> new JsonObject());
                    e.getAsJsonObject().entrySet().forEach(field -> link.add(field.getKey(), field.getValue()));
                    JsonObject entry = new JsonObject();
                    entry.add("linkNo", link.get("linkNo"));
                    entry.addProperty("resultCode", SUCCESS);
                    entry.addProperty("resultMsg", "success");
                    data.add(entry);
                }
                return answer(SUCCESS, "success", data);
            }
            default:
                return null;
        }
    }

    /** The domain with one page of its clients (pages count from 1). */
    private JsonObject query(JsonObject body) {
        String name = text(body, "domainName");
        Domain domain = domains.get(name);
        if (domain == null) {
            return answer(FAILED, "no such domain", null);
        }
        int pageSize = body.get("pageSize").getAsInt();
        int from = (body.get("currentPage").getAsInt() - 1) * pageSize;
        JsonArray clients = new JsonArray();
        domain.clients.entrySet().stream().skip(from).limit(pageSize).forEach(client -> {
            JsonObject dto = new JsonObject();
            dto.addProperty("clientId", client.getKey());
            dto.addProperty("lastConnTime", client.getValue());
            dto.addProperty("resultCode", SUCCESS);
            dto.addProperty("resultMsg", "joined");
            dto.addProperty("bwListState", 1);
            clients.add(dto);
        });
        JsonObject data = new JsonObject();
        data.addProperty("domainName", name);
        data.addProperty("runtime", (System.currentTimeMillis() - domain.created) / 1000);
        data.addProperty("state", domain.state);
        data.addProperty("clientNum", domain.clients.size());
        data.add("clients", clients);
        return answer(SUCCESS, "success", data);
    }

    /** Settings nothing here reads: accepted when every named field is a number. */
    private static JsonObject numbers(JsonObject body, String... names) {
        for (String name : names) {
            JsonElement value = body.get(name);
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return answer(FAILED, name + " must be a number", null);
            }
        }
        return answer(SUCCESS, "success", null);
    }

    private static JsonObject batch(List<JsonObject> failures) {
        if (failures.isEmpty()) {
            return answer(SUCCESS, "success", null);
        }
        JsonArray data = new JsonArray();
        failures.forEach(data::add);
        return answer(FAILED, failures.size() + " failed", data);
    }

    private static JsonObject failure(String domainName, String topicName, String resultMsg) {
        JsonObject failure = new JsonObject();
        failure.addProperty("domainName", domainName);
        failure.addProperty("topicName", topicName);
        failure.addProperty("resultMsg", resultMsg);
        return failure;
    }

    private static JsonObject answer(int status, String msg, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msg", msg);
        answer.add("data", data);
        return answer;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
