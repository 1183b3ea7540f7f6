/*
 * Keeps one STOMP-over-WebSocket connection to the Control Center alive and routes subscribe, send
 * and request calls through it. A single background worker thread owns the connect loop. While the
 * shared state is CONNECTED it sleeps; otherwise it closes any stale connection, opens a new one
 * through the connection factory and marks the state CONNECTED. Status changes go through one
 * method that notifies the registered listener and, on CONNECTING, unparks the worker so it
 * reconnects at once. start or connectOrReconnect must run before any call can reach a connection,
 * and close interrupts the worker, which then closes the connection and sets DISCONNECTED.
 */
package org.renvano.gmc.connector.client.ws;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.WsUtils;
import org.renvano.gmc.connector.config.ConnectorProperties;
import org.renvano.gmc.connector.config.ConnectorWebSocketProperties;
import org.jetbrains.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.stereotype.Component;

import static java.util.concurrent.locks.LockSupport.unpark;
import static org.renvano.gmc.connector.client.ws.WebSocketConnectionStatus.CONNECTED;
import static org.renvano.gmc.connector.client.ws.WebSocketConnectionStatus.CONNECTING;
import static org.renvano.gmc.connector.client.ws.WebSocketConnectionStatus.DISCONNECTED;

@Component
@Slf4j
@ConditionalOnProperty(prefix = "connector", name = "enabled", matchIfMissing = true)
public class WebSocketControlCenterWsClient implements ControlCenterWsClient {
    /** Current connection status of this WS client. */
    private final AtomicReference<WebSocketConnectionStatus> state = new AtomicReference<>(CONNECTING);

    /** Listener that is notified when connection status changes. */
    private final AtomicReference<BiConsumer<WebSocketConnectionStatus, @Nullable String>> connStatusLsnr
        = new AtomicReference<>();

    private final StompRouter stompRouter;

    private final WebSocketConnectionFactory connFactory;

    /**
     * Cleared by close and set again by connectOrReconnect; the connection error callback reads it
     * so that a failure after stop does not switch the state back to CONNECTING.
     */
    private volatile boolean running = true;

    private final ConnectorProperties connectorProps;
    private final ConnectorWebSocketProperties wsProps;

    /**
     * Replaced by connectOrReconnect when the current thread has been interrupted, so it is
     * volatile for readers such as changeConnectionStatus that unpark it.
     */
    private volatile ConnectorConnectionWorker connWorker;

    /**
     * Written only by the worker thread and null while no connection is open; public methods copy
     * it to a local once, so a concurrent reset to null cannot slip between the check and the
     * call.
     */
    @Nullable private volatile WebSocketConnection webSockConn;

    /**
     * @param stompRouter Stomp router.
     * @param connFactory Connection factory.
     * @param connectorProps Connector properties.
     */
    public WebSocketControlCenterWsClient(StompRouter stompRouter, WebSocketConnectionFactory connFactory,
        ConnectorProperties connectorProps, ConnectorWebSocketProperties wsProps) {
        this.stompRouter = stompRouter;
        this.connFactory = connFactory;
        this.connectorProps = connectorProps;
        this.wsProps = wsProps;
        // The worker is created here but not started; start or connectOrReconnect starts it.
        this.connWorker = new ConnectorConnectionWorker("connector-connection", connectorProps);
    }

    public void start() {
        connectOrReconnect();
    }

    @SneakyThrows
    public void stop() {
        close();
    }

    /**
     * Returns {@code true} if connected to Control Center and {@code false} otherwise.
     */
    public boolean isRunning() {
        // CONNECTING and DISCONNECTED both count as not running, including while the worker is
        // retrying.
        return getState() == CONNECTED;
    }

    /** {@inheritDoc} */
    @Override public WebSocketConnectionStatus getState() {
        return state.get();
    }

    /** {@inheritDoc} */
    @Override public AutoCloseable subscribe(String dest, BiConsumer<StompHeaders, Object> hnd, Type payloadType) {
        WebSocketConnection conn = webSockConn;

        if (conn != null)
            return conn.subscribe(dest, hnd, payloadType);

        log.trace("Subscribe was rejected, connection doesn't exist [dest={}].", dest);

        // Callers get null rather than a handle when there is no connection, so they must check
        // before closing it.
        return null;
    }

    /** {@inheritDoc} */
    @Override @Nullable public AutoCloseable subscribeWithSession(String dest, BiConsumer<StompHeaders, Object> hnd,
        Type payloadType) {
        WebSocketConnection conn = webSockConn;

        if (conn != null) {
            // The current connection's token fills the {sessionToken} placeholder appended to
            // dest, giving a destination of the form dest/session/token.
            String destWithSession = StompDestinationPatterns
                .withArguments(dest + "/session/{sessionToken}", conn.getSessionToken());

            return conn.subscribe(destWithSession, hnd, payloadType);
        }

        log.trace("Subscribe with session was rejected, connection doesn't exist [dest={}].", dest);

        return null;
    }

