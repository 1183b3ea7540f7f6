package org.renvano.gmc.connector.client.util;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.client.ws.WebSocketConnection;
import org.jetbrains.annotations.Nullable;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Helpers for the connector's WebSocket connection with Control Center.
 */
@Slf4j
public class WsUtils {
    /** Control Center endpoint for connectors. */
    public static final String CONNECTORS_PATH = "/connectors";

    /**
     * Converts Control Center URL to the URI of its WebSocket endpoint for connectors.
     *
     * @param ccUrl Control Center URL, e.g. {@code http://host:port}.
     * @return WebSocket URI, e.g. {@code ws://host:port/connectors}.
     */
    public static URI toWsUri(String ccUrl) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(ccUrl);
        URI uri = builder.build().toUri();

        return builder.scheme("https".equalsIgnoreCase(uri.getScheme()) ? "wss" : "ws")
            .replacePath(uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", ""))
            .path(CONNECTORS_PATH)
            .build()
            .toUri();
    }

    /**
     * Stops the STOMP client and its heartbeat scheduler.
     *
     * @param client STOMP client.
     */
    public static void shutdown(WebSocketStompClient client) {
        try {
            client.stop();
        }
        catch (Exception e) {
            log.debug("Failed to stop WebSocket client", e);
        }

        TaskScheduler scheduler = client.getTaskScheduler();

        if (scheduler instanceof ThreadPoolTaskScheduler)
            ((ThreadPoolTaskScheduler)scheduler).shutdown();
    }

    /**
     * Closes the connection ignoring errors.
     *
     * @param conn Connection, may be {@code null}.
     */
    public static void closeQuiet(@Nullable WebSocketConnection conn) {
        if (conn == null)
            return;

        try {
            conn.close();
        }
        catch (Exception e) {
            log.debug("Failed to close WebSocket connection", e);
        }
    }
}
