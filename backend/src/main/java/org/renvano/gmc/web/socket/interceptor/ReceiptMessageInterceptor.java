package org.renvano.gmc.web.socket.interceptor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.web.socket.WebSocketProperties;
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
 * Interceptor that sends a receipt to the client for messages with a receipt header
 * that were handled by the simple broker.
 */
@Component
public class ReceiptMessageInterceptor implements ExecutorChannelInterceptor {

    /** Empty payload. */
    private static final byte[] EMPTY_PAYLOAD = new byte[0];

    /** Outbound client channel. */
    private final MessageChannel outCh;

    /** WebSocket properties. */
    private final WebSocketProperties wsProps;

    public ReceiptMessageInterceptor(@Qualifier("clientOutboundChannel") MessageChannel outCh,
        WebSocketProperties wsProps) {
        this.outCh = outCh;
        this.wsProps = wsProps;
    }

    /** {@inheritDoc} */
    @Override public void afterMessageHandled(Message<?> inMsg, MessageChannel inCh, MessageHandler hnd, Exception ex) {
        StompHeaderAccessor accessor = StompHeaderAccessor.wrap(inMsg);

        String receipt = accessor.getReceipt();

        // Returns the receipt message only for messages handled by the simple broker.
        if (F.isEmpty(receipt) || !(hnd instanceof SimpleBrokerMessageHandler))
            return;

        // Create the header accessor for message
        StompHeaderAccessor outAccessor = StompHeaderAccessor.create(StompCommand.RECEIPT);
        outAccessor.setSessionId(accessor.getSessionId());

        // Set header fields
        outAccessor.setReceiptId(receipt);

        // Keep the headers mutable.
        outAccessor.setLeaveMutable(true);

        // Send the receipt to the client outbound channel.
        outCh.send(MessageBuilder.createMessage(EMPTY_PAYLOAD, outAccessor.getMessageHeaders()),
            wsProps.getSendMessageTimeout());
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "ReceiptMessageInterceptor for clientOutboundChannel";
    }
}
