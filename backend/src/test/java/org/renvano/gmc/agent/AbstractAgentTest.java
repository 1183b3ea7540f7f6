package org.renvano.gmc.agent;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import org.renvano.gmc.AbstractAppTest;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Base of the GG8 agent job tests: STOMP clients (Spring's {@link WebSocketStompClient}) playing the agent on
 * {@code /agents} and the signed-in browser on {@code /browsers}, and an attached cluster.
 */
abstract class AbstractAgentTest extends AbstractAppTest {
    /** JSON. */
    static final ObjectMapper JSON = new ObjectMapper();

    /** Smile (the program sends action requests and feature requests to agents in Smile). */
    static final ObjectMapper SMILE = new ObjectMapper(new SmileFactory());

    /** Scheduler of the STOMP clients. */
    static final ThreadPoolTaskScheduler SCHEDULER = new ThreadPoolTaskScheduler();

    static {
        SCHEDULER.setDaemon(true);
        SCHEDULER.initialize();
    }

    /** Secret the test agents present. */
    static final String SECRET = "agent-secret";

    /** @return STOMP session of an agent of the cluster (handshake headers of the real agent). */
    Stomp agent(UUID clusterId, String secret) {
        WebSocketHttpHeaders hdrs = new WebSocketHttpHeaders();
        hdrs.add("Cluster-Id", clusterId.toString());
        hdrs.add("Cluster-Secret", secret);
        hdrs.add("Agent-Version", "1.0.2");
        return new Stomp("/agents", hdrs);
    }

    /** @return Messages of the causes of a refused agent handshake (which carry the HTTP status). */
    String refusedHandshake(UUID clusterId, String secret) {
        try (Stomp s = agent(clusterId, secret)) {
            throw new AssertionError("handshake accepted");
        }
        catch (IllegalStateException e) {
            StringBuilder sb = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause())
                sb.append(t.getMessage()).append('\n');
            return sb.toString();
        }
    }

    /** @return STOMP session of a browser with the given session cookie. */
    Stomp browser(String cookie) {
        WebSocketHttpHeaders hdrs = new WebSocketHttpHeaders();
        hdrs.add("Cookie", cookie);
        return new Stomp("/browsers", hdrs);
    }

    /** Signs the browser in and returns its session cookie ("SESSION=..."). */
    String signInCookie(Browser b, String email) {
        b.send("GET", "/actuator/health", null, null);
        HttpResponse<String> res = b.send("POST", "/api/v1/login", "application/x-www-form-urlencoded",
            "username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(PWD, StandardCharsets.UTF_8));
        return res.headers().allValues("set-cookie").stream().filter(c -> c.startsWith("SESSION="))
            .map(c -> c.split(";")[0]).findFirst().orElseThrow();
    }

    /** @return Id of the account with the e-mail (admin list). */
    UUID accountId(Browser admin, String email) throws Exception {
        for (JsonNode a : JSON.readTree(admin.json("POST", "/api/v1/admin/list", "{}").body()))
            if (email.equals(a.path("email").asText()))
                return UUID.fromString(a.path("id").asText());
        throw new IllegalStateException("No account " + email);
    }

    /** The agent reports its cluster, takes a one-time token, and the browser's user attaches the cluster with it. */
    void attach(Stomp agent, UUID clusterId, Browser user) throws Exception {
        agent.send("/app/agent/cluster/" + clusterId, "{\"id\":\"" + clusterId + "\",\"tag\":\"t-" + clusterId +
            "\",\"edition\":\"Ultimate\",\"versions\":[\"8.9.1\"],\"features\":[\"RATE_LIMIT\"],\"active\":true,\"serverNodesCount\":1}");
        agent.subscribe("/topic/agent/cluster/" + clusterId + "/token");
        String tok = agent.next("/topic/agent/cluster/" + clusterId + "/token").asText();
        String path = "/api/v1/clusters/" + java.util.Base64.getEncoder().encodeToString(tok.getBytes(StandardCharsets.UTF_8));
        // The preview by token answers once another inbound worker has stored the cluster info.
        for (int i = 0; i < 50 && user.send("GET", path, null, null).statusCode() != 200; i++)
            Thread.sleep(200);
        HttpResponse<String> res = user.send("PUT", path, null, null);
        if (res.statusCode() != 200)
            throw new IllegalStateException("Attach failed: " + res.body());
    }

    /** STOMP client session; received bodies are kept per destination. */
    class Stomp implements AutoCloseable {
        /** Received bodies by destination ("ERROR" for error frames). */
        final Map<String, BlockingQueue<JsonNode>> msgs = new ConcurrentHashMap<>();

        /** Session. */
        final StompSession ses;

        /** Connects. */
        Stomp(String path, WebSocketHttpHeaders hdrs) {
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
            client.setDefaultHeartbeat(new long[] {0, 0});
            client.setTaskScheduler(SCHEDULER); // Tracks receipts.
            try {
                ses = client.connectAsync(URI.create("ws://localhost:" + port + path), hdrs, new StompHeaders(),
                    new StompSessionHandlerAdapter() {
                        @Override public Type getPayloadType(StompHeaders headers) {
                            return byte[].class;
                        }

                        @Override public void handleFrame(StompHeaders headers, Object payload) {
                            queue("ERROR").add(TextNode.valueOf(headers.getFirst("message")));
                        }
                    }).get(20, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** @return Queue of a destination. */
        BlockingQueue<JsonNode> queue(String dest) {
            return msgs.computeIfAbsent(dest, d -> new LinkedBlockingQueue<>());
        }

        /** Subscribes. */
        void subscribe(String dest) throws InterruptedException {
            StompHeaders hdrs = new StompHeaders();
            hdrs.setDestination(dest);
            subscribe(hdrs);
        }

        /** Subscribes with headers; returns when the broker has registered it (receipt) or an error came. */
        void subscribe(StompHeaders hdrs) throws InterruptedException {
            String dest = hdrs.getDestination();
            CountDownLatch registered = new CountDownLatch(1);
            ses.setAutoReceipt(true);
            ses.subscribe(hdrs, new StompFrameHandler() {
                @Override public Type getPayloadType(StompHeaders headers) {
                    return byte[].class;
                }

                @Override public void handleFrame(StompHeaders headers, Object payload) {
                    queue(dest).add(read(headers, (byte[])payload));
                }
            }).addReceiptTask(registered::countDown);
            for (int i = 0; i < 100 && registered.getCount() > 0 && queue("ERROR").isEmpty(); i++)
                registered.await(100, TimeUnit.MILLISECONDS);
        }

        /** Sends JSON. */
        void send(String dest, String json) {
            StompHeaders hdrs = new StompHeaders();
            hdrs.setDestination(dest);
            hdrs.set("content-type", "application/json");
            ses.send(hdrs, json.getBytes(StandardCharsets.UTF_8));
        }

        /** @return Next body received on the destination (fails after 15 s). */
        JsonNode next(String dest) throws InterruptedException {
            JsonNode n = queue(dest).poll(15, TimeUnit.SECONDS);
            assertNotNull(n, "nothing received on " + dest + "; got " + msgs.keySet());
            return n;
        }

        /** {@inheritDoc} */
        @Override public void close() {
            if (ses.isConnected())
                ses.disconnect();
        }
    }

    /** @return Body as JSON tree (Smile for octet-stream, plain text as a text node). */
    static JsonNode read(StompHeaders hdrs, byte[] body) {
        try {
            if (String.valueOf(hdrs.getContentType()).contains("octet-stream"))
                return SMILE.readTree(body);
            return JSON.readTree(body);
        }
        catch (Exception e) {
            return TextNode.valueOf(new String(body, StandardCharsets.UTF_8));
        }
    }
}