    /** {@inheritDoc} */
    @Override public boolean send(String dest, Object payload) {
        WebSocketConnection conn = webSockConn;

        if (conn != null)
            return conn.send(dest, payload);

        log.trace("Send was rejected, connection doesn't exist [dest={}].", dest);

        return false;
    }

    /** {@inheritDoc} */
    @Override public <R> CompletableFuture<R> request(String dest, Type type) {
        WebSocketConnection conn = webSockConn;

        if (conn != null)
            return conn.request(dest, type);

        log.trace("Request was rejected, connection doesn't exist [dest={}, type={}].", dest, type);

        // Returns a future from ErrorUtils instead of throwing, so callers handle the missing
        // connection on the future path.
        return ErrorUtils.errorConnectionFuture();
    }

    /**
     * @param lsnr Listener.
     */
    @Override public void onConnectionStatusChanged(BiConsumer<WebSocketConnectionStatus, String> lsnr) {
        connStatusLsnr.set(lsnr);
    }

    @Override public synchronized void connectOrReconnect() {
        // A Java thread can only be started once, so a worker left interrupted by close is
        // replaced by a new thread with fresh counters.
        if (connWorker.isInterrupted()) {
            log.warn("WebSocket connection was interrupted, reconnecting");

            connWorker = new ConnectorConnectionWorker("connector-connection", connectorProps);
        }

        // Set before the state change so that a connection error raised from now on leads to
        // reconnect handling again.
        running = true;

        state.set(CONNECTING);

        // Resets the quiet counter so the next attempt runs without the attempt-interval wait and
        // logs its progress.
        connWorker.turnOnLog();

        // A newly built worker is not alive and is started here; synchronized keeps two callers
        // from calling start on the same thread twice.
        if (!connWorker.isAlive())
            connWorker.start();
        else // Wakes the running worker up so it reconnects ahead of schedule.
            unpark(connWorker);
    }

    /**
     * @return Session token.
     */
    @Override public String sessionToken() {
        // Null when no connection is open.
        return Optional.ofNullable(webSockConn).map(WebSocketConnection::getSessionToken).orElse(null);
    }

    @Override public void close() throws Exception {
        // Cleared first so the error callback fired while the connection closes does not request a
        // reconnect.
        running = false;

        // Does not wait; the worker sees the interrupt in parkInterruptible or its loop condition,
        // leaves the loop, closes the connection and sets DISCONNECTED itself.
        connWorker.interrupt();
    }

    /**
     * Sets new connection state and notifies current listener about this change.
     * @param newStatus New connection state.
     * @param url Control Center URL.
     */
    private boolean changeConnectionStatus(WebSocketConnectionStatus newStatus, @Nullable String url) {
        if (log.isTraceEnabled())
            log.trace(String.format("Wanted to change stats [actualStatus=%s, newStatus=%s]", state.get(), newStatus));

        // Reading and writing are separate steps, and the method returns true only when the
        // observed state differed from newStatus; repeating the current status neither notifies
        // nor unparks.
        WebSocketConnectionStatus status = state.get();

        if (status != newStatus) {
            state.set(newStatus);

            // Notifies current listener about this change.
            this.notifyConnectionStatusListener(newStatus, url);

            // Wakes the worker from its heartbeat park so a connection reported lost through the
            // error callback is rebuilt without waiting a full heartbeat.
            if (newStatus == CONNECTING)
                unpark(connWorker);

            return true;
        }

        return false;
    }

    /**
     * @param connStatus Connection status.
     * @param url Control Center URL.
     */
    private void notifyConnectionStatusListener(WebSocketConnectionStatus connStatus, @Nullable String url) {
        // Notifies current listener about this change.
        BiConsumer<WebSocketConnectionStatus, String> lsnr = connStatusLsnr.get();

        if (lsnr != null) {
            if (log.isTraceEnabled())
                log.trace("Connection status changed at " + connStatus.name() + " [url=" + url + "]");

            // Runs synchronously on whichever thread changed the status, so a slow listener delays
            // that thread.
            lsnr.accept(connStatus, url);
        }
    }

    private void handleConnectionException(Exception e, String curUri) {
        log.debug("Failed to connect to [curUri=" + curUri + "]: " + e);
    }

    /**
     * Connector connection worker.
     */
    private class ConnectorConnectionWorker extends Thread {
        private final AtomicInteger retryCnt = new AtomicInteger(0);

