/*
 * Opens one STOMP-over-WebSocket session to Control Center per call to connect, building a new
 * client each time and sharing only the WebSocket container across calls. Each client gets buffer
 * limits, text, JSON and Smile message converters, and a daemon heartbeat scheduler. The handshake
 * carries identification headers and either a token or a basic authentication header. connect
 * blocks until the handshake finishes within the configured timeout and the session handler has
 * waited on the connection, then wraps the client, session and a fresh session token. On any
 * failure it shuts the client and its scheduler down and rethrows, so a failed call leaves nothing
 * running.
 */
package org.renvano.gmc.connector.client.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.client.util.WsUtils;
import org.renvano.gmc.connector.config.ConnectorProperties;
import org.renvano.gmc.connector.config.ConnectorWebSocketProperties;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import static org.springframework.util.MimeTypeUtils.APPLICATION_OCTET_STREAM;

/**
 * Opens STOMP over WebSocket connections from the connector to Control Center.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "connector", name = "enabled", matchIfMissing = true)
public class WebSocketConnectionFactory {
    /** Connector version sent in the handshake. */
    public static final String CONNECTOR_VERSION = "1.0.0";

    /** STOMP heartbeat in milliseconds (send, receive). */
    private static final long[] HEARTBEAT = {10_000, 10_000};

    /** Connector properties. */
    private final ConnectorProperties connectorProps;

    /** WebSocket properties. */
    private final ConnectorWebSocketProperties wsProps;

    /** Object mapper for message payloads. */
    private final ObjectMapper mapper;

    /** WebSocket client container, shared by all connections. */
    private final WebSocketContainer container = ContainerProvider.getWebSocketContainer();

    /**
     * Connects to Control Center and registers all routes of the router.
     *
     * @param uri WebSocket URI of Control Center.
     * @param stompRouter Routes to subscribe after connection.
     * @param onDisconnectLsnr Listener called on a transport error.
     * @return Established connection.
     * @throws Exception If the connection failed.
     */
    public WebSocketConnection connect(URI uri, StompRouter stompRouter, Consumer<Throwable> onDisconnectLsnr)
        throws Exception {
        // The container is shared by every connection, so these defaults are rewritten on each
        // connect and the latest property values apply to all later clients built on it.
        container.setDefaultMaxTextMessageBufferSize(wsProps.getWebSocketMaxBufferSize());
        container.setDefaultMaxBinaryMessageBufferSize(wsProps.getWebSocketMaxBufferSize());

        // Each connection owns its own client and scheduler; that ownership is what lets
        // WsUtils.shutdown release everything for a failed or closed connection.
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));

        MappingJackson2MessageConverter jsonConverter = new MappingJackson2MessageConverter();

        jsonConverter.setObjectMapper(mapper);

        // Control Center sends its payloads as Smile (binary JSON) with the octet-stream content type.
        MappingJackson2MessageConverter smileConverter = new MappingJackson2MessageConverter(APPLICATION_OCTET_STREAM);

        // copyWith keeps the configured mapper's modules and settings but swaps in a Smile
        // factory, so binary payloads are read and written with the same mapping rules as the JSON
        // ones.
        smileConverter.setObjectMapper(mapper.copyWith(new SmileFactory()));

        // The composite asks its converters in list order and uses the first that handles the
        // message's content type, so octet-stream payloads reach the Smile converter and JSON ones
        // the JSON converter.
        client.setMessageConverter(
            new CompositeMessageConverter(List.of(new StringMessageConverter(), jsonConverter, smileConverter)));
        // Caps the size of an assembled inbound STOMP message, separately from the container's
        // per-frame buffer sizes set above.
        client.setInboundMessageSizeLimit(wsProps.getInboundMessageSize());

        // Heartbeats need a task scheduler on the client; it must be initialized before use, and
        // it is a daemon so its threads never keep the JVM alive after shutdown.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

        scheduler.setThreadNamePrefix("connector-ws-heartbeat-");
        scheduler.setDaemon(true);
        scheduler.initialize();

        client.setTaskScheduler(scheduler);
        // Both directions use 10 seconds, so either side expects a heartbeat or message at least
        // that often.
        client.setDefaultHeartbeat(HEARTBEAT);

        // A random token per attempt; it goes both into the handshake headers and into the
        // returned connection, so each session can be told apart even for the same connector name.
        String sesToken = UUID.randomUUID().toString();

        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();

        headers.add("Connector-Name", connectorProps.getName());
        headers.add("Connector-Version", CONNECTOR_VERSION);
        headers.add("Connector-Session-Token", sesToken);

        // A non-blank token takes precedence; only when it is missing or blank is a basic
        // authentication header built from the username and password.
        if (StringUtils.hasText(connectorProps.getToken()))
            headers.add("Connector-Auth-Token", connectorProps.getToken());
        else {
            headers.add("Connector-Auth-Header", ClusterConnectionInfoMapper.toBasicAuthenticationHeader(
                connectorProps.getUsername(), connectorProps.getPassword()));
        }

        // The handler gets the router so routes are subscribed after connection, and the listener
        // so transport errors are reported to the caller.
        AfterConnectedSessionHandler hnd = new AfterConnectedSessionHandler(onDisconnectLsnr, stompRouter, uri);

        try {
            // The timeout is in milliseconds; a slow handshake raises a TimeoutException, which
            // the catch below turns into a cleanup and rethrow.
            StompSession ses = client.connectAsync(uri, headers, new StompHeaders(), hnd)
                .get(wsProps.getWebSocketHandshakeTimeout(), TimeUnit.MILLISECONDS);

            // The connection is returned only after the handler's own wait also completes, not
            // just the handshake future.
            hnd.waitOnConnection();

            return new WebSocketConnection(uri.toString(), client, ses, sesToken);
        }
        catch (Exception e) {
            // Without this, a failed attempt would leave the client running and its heartbeat
            // scheduler threads alive.
            WsUtils.shutdown(client);

            throw e;
        }
    }
}
