package org.renvano.gmc.connector.client.ws;

import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import lombok.Getter;

import org.renvano.gmc.connector.client.util.WsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Connection with behavior over a pair of {@link WebSocketStompClient} and {@link StompSession}.
 */
public class WebSocketConnection implements AutoCloseable {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(WebSocketConnection.class);

    /** Web socket client. */
    private final WebSocketStompClient client;

    /** Web socket session. */
    private final StompSession ses;

    /** Connection URL */
    private final String connUrl;

    /** Session token. */
    @Getter private final String sessionToken;

    /**
     * @param connUrl Connection url.
     * @param client Web socket client.
     * @param ses Web socket session.
     * @param sessionToken Session token.
     */
    public WebSocketConnection(String connUrl, WebSocketStompClient client, StompSession ses, String sessionToken) {
        this.client = client;
        this.ses = ses;
        this.connUrl = connUrl;
        this.sessionToken = sessionToken;
    }

    /**
     * @param endpoint Destination.
     * @param payload Payload.
     * @return {@code true} if there is a connection established and the payload was sent (one frame at a time: the
     *      web socket session does not take concurrent sends of the monitors and actions).
     */
    public synchronized boolean send(String endpoint, Object payload) {
        boolean connected = connected();

        if (log.isDebugEnabled())
            log.debug("Trying to send a message [connected={}, dest={}, type={}]", connected, endpoint, payload.getClass());

        if (connected)
            ses.send(endpoint, payload);

        return connected;
    }

    /**
     * @param dest Destination.
     * @param hnd Handler.
     * @param payloadType Payload type.
     * @return Closeable handler.
     */
    public synchronized AutoCloseable subscribe(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType) {
        return ses.subscribe(
            dest,
            new StompFrameHandler() {
                @Override public Type getPayloadType(StompHeaders headers) {
                    return payloadType;
                }

                @Override public void handleFrame(StompHeaders headers, Object payload) {
                    hnd.accept(headers, payload);
                }
            }
        )::unsubscribe;
    }

    /**
     * @param dest Destination.
     * @param type Response type.
     * @return Completable future for the given response type.
     */
    public synchronized <R> CompletableFuture<R> request(String dest, Type type) {
        CompletableFuture<R> fut = new CompletableFuture<>();

        StompSession.Subscription subscription = ses.subscribe(
            dest,
            new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return type;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    fut.complete((R)payload);
                }
            }
        );

        return fut.thenApply(payload -> {
            synchronized (this) {
                subscription.unsubscribe();
            }

            return payload;
        });
    }

    /**
     * @return {@code true} if there is a connection established.
     */
    public boolean connected() {
        return ses != null && ses.isConnected();
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        if (log.isTraceEnabled())
            log.trace("Connection is closing [connUrl={}]", connUrl);

        try {
            ses.disconnect();
        } catch (Throwable e) {
            // Ignored: the client is shut down below anyway.
        }

        WsUtils.shutdown(client);
    }
}