        /**
         * Counts attempts since the last success or turnOnLog, with -1 meaning a fresh start.
         * Trace: it becomes 0 on the first attempt (no wait, the try is logged, a failure is
         * logged at debug), 1 on the second (background warning once, then a wait) and 2 or more
         * afterwards (a wait each time, no per-attempt logs).
         */
        private final AtomicInteger quietCnt = new AtomicInteger(-1);

        private final ConnectorProperties connectorProperties;

        /**
         * @param name Name.
         */
        protected ConnectorConnectionWorker(String name, ConnectorProperties connectorProperties) {
            super(name);
            this.connectorProperties = connectorProperties;
        }

        public void turnOnLog() {
            quietCnt.set(-1);
        }

        /** {@inheritDoc} */
        @Override public void run() {
            String ccUrl = null;

            // The loop ends once the interrupt flag is set, either by close or by the catch block
            // restoring it.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // If state is CONNECTED then connection is alive so going to sleep.
                    while (state.get() == CONNECTED)
                        parkInterruptible(wsProps.getConnectionHeartbeat());

                    ccUrl = connectorProperties.getCcUrl();

                    retryCnt.incrementAndGet();
                    quietCnt.incrementAndGet();

                    if (quietCnt.get() == 1)
                        log.warn("Connector will continue connection attempts in the background.");

                    if (quietCnt.get() >= 1) // At the very first attempt we reconnect immediately.
                        parkInterruptible(wsProps.getConnectionAttemptsInterval());

                    if (quietCnt.get() < 1)
                        log.warn("Connector will try to connect to Control Center [url={}]", ccUrl);

                    // Notifies the listener of CONNECTING when coming from DISCONNECTED; if the
                    // error callback already set CONNECTING, nothing changes.
                    changeConnectionStatus(CONNECTING, ccUrl);

                    if (webSockConn != null) {
                        // A leftover connection is closed and cleared before a new one is made, so
                        // only one connection is held at a time.
                        WsUtils.closeQuiet(webSockConn);

                        webSockConn = null;

                        // Logs only if the status actually changed.
                        if (changeConnectionStatus(DISCONNECTED, ccUrl))
                            log.error("Lost websocket connection with Control Center [url={}, msg=Closed]", ccUrl);
                    }

                    webSockConn = connect(ccUrl);

                    // The state moves to CONNECTED only after connect returned, so the heartbeat
                    // loop blocks only while a connection exists.
                    changeConnectionStatus(CONNECTED, ccUrl);

                    // A success restarts the quiet counter so the next drop reconnects without the
                    // interval wait.
                    quietCnt.set(-1);
                }
                catch (Exception e) {
                    // Notifying listeners first and then doing all the rest.
                    changeConnectionStatus(DISCONNECTED, ccUrl);

                    // An interrupted park surfaces as InterruptedException; restoring the flag and
                    // continuing lets the loop condition end the worker.
                    if (ExceptionUtils.hasCause(e, InterruptedException.class)) {
                        Thread.currentThread().interrupt();

                        continue;
                    }

                    // Only the first attempt after a reset logs its failure, and only at debug
                    // level.
                    if (quietCnt.get() < 1 && log.isDebugEnabled())
                        WebSocketControlCenterWsClient.this.handleConnectionException(e, ccUrl);
                }
            }

            // Reached only after interruption; the last connection is closed on the way out.
            WsUtils.closeQuiet(webSockConn);

            // Set directly, bypassing changeConnectionStatus, so the listener is not told about
            // this final DISCONNECTED.
            WebSocketControlCenterWsClient.this.state.set(DISCONNECTED);

            log.info("Connector is disconnected.");
        }

        /**
         * Parks the current thread and throws if it was interrupted meanwhile.
         */
        private void parkInterruptible(long nanos) throws InterruptedException {
            // parkNanos returns on timeout, unpark or interrupt; isInterrupted does not clear the
            // flag, so the loop condition still sees it after the exception is handled.
            LockSupport.parkNanos(nanos);

            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
        }

        /**
         * @param ccUri Control center URI.
         */
        private WebSocketConnection connect(String ccUri) throws Exception {
            // When the factory reports a connection error, switching to CONNECTING unparks this
            // worker, which then closes the dead connection and connects again.
            return connFactory.connect(WsUtils.toWsUri(ccUri), stompRouter, err -> {
                if (!running) // We don't need to reconnect if already "stopped"
                    return;

                if (changeConnectionStatus(CONNECTING, ccUri)) // if change is not marked as CONNECTING,
                    // it was already closed somewhere else in error handler.
                    log.error("Lost websocket connection with Control Center [url={}, msg={}]", ccUri, err.getMessage());
            });
        }
    }
}
