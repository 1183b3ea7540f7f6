/*
 * Stands in for the WebSocket client when no connection is wanted: the state is always
 * disconnected and not running, subscriptions, requests and the session token come back null,
 * sends report failure, and lifecycle and listener calls only log or do nothing. Callers must
 * therefore cope with null handles and futures.
 */
package org.renvano.gmc.connector.client.ws;

import static org.renvano.gmc.connector.client.ws.WebSocketConnectionStatus.DISCONNECTED;

import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * Noop implementation of {@link ControlCenterWsClient}.
 */
@Slf4j
public class NoopControlCenterWsClient implements ControlCenterWsClient {
    /** {@inheritDoc} */
    @Override public WebSocketConnectionStatus getState() {
        return DISCONNECTED;
    }

    /** {@inheritDoc} */
    @Nullable @Override public AutoCloseable subscribe(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType) {
        return null;
    }

    /** {@inheritDoc} */
    @Nullable @Override
    public AutoCloseable subscribeWithSession(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType) {
        return null;
    }

    /** {@inheritDoc} */
    @Override public boolean send(String dest, Object payload) {
        // False is the interface's answer for "no connection", so callers handle it as a dropped
        // link.
        return false;
    }

    /** {@inheritDoc} */
    @Override public <R> CompletableFuture<R> request(String dest, Type type) {
        // Null rather than a future, so callers chaining on the result must check first.
        return null;
    }

    /** {@inheritDoc} */
    @Override public void onConnectionStatusChanged(BiConsumer<WebSocketConnectionStatus, String> lsnr) {
        // no-op
    }

    /** {@inheritDoc} */
    @Override public void connectOrReconnect() {
        // no-op
    }

    /** {@inheritDoc} */
    @Override public String sessionToken() {
        return null;
    }

    /** {@inheritDoc} */
    @Override public void close() throws Exception {
        // no-op
    }

    /** {@inheritDoc} */
    @Override public void start() {
        log.trace("NoopControlCenterWsClient started");
    }

    /** {@inheritDoc} */
    @Override public void stop() {
        log.trace("NoopControlCenterWsClient stopped");
    }

    /** {@inheritDoc} */
    @Override public boolean isRunning() {
        // Stays false even after start, since start only logs.
        return false;
    }
}
