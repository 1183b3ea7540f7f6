package org.renvano.gmc.web.socket;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a STOMP subscription ends: on UNSUBSCRIBE or when its session disconnects.
 */
public class SubscriptionUnsubscribeEvent extends ApplicationEvent {
    /** WebSocket session ID. */
    private final String sesId;

    /** Subscription ID. */
    private final String subscriptionId;

    /**
     * @param src Event source.
     * @param sesId WebSocket session ID.
     * @param subscriptionId Subscription ID.
     */
    public SubscriptionUnsubscribeEvent(Object src, String sesId, String subscriptionId) {
        super(src);

        this.sesId = sesId;
        this.subscriptionId = subscriptionId;
    }

    /** @return WebSocket session ID. */
    public String getSessionId() {
        return sesId;
    }

    /** @return Subscription ID. */
    public String getSubscriptionId() {
        return subscriptionId;
    }
}
