/*
 * For each message on the channel, checks whether the websocket session carries the connector
 * token attribute. If it does, extends the connector session on the prolong executor, and in every
 * case returns the message unchanged.
 */
package org.renvano.gmc.web.socket.interceptor;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/** Interceptor for session in connector. */
@RequiredArgsConstructor
@Component
public class ConnectorSessionInterceptor implements ExecutorChannelInterceptor {

    /** Session keeper. */
    private final ConnectorSessionService connectorSesSrvc;

    /** Ws session prolong thread pool executor. */
    @Qualifier("wsSessionProlongThreadPoolExecutor")
    private final ThreadPoolTaskExecutor wsSesProlongExecutor;

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.wrap(msg);
        Map<String, Object> attrs = accessor.getSessionAttributes();

        // The token attribute separates connector sessions from other websocket sessions. Only
        // sessions that carry it are prolonged.
        String sesToken = (String)attrs.get(ConnectorHandshakeInterceptor.CONNECTOR_SESSION_TOKEN_ATTR);

        // Prolonging runs asynchronously and its Future is dropped, so a failure never blocks or
        // fails the message.
        if (sesToken != null)
            wsSesProlongExecutor.submit(() -> connectorSesSrvc.tryProlongSession(accessor.getSessionId()));

        return msg;
    }
}
