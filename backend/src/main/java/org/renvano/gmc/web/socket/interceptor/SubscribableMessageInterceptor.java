package org.renvano.gmc.web.socket.interceptor;

import java.util.function.Consumer;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ExecutorChannelInterceptor;

/**
 * Interceptor that allows to subscribe for received messages.
 * The subscriber, if set, is notified about each message before it is handled.
 */
public class SubscribableMessageInterceptor implements ExecutorChannelInterceptor {
    /** Subscriber for intercepted message. */
    private volatile Consumer<Message<?>> subscriber;

    /** {@inheritDoc} */
    @Override public Message<?> beforeHandle(Message<?> msg, MessageChannel ch, MessageHandler hnd) {
        Consumer<Message<?>> sbscr = subscriber; // Volatile read.

        if (sbscr != null)
            sbscr.accept(msg);

        return msg;
    }

    /**
     * Sets the subscriber to notify about received messages, replacing any previous one.
     */
    public void subscribe(Consumer<Message<?>> subscriber) {
        this.subscriber = subscriber; // Volatile write.
    }
}
