/*
 * Counts each incoming message against its websocket session by handing the increment to the
 * counter executor, which keeps the send path free of rate-limit bookkeeping. The message is
 * always returned unchanged, so the count only feeds the rate-limit session service.
 */
package org.renvano.gmc.web.socket.interceptor;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/** Counts incoming messages per websocket session. */
@RequiredArgsConstructor
@Component
public class MessageNumberInterceptor implements ExecutorChannelInterceptor {
    /** Rate limiter session service. */
    private final WebsocketRateSessionService rateSesSvc;

    /** Ws session counter thread pool executor. */
    @Qualifier("wsSessionCounterThreadPoolExecutor")
    private final ThreadPoolTaskExecutor wsSesCounterExecutor;

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        // The session id is read straight from the headers, with no accessor built, because
        // nothing else is needed.
        Object sesId = msg.getHeaders().get(SimpMessageHeaderAccessor.SESSION_ID_HEADER);

        // Messages without a session id are not counted. Because counting is asynchronous, a
        // session's count can briefly trail the messages already sent.
        if (sesId != null)
            wsSesCounterExecutor.submit(() -> rateSesSvc.incrementIncomingMessageCount(sesId.toString()));

        return msg;
    }
}
