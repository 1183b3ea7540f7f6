package org.renvano.gmc.web.socket;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator.OverflowStrategy;

/**
 * WebSocket configuration properties.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "control.web-socket")
@Accessors(chain = true)
public class WebSocketProperties {
    public static final int DEFAULT_WS_CHANNEL_WORKERS_COUNT =
        Math.max(4, Runtime.getRuntime().availableProcessors() / 2);

    private static final int DEFAULT_CHANNEL_QUEUE_SIZE = 2000;

    private static final int DEFAULT_ASYNC_WORKERS_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 16);

    private static final int DEFAULT_ASYNC_QUEUE_SIZE = 2000;

    private static final int DEFAULT_SEND_BUFFER_SIZE_LIMIT = 10 * 1024 * 1024;

    private static final int MAX_TEXT_MESSAGE_SIZE = 10 * 1024 * 1024;

    private static final int MAX_BINARY_MESSAGE_SIZE = 10 * 1024 * 1024;

    private static final long DEFAULT_SEND_TIMEOUT = 10;

    /** Maximum size of a text WebSocket message. */
    private int maxTextMessageSize = MAX_TEXT_MESSAGE_SIZE;

    /** Maximum size of a binary WebSocket message. */
    private int maxBinaryMessageSize = MAX_BINARY_MESSAGE_SIZE;

    private int channelWorkersCount = DEFAULT_WS_CHANNEL_WORKERS_COUNT;

    private int channelQueueSize = DEFAULT_CHANNEL_QUEUE_SIZE;

    private int asyncWorkersCount = DEFAULT_ASYNC_WORKERS_COUNT;

    private int asyncQueueSize = DEFAULT_ASYNC_QUEUE_SIZE;

    private long sendMessageTimeout = DEFAULT_SEND_TIMEOUT;

    /** Send buffer size limit in bytes. */
    private Integer sendBufferSizeLimit = DEFAULT_SEND_BUFFER_SIZE_LIMIT;

    /** Strategy used when the session send buffer overflows. */
    private OverflowStrategy overflowStrategy = OverflowStrategy.DROP;

    private BrokerRelay brokerRelay;

    /** STOMP broker relay settings. */
    @Data
    @Accessors(chain = true)
    public static class BrokerRelay {
        /** System login and password for default broker. */
        public static final String DEFAULT_LOGIN_PWD = "guest";

        /** System broker host for default broker. */
        public static final String DEFAULT_HOST = "localhost";

        /** System broker port for default broker. */
        public static final int DEFAULT_PORT = 61613;

        /** Login of client. */
        private String clientLogin = DEFAULT_LOGIN_PWD;

        /** Password of client.*/
        private String clientPassword = DEFAULT_LOGIN_PWD;

        /** Login of system account. */
        private String systemLogin = DEFAULT_LOGIN_PWD;

        /** Password of system account.*/
        private String systemPassword = DEFAULT_LOGIN_PWD;

        /** Host of STOMP system messages broker. */
        private String host = DEFAULT_HOST;

        /** Port of STOMP system messages broker. */
        private int port = DEFAULT_PORT;
    }
}
