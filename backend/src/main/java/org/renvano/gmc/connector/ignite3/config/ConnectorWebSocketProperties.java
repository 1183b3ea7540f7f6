package org.renvano.gmc.connector.ignite3.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Connector WebSocket properties. */
@Configuration
@ConfigurationProperties(prefix = "connector.ws")
@Data
@Accessors(chain = true)
public class ConnectorWebSocketProperties {
    /** Default incoming message size = 10Mb. */
    public static final int DEFAULT_WS_MAX_BUFFER_SIZE = 10 * 1024 * 1024;
    /** Interval between connection attempts to the Control Center. */
    public static final long CONNECTION_ATTEMPTS_INTERVAL = TimeUnit.SECONDS.toNanos(10);
    /** Time span between heartbeats. */
    public static final long CONNECTION_HEARTBEAT = TimeUnit.SECONDS.toNanos(5);
    /** Handshake timeout. */
    public static final int HANDSHAKE_TIMEOUT = 30 * 1000;

    /** Inbound message size, in bytes. The default value is {@link #DEFAULT_WS_MAX_BUFFER_SIZE}  */
    private int inboundMessageSize = DEFAULT_WS_MAX_BUFFER_SIZE;
    /** Size of buffer during IO operations. */
    private int webSocketMaxBufferSize = DEFAULT_WS_MAX_BUFFER_SIZE;
    /** Handshake timeout in milliseconds. Default is 30 seconds. */
    private int webSocketHandshakeTimeout = HANDSHAKE_TIMEOUT;
    /** Interval between connection attempts to the Control Center. */
    private long connectionAttemptsInterval = CONNECTION_ATTEMPTS_INTERVAL;
    /** Specifies the time span between heartbeats. */
    private long connectionHeartbeat = CONNECTION_HEARTBEAT;
}
