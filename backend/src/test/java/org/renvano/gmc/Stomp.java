package org.renvano.gmc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A small STOMP 1.2 client over the JDK WebSocket (browser: session cookie; agent: cluster handshake headers). */
public class Stomp implements WebSocket.Listener, AutoCloseable {
    /** Received bodies per destination; ERROR frames go to "ERROR". */
    private final Map<String, BlockingQueue<String>> received = new ConcurrentHashMap<>();

    /** Text of the frame being received. */
    private final StringBuilder text = new StringBuilder();

    /** WebSocket. */
    private WebSocket ws;

    /** Subscription counter. */
    private int subs;

    /** Connects and waits for CONNECTED. */
    public static Stomp connect(int port, String path, Map<String, String> headers) throws Exception {
        Stomp s = new Stomp();
        WebSocket.Builder b = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("v12.stomp");

        headers.forEach(b::header);
        s.ws = b.buildAsync(URI.create("ws://localhost:" + port + path), s).join();
        s.frame("CONNECT\naccept-version:1.2\nhost:localhost\nheart-beat:0,0\n\n");
        s.next("CONNECTED");

        return s;
    }

    /** Subscribes. */
    public void subscribe(String dest) {
        frame("SUBSCRIBE\nid:s" + subs++ + "\ndestination:" + dest + "\n\n");
    }

    /** Sends JSON. */
    public void send(String dest, String json) {
        frame("SEND\ndestination:" + dest + "\ncontent-type:application/json\n\n" + json);
    }

    /** @return Next body received on the destination (or of the next ERROR/CONNECTED frame), {@code null} after 20 s. */
    public String next(String dest) throws InterruptedException {
        return queue(dest).poll(20, TimeUnit.SECONDS);
    }

    /** @return Queue of a destination. */
    private BlockingQueue<String> queue(String dest) {
        return received.computeIfAbsent(dest, d -> new LinkedBlockingQueue<>());
    }

    /** Sends a frame. */
    private synchronized void frame(String f) {
        ws.sendText(f + "\0", true).join();
    }

    /** {@inheritDoc} */
    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);

        if (last) {
            String f = text.toString().replace("\0", "");
            text.setLength(0);

            int split = f.indexOf("\n\n");

            if (split > 0) {
                String head = f.substring(0, split);
                String cmd = head.lines().findFirst().orElse("");
                String dest = head.lines().filter(l -> l.startsWith("destination:")).map(l -> l.substring(12))
                    .findFirst().orElse(cmd);

                queue(cmd.equals("MESSAGE") ? dest : cmd).add(f.substring(split + 2));
            }
        }

        ws.request(1);

        return null;
    }

    /** {@inheritDoc} */
    @Override public void close() {
        ws.abort();
    }
}
