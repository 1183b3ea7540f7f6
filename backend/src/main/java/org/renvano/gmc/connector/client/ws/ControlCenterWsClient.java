package org.renvano.gmc.connector.client.ws;

import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.SmartLifecycle;
import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * Interface for WebSocket client.
 */
public interface ControlCenterWsClient extends AutoCloseable, SmartLifecycle {
    /**
     * Gets WebSocket connection status.
     *
     * @return WebSocket connection status
     */
    WebSocketConnectionStatus getState();

    /**
     * Subscribes client to given destination.
     *
     * @param dest Destination
     * @param hnd Handler
     * @param payloadType Payload type
     * @return Handle to close subscription
     */
    @Nullable
    AutoCloseable subscribe(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType);

    /**
     * Subscribes client to given destination within session.
     *
     * @param dest Destination
     * @param hnd Handler
     * @param payloadType Payload type
     * @return Handle to close subscription
     */
    @Nullable
    AutoCloseable subscribeWithSession(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType);

    /**
     * Sends message to given destination.
     *
     * @param dest Destination
     * @param payload Payload
     * @return {@code true} if the connection was established and the payload was sent, {@code false} otherwise
     */
    boolean send(String dest, Object payload);

    /**
     * Sends request to given destination.
     *
     * @param dest Destination
     * @param type Type
     * @return Completable future
     */
    <R> CompletableFuture<R> request(String dest, Type type);

    /**
     * Adds listener to be called when WebSocket connection status changes.
     *
     * @param lsnr Listener receiving connection status and a message
     */
    void onConnectionStatusChanged(BiConsumer<WebSocketConnectionStatus, String> lsnr);

    /**
     * Connects or reconnects.
     */
    void connectOrReconnect();

    /**
     * Gets session token.
     *
     * @return Session token
     */
    String sessionToken();
}
