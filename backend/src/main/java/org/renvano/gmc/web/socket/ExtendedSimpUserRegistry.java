/*
 * Turns the end of each STOMP subscription into a SubscriptionUnsubscribeEvent before the
 * inherited registry updates its bookkeeping of users and sessions. An UNSUBSCRIBE frame gives one
 * event for its own subscription id. A disconnect gives one event for each subscription the
 * registry still holds for that session. That session is found through the principal's name and
 * then the session id. Listeners therefore see a subscription end whether the client unsubscribed
 * or simply went away.
 */
package org.renvano.gmc.web.socket;

import java.security.Principal;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.user.SimpSession;
import org.springframework.messaging.simp.user.SimpSubscription;
import org.springframework.messaging.simp.user.SimpUser;
import org.springframework.web.socket.messaging.DefaultSimpUserRegistry;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

/**
 * User registry that also publishes a {@link SubscriptionUnsubscribeEvent} for every subscription that ends,
 * either by UNSUBSCRIBE or because its session disconnects (the registry still knows its subscriptions then).
 */
public class ExtendedSimpUserRegistry extends DefaultSimpUserRegistry {
    /** Event publisher. */
    private final ApplicationEventPublisher publisher;

    /**
     * @param publisher Event publisher.
     */
    public ExtendedSimpUserRegistry(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(ApplicationEvent evt) {
        // An UNSUBSCRIBE frame without a subscription id header publishes nothing, because the
        // event needs both ids.
        if (evt instanceof SessionUnsubscribeEvent) {
            SimpMessageHeaderAccessor accessor =
                SimpMessageHeaderAccessor.wrap(((SessionUnsubscribeEvent)evt).getMessage());

            if (accessor.getSubscriptionId() != null) {
                publisher.publishEvent(
                    new SubscriptionUnsubscribeEvent(this, accessor.getSessionId(), accessor.getSubscriptionId()));
            }
        }
        else if (evt instanceof SessionDisconnectEvent) {
            SessionDisconnectEvent disconnectEvt = (SessionDisconnectEvent)evt;
            Principal principal = disconnectEvt.getUser();
            // A disconnect with no principal, or for a user or session the registry does not know,
            // finds no session and publishes nothing.
            SimpUser user = principal == null ? null : getUser(principal.getName());
            SimpSession ses = user == null ? null : user.getSession(disconnectEvt.getSessionId());

            if (ses != null) {
                for (SimpSubscription sub : ses.getSubscriptions())
                    publisher.publishEvent(new SubscriptionUnsubscribeEvent(this, ses.getId(), sub.getId()));
            }
        }

        // This call must stay after the publishing. The inherited handling drops the session on
        // disconnect, so calling it first would leave the disconnect branch with no subscriptions
        // to report.
        super.onApplicationEvent(evt);
    }
}
