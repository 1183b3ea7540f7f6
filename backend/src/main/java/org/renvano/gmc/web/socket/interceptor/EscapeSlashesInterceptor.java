/*
 * Rewrites the destination header of messages about to reach the STOMP broker relay, so that
 * broker-prefixed destinations are escaped by StompUtils. Messages for any other handler,
 * destinations without a broker prefix, and destinations that escaping leaves unchanged all pass
 * through as the original object.
 */
package org.renvano.gmc.web.socket.interceptor;

import org.renvano.gmc.utils.StompUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompBrokerRelayMessageHandler;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/** Escape destinations in outbound channel. */
@Component
public class EscapeSlashesInterceptor implements ExecutorChannelInterceptor {
    /** {@inheritDoc} */
    @Override public Message<?> beforeHandle(Message<?> msg, MessageChannel ch, MessageHandler hnd) {
        // Only the relay handler needs escaped destinations. Other handlers on the same channel
        // receive the message as sent.
        if (hnd instanceof StompBrokerRelayMessageHandler) {
            SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.wrap(msg);

            String dest = accessor.getDestination();

            // Destinations without a broker prefix are passed unchanged.
            if (StompUtils.hasNotBrokerPrefix(dest))
                return msg;

            String escapedDest = StompUtils.escapeDestination(dest);

            // When escaping changes nothing, the original message is returned and no copy is
            // built.
            if (dest.equals(escapedDest))
                return msg;

            // The wrapped accessor holds its own mutable copy of the headers, so this changes
            // nothing in the original message.
            accessor.setHeader(SimpMessageHeaderAccessor.DESTINATION_HEADER, escapedDest);

            // A new message is built from the same payload and the rewritten headers, and the
            // broker relay receives that.
            return MessageBuilder.createMessage(msg.getPayload(), accessor.getMessageHeaders());
        }

        return msg;
    }
}
