/*
 * Counts incoming websocket messages per session by reading each message's session id header
 * before it is sent on a channel and incrementing that session's count in the shared rate-session
 * service, then passing the message on unchanged.
 */
package org.renvano.gmc.services.ratelimiter;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.stereotype.Component;

/**
 * Interceptor for websocket messages.
 */
@Component
public class MessageNumberInterceptor implements ExecutorChannelInterceptor {
    /** Sessions messages rate limit storage. */
    private final WebsocketRateSessionService rateSesSvc;

    /**
     * Create instance of {@code MessageNumberInterceptor}.
     *
     * @param rateSesSvc Messages count storage.
     */
    public MessageNumberInterceptor(WebsocketRateSessionService rateSesSvc) {
        this.rateSesSvc = rateSesSvc;
    }

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        Object sesId = msg.getHeaders().get(SimpMessageHeaderAccessor.SESSION_ID_HEADER);

        // Messages without a session id header are not counted.
        if (sesId != null)
            rateSesSvc.incrementIncomingMessageCount(sesId.toString());

        // Returning the original message lets every message continue, whether counted or not.
        return msg;
    }
}
