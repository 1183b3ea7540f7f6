/*
 * Stand-in for the GridGain 8 node's control agent, for tries and tests (not part of the product; the real agent
 * can't be had). A STOMP 1.2 client over the JDK WebSocket that connects to the program's /agents endpoint with the
 * handshake headers AgentHandshakeInterceptor checks, runs a list of actions and prints every frame it receives.
 */
package org.renvano.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Usage: {@code AgentStandIn <clusterId> <secret> [ws-url] (@script-file | action...)}; url default
 * {@code ws://127.0.0.1:3000/agents}. Actions (one per line in a script, '#' starts a comment line):
 * {@code subscribe <destination>}, {@code send <destination> <json-or-@file>}, {@code wait <seconds>},
 * {@code result <action-name> <json-or-@file>} (job result used by reply-action for that action), {@code reply-action}.
 * "{clusterId}" in any argument is replaced by the cluster id. System properties: {@code agent.version} (default
 * 1.0.2), {@code agent.node} (node consistent id in job responses, default "agent-stand-in-node").
 * Every received frame is printed on stdout as one line: {@code COMMAND destination body}.
 */
public class AgentStandIn implements WebSocket.Listener {
    /** Number of arguments of each action. */
    private static final Map<String, Integer> ARITY = Map.of("subscribe", 1, "send", 2, "wait", 1, "result", 2, "reply-action", 0);
    /** JSON mapper. */ private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Cluster id. */ private final String clusterId;
    /** Job results per action name (raw JSON). */ private final Map<String, String> results = new ConcurrentHashMap<>();
    /** Completed on CONNECTED, failed on an ERROR before it. */ private final CompletableFuture<Void> connected = new CompletableFuture<>();
    /** Heartbeats and action replies. */ private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    /** Text of the message being received. */ private final StringBuilder text = new StringBuilder();
    /** Bytes of the message being received. */ private final ByteArrayOutputStream bin = new ByteArrayOutputStream();
    /** WebSocket. */ private WebSocket ws;
    /** Subscription counter. */ private int subs;
    /** Answer action requests. */ private volatile boolean replyActions;

    /** @param clusterId Cluster id. */
    private AgentStandIn(String clusterId) { this.clusterId = clusterId; }
    /** Connects, runs the actions and disconnects. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2)
            throw new IllegalArgumentException("Usage: AgentStandIn <clusterId> <secret> [ws-url] (@script-file | action...)");
        int i = args.length > 2 && args[2].startsWith("ws") ? 3 : 2;
        String url = i == 3 ? args[2] : "ws://127.0.0.1:3000/agents";
        List<String[]> actions = new ArrayList<>();
        if (args.length == i + 1 && args[i].startsWith("@")) {
            for (String line : Files.readAllLines(Path.of(args[i].substring(1)))) {
                String[] kw = line.strip().split("\\s+", 2);
                if (!kw[0].isEmpty() && !kw[0].startsWith("#"))
                    actions.add(action(kw[0], kw.length < 2 || arity(kw[0]) == 0 ? new String[0] : kw[1].split("\\s+", arity(kw[0]))));
            }
        }
        else for (; i < args.length; i += arity(args[i]) + 1)
            actions.add(action(args[i], Arrays.copyOfRange(args, i + 1, Math.min(i + 1 + arity(args[i]), args.length))));
        AgentStandIn agent = new AgentStandIn(args[0]);
        try {
            agent.ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Cluster-Id", args[0]).header("Cluster-Secret", args[1])
                .header("Agent-Version", System.getProperty("agent.version", "1.0.2")).subprotocols("v12.stomp")
                .buildAsync(URI.create(url), agent).join();
        }
        catch (CompletionException e) {
            System.out.println(e.getCause() instanceof WebSocketHandshakeException hse
                ? "HANDSHAKE-FAILED " + hse.getResponse().statusCode() : "CONNECT-FAILED " + e.getCause());
            System.exit(2);
        }
        agent.send("CONNECT\naccept-version:1.2\nhost:" + URI.create(url).getHost() + "\nheart-beat:10000,10000\n\n", null);
        agent.connected.get(30, TimeUnit.SECONDS);
        agent.exec.scheduleAtFixedRate(() -> agent.send("\n", null), 10, 10, TimeUnit.SECONDS);
        for (String[] a : actions)
            agent.run(a);
        agent.exec.shutdown(); // Marks the close as ours.
        agent.send("DISCONNECT\nreceipt:bye\n\n", null);
        agent.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        System.exit(0);
    }
    /** @return Number of arguments of the action. */
    private static int arity(String kw) {
        return Optional.ofNullable(ARITY.get(kw)).orElseThrow(() -> new IllegalArgumentException("Unknown action: " + kw + " (known: " + ARITY.keySet() + ")"));
    }
    /** @return Action keyword followed by its arguments, checked for count. */
    private static String[] action(String kw, String[] rest) {
        if (rest.length != arity(kw))
            throw new IllegalArgumentException("Action " + kw + " takes " + arity(kw) + " argument(s)");
        return Stream.concat(Stream.of(kw), Stream.of(rest)).toArray(String[]::new);
    }
    /** Runs one action. */
    private void run(String[] a) throws Exception {
        for (int i = 1; i < a.length; i++)
            a[i] = a[i].replace("{clusterId}", clusterId);
        switch (a[0]) {
            case "subscribe" -> send("SUBSCRIBE\nid:sub-" + subs++ + "\ndestination:" + esc(a[1]) + "\n\n", null);
            case "send" -> send("SEND\ndestination:" + esc(a[1]) + "\ncontent-type:application/json\n", content(a[2]));
            case "wait" -> Thread.sleep((long)(Double.parseDouble(a[1]) * 1000));
            case "result" -> results.put(a[1], content(a[2]));
            default -> {
                replyActions = true;
                send("SUBSCRIBE\nid:sub-" + subs++ + "\ndestination:/topic/agent/cluster/action/" + clusterId + "\n\n", null);
            }
        }
        System.err.println("done: " + String.join(" ", a));
    }
    /** @return File content for "@file", else the text itself. */
    private static String content(String s) throws Exception {
        return s.startsWith("@") ? Files.readString(Path.of(s.substring(1))) : s;
    }
    /** @return STOMP 1.2 escaped header value. */
    private static String esc(String v) {
        return v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace(":", "\\c");
    }
    /** Sends a frame (command and header lines, each ended by '\n'), an optional body, or a heartbeat ("\n"). */
    private synchronized void send(String head, String body) {
        String frame = body == null ? head : head + "content-length:" + body.getBytes(UTF_8).length + "\n\n" + body;
        ws.sendText(head.equals("\n") ? head : frame + "\0", true).join();
    }
    /** {@inheritDoc} */
    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            onFrame(text.toString().getBytes(UTF_8));
            text.setLength(0);
        }
        ws.request(1);
        return null;
    }
    /** {@inheritDoc} */
    @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        byte[] b = new byte[data.remaining()];
        data.get(b);
        bin.writeBytes(b);
        if (last) {
            onFrame(bin.toByteArray());
            bin.reset();
        }
        ws.request(1);
        return null;
    }
    /** {@inheritDoc} */
    @Override public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
        System.out.println("CLOSED " + status + " " + reason);
        System.exit(status == WebSocket.NORMAL_CLOSURE || exec.isShutdown() ? 0 : 3);
        return null;
    }
    /** {@inheritDoc} */
    @Override public void onError(WebSocket ws, Throwable e) {
        System.out.println("WS-ERROR " + e);
        System.exit(3);
    }
    /** Parses and prints one STOMP frame; answers action requests when asked to. */
    private void onFrame(byte[] d) {
        int s = 0, e;
        while (s < d.length && (d[s] == '\n' || d[s] == '\r'))
            s++;
        if (s == d.length)
            return; // Heartbeat.
        for (e = s; e + 1 < d.length && !(d[e] == '\n' && (d[e + 1] == '\n' || d[e + 1] == '\r')); e++) ;
        String[] lines = new String(d, s, e - s, UTF_8).replace("\r", "").split("\n");
        Map<String, String> hdrs = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            String[] kv = lines[i].split(":", 2);
            hdrs.putIfAbsent(kv[0], kv.length < 2 ? "" : kv[1].replace("\\c", ":").replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\"));
        }
        int b = Math.min(d.length, e + (e + 1 < d.length && d[e + 1] == '\r' ? 3 : 2));
        int len = hdrs.containsKey("content-length") ? Integer.parseInt(hdrs.get("content-length")) : -1;
        if (len < 0)
            for (len = 0; b + len < d.length && d[b + len] != 0; len++) ;
        byte[] body = Arrays.copyOfRange(d, b, b + Math.min(len, d.length - b));
        Object val = null;
        String shown;
        try {
            boolean smile = body.length > 3 && body[0] == ':' && body[1] == ')' && body[2] == '\n'
                || String.valueOf(hdrs.get("content-type")).startsWith("application/octet-stream");
            val = smile ? new Smile(body).value() : body.length == 0 ? null : MAPPER.readValue(body, Object.class);
            shown = body.length == 0 ? "" : MAPPER.writeValueAsString(val);
        }
        catch (Exception ex) {
            shown = new String(body, UTF_8).replace("\n", "\\n");
        }
        String cmd = lines[0], dest = hdrs.getOrDefault("destination", cmd.equals("ERROR") ? hdrs.get("message") : "-");
        System.out.println(cmd + " " + dest + " " + shown);
        if (cmd.equals("CONNECTED"))
            connected.complete(null);
        else if (cmd.equals("ERROR"))
            connected.completeExceptionally(new IllegalStateException("ERROR frame: " + hdrs.get("message")));
        else if (replyActions && cmd.equals("MESSAGE") && ("/topic/agent/cluster/action/" + clusterId).equals(dest) && val instanceof Map<?, ?> req)
            exec.submit(() -> reply(req));
    }
    /**
     * Answers an action request (ClusterActionRequest) the way ActionsController takes it: TaskResponse RUNNING,
     * the JobResponse of this one node, TaskResponse COMPLETED.
     */
    private void reply(Map<?, ?> req) {
        try {
            String reqId = String.valueOf(req.get("id")), action = String.valueOf(req.get("action"));
            String res = results.getOrDefault(action, // An authentication answers with a security session id.
                "SecurityActions.authenticate".equals(action) ? '"' + UUID.randomUUID().toString() + '"' : "null");
            ObjectNode job = MAPPER.createObjectNode().put("id", UUID.randomUUID().toString()).put("requestId", reqId)
                .put("nodeConsistentId", System.getProperty("agent.node", "agent-stand-in-node")).put("status", "COMPLETED")
                .put("timestamp", System.currentTimeMillis());
            job.set("result", MAPPER.readTree(res));
            String task = "/app/agent/cluster/action/task/" + clusterId, head = "SEND\ncontent-type:application/json\ndestination:";
            send(head + task + "\n", MAPPER.writeValueAsString(Map.of("id", reqId, "status", "RUNNING", "jobCount", 1)));
            Thread.sleep(100);
            send(head + "/app/agent/cluster/action/job/" + clusterId + "\n", MAPPER.writeValueAsString(job));
            Thread.sleep(100);
            send(head + task + "\n", MAPPER.writeValueAsString(Map.of("id", reqId, "status", "COMPLETED", "jobCount", 1)));
            System.err.println("replied to action " + action + " " + reqId);
        }
        catch (Exception e) {
            System.err.println("reply failed: " + e);
        }
    }
    /** Minimal Smile (binary JSON) reader: the backend sends action requests with its Smile mapper. */
    static final class Smile {
        /** Data. */ private final byte[] b;
        /** Position. */ private int p;
        /** Whether names and string values are shared (header flags; Jackson default: names only). */ private final boolean shNames, shVals;
        /** Seen names and string values. */ private final List<String> names = new ArrayList<>(), vals = new ArrayList<>();
        /** @param b Data, with or without the ":)\n" header. */
        Smile(byte[] b) {
            this.b = b;
            boolean hdr = b.length > 3 && b[0] == ':' && b[1] == ')' && b[2] == '\n'; // Then flags: 1 names, 2 values shared.
            shNames = !hdr || (b[3] & 1) != 0;
            shVals = hdr && (b[3] & 2) != 0;
            p = hdr ? 4 : 0;
        }
        /** @return Next byte, unsigned. */ private int u() { return b[p++] & 0xFF; }
        /** @return Next n bytes as UTF-8. */ private String str(int n) { p += n; return new String(b, p - n, n, UTF_8); }
        /** @return Text up to the 0xFC end marker. */
        private String upToEnd() { int s = p; while (b[p] != (byte)0xFC) p++; return new String(b, s, p++ - s, UTF_8); }
        /** @return Variable-length unsigned int (last byte has bit 7 set and 6 data bits). */
        private long vint() { for (long v = 0; ; ) { int x = u(); if ((x & 0x80) != 0) return (v << 6) | (x & 0x3F); v = (v << 7) | x; } }
        /** @return Zigzag-decoded value. */ private static long zz(long n) { return (n >>> 1) ^ -(n & 1); }
        /** @return n bytes of 7 bits each, concatenated. */ private long bits(int n) { long v = 0; for (int i = 0; i < n; i++) v = (v << 7) | u(); return v; }
        /** @return s, remembered in the shared list (reset when full). */
        private static String share(List<String> l, String s) { if (l.size() >= 1024) l.clear(); l.add(s); return s; }
        /** @return Binary data: raw, or 7 bits per byte (7 bytes in 8, the rest n+1 bytes, last one right-aligned). */
        private byte[] binary(boolean raw) {
            byte[] out = new byte[(int)vint()];
            if (raw) { System.arraycopy(b, p, out, 0, out.length); p += out.length; return out; }
            for (int o = 0, r; o < out.length; o += r) {
                r = Math.min(7, out.length - o);
                long v = (bits(r) << r) | u();
                for (int i = r - 1; i >= 0; i--, v >>>= 8)
                    out[o + i] = (byte)v;
            }
            return out;
        }
        /** @return Next value as Map / List / String / Number / Boolean / null; 16-byte binaries as UUID text. */
        Object value() {
            int t = u();
            if (t > 0 && t < 0x20) return vals.get(t - 1);
            if (t >= 0x40 && t < 0xC0) {
                String s = str((t & 0x1F) + (t < 0x60 ? 1 : t < 0x80 ? 33 : t < 0xA0 ? 2 : 34));
                return shVals ? share(vals, s) : s;
            }
            if (t >= 0xC0 && t < 0xE0) return (int)zz(t & 0x1F);
            if (t >= 0xEC && t <= 0xEF) return vals.get(((t & 3) << 8) | u());
            switch (t) {
                case 0x20: return "";
                case 0x21: return null;
                case 0x22: case 0x23: return t == 0x23;
                case 0x24: return (int)zz(vint()); // Zigzag VInts: int, long.
                case 0x25: return zz(vint());
                case 0x26: return new BigInteger(binary(false));
                case 0x28: return Float.intBitsToFloat((int)bits(5)); // Float and double as 7-bit groups.
                case 0x29: return Double.longBitsToDouble(bits(10));
                case 0x2A: { int scale = (int)zz(vint()); return new BigDecimal(new BigInteger(binary(false)), scale); }
                case 0xE0: case 0xE4: return upToEnd();
                case 0xE8: case 0xFD: {
                    ByteBuffer d = ByteBuffer.wrap(binary(t == 0xFD));
                    return d.limit() == 16 ? new UUID(d.getLong(), d.getLong()).toString() : Base64.getEncoder().encodeToString(d.array());
                }
                case 0xF8: { List<Object> l = new ArrayList<>(); while (b[p] != (byte)0xF9) l.add(value()); p++; return l; }
                case 0xFA: { Map<String, Object> m = new LinkedHashMap<>(); for (int k; (k = u()) != 0xFB; ) m.put(name(k), value()); return m; }
                default: throw new IllegalStateException("Smile token not handled: 0x" + Integer.toHexString(t));
            }
        }
        /** @return Property name for key token k. */
        private String name(int k) {
            if (k == 0x20) return "";
            if (k >= 0x30 && k <= 0x33) return names.get(((k & 3) << 8) | u());
            if (k >= 0x40 && k < 0x80) return names.get(k & 0x3F);
            String s = k == 0x34 ? upToEnd() : str((k & 0x3F) + (k < 0xC0 ? 1 : 2));
            return shNames ? share(names, s) : s;
        }
    }
}
