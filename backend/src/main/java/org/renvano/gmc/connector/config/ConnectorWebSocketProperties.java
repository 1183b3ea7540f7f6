package org.renvano.gmc.connector.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Web Socket configuration.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "connector.ws")
@Accessors(chain = true)
public class ConnectorWebSocketProperties {

    public static final int DEFAULT_WS_MAX_BUFFER_SIZE = 10 * 1024 * 1024;

    public static final long CONNECTION_ATTEMPTS_INTERVAL = TimeUnit.SECONDS.toNanos(10);

    public static final long CONNECTION_HEARTBEAT = TimeUnit.SECONDS.toNanos(5);

    public static final int HANDSHAKE_TIMEOUT = 30000;

    /**
     * Maximum incoming message size for WS container in bytes.
     * See org.springframework.boot.autoconfigure.websocket.WebSocketProperties.Container
     */
    private int inboundMessageSize = DEFAULT_WS_MAX_BUFFER_SIZE;

    /**
     * Maximum WS container buffer size for both text and binary messages.
     * See org.springframework.boot.autoconfigure.websocket.WebSocketProperties.Container
     */
    private int webSocketMaxBufferSize = DEFAULT_WS_MAX_BUFFER_SIZE;

    /**
     * Handshake timeout time.
     */
    private int webSocketHandshakeTimeout = HANDSHAKE_TIMEOUT;

    /**
     * WS connection attempts interval in case of connection failures.
     */
    private long connectionAttemptsInterval = CONNECTION_ATTEMPTS_INTERVAL;

    /**
     * Delay between heartbeats.
     */
    private long connectionHeartbeat = CONNECTION_HEARTBEAT;
}
