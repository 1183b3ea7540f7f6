package org.renvano.gmc.notification;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** A signed-in browser's STOMP connection on /browsers: MESSAGE bodies are queued per destination. */
final class BrowserStomp implements WebSocket.Listener, AutoCloseable {
    /** Bodies of the received messages by destination. */
    private final Map<String, BlockingQueue<String>> msgs = new ConcurrentHashMap<>();

    /** Completed on CONNECTED. */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();

    /** Text of the frame being received. */
    private final StringBuilder frame = new StringBuilder();

    /** Socket. */
    private WebSocket ws;

    /** Subscription counter. */
    private int subs;

    /** Signs in over HTTP and opens the STOMP session with the session cookie. */
    static BrowserStomp connect(int port, String email, String pwd) throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
        String base = "http://localhost:" + port;

        http.send(HttpRequest.newBuilder(URI.create(base + "/actuator/health")).build(), HttpResponse.BodyHandlers.discarding());

        String xsrf = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN"))
            .map(HttpCookie::getValue).findFirst().orElse("");

        http.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/login")).header("X-XSRF-TOKEN", xsrf)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) +
                "&password=" + URLEncoder.encode(pwd, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.discarding());

        String cookieHdr = cookies.getCookieStore().getCookies().stream().map(c -> c.getName() + '=' + c.getValue())
            .collect(Collectors.joining("; "));

        BrowserStomp stomp = new BrowserStomp();

        stomp.ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", cookieHdr).subprotocols("v12.stomp")
            .buildAsync(URI.create("ws://localhost:" + port + "/browsers"), stomp).join();
        stomp.ws.sendText("CONNECT\naccept-version:1.2\nhost:localhost\nheart-beat:0,0\n\n\0", true).join();
        stomp.connected.get(10, TimeUnit.SECONDS);

        return stomp;
    }

    /** Subscribes to a destination. */
    void subscribe(String dest) {
        ws.sendText("SUBSCRIBE\nid:" + subs++ + "\ndestination:" + dest + "\n\n\0", true).join();
    }

    /** @return Body of the next message to the destination (waits up to 10 s), {@code null} if none came. */
    String next(String dest) throws InterruptedException {
        return queue(dest).poll(10, TimeUnit.SECONDS);
    }

    /** @return Queue of the destination. */
    private BlockingQueue<String> queue(String dest) {
        return msgs.computeIfAbsent(dest, d -> new LinkedBlockingQueue<>());
    }

    /** {@inheritDoc} */
    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        frame.append(data);

        if (last) {
            String f = frame.toString().replace("\0", "");
            frame.setLength(0);

            if (f.startsWith("CONNECTED"))
                connected.complete(null);
            else if (f.startsWith("MESSAGE")) {
                String dest = f.lines().filter(l -> l.startsWith("destination:")).findFirst().orElse(":").split(":", 2)[1];

                queue(dest).add(f.substring(f.indexOf("\n\n") + 2));
            }
        }

        ws.request(1);

        return null;
    }

    /** {@inheritDoc} */
    @Override public void close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
