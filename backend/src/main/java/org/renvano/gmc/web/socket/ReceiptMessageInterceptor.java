/*
 * Answers STOMP frames that carry a receipt header with a RECEIPT frame once the simple broker has
 * handled them. afterMessageHandled runs after each handler on the executor channel. It reads the
 * inbound receipt and builds an empty-body RECEIPT for the same session, which it sends on the
 * client outbound channel.
 */
package org.renvano.gmc.web.socket;

import org.apache.ignite.internal.util.typedef.F;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.broker.SimpleBrokerMessageHandler;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/**
 * Interceptor for process websocket receipt messages.
 */
@Component
public class ReceiptMessageInterceptor implements ExecutorChannelInterceptor {
    /** Output channel to front. */
    private final MessageChannel outCh;

    /**
     * @param outCh Output channel to front.
     */
    public ReceiptMessageInterceptor(@Qualifier("clientOutboundChannel") MessageChannel outCh) {
        this.outCh = outCh;
    }

    /** {@inheritDoc} */
    @Override public void afterMessageHandled(Message<?> inMsg, MessageChannel ch, MessageHandler hnd, Exception ex) {
        StompHeaderAccessor accessor = StompHeaderAccessor.wrap(inMsg);

        String receipt = accessor.getReceipt();

        // An absent or empty receipt header means no reply. Limiting the reply to the broker
        // handler keeps it to one receipt per message.
        if (!F.isEmpty(receipt) && (hnd instanceof SimpleBrokerMessageHandler)) {
            StompHeaderAccessor outAccessor = StompHeaderAccessor.create(StompCommand.RECEIPT);
            // The session ID routes the receipt back to the client that sent the original frame.
            outAccessor.setSessionId(accessor.getSessionId());
            outAccessor.setReceiptId(receipt);
            outAccessor.setLeaveMutable(true);

            outCh.send(MessageBuilder.createMessage(new byte[0], outAccessor.getMessageHeaders()));
        }
    }
}
