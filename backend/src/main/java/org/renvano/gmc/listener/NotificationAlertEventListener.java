/*
 * Sends email and SMS notifications when an alert fires. Only events of the triggered-alert type
 * are handled. For those, the alert's notification channel ids are resolved to channel
 * configurations, skipping ids that no longer exist. The recipients of all resolved channels are
 * then split by provider into a deduplicated email set and a deduplicated SMS set. Both sends
 * receive the alert event as their data.
 */
package org.renvano.gmc.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.NotificationConfiguration;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.event.AlertEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.notification.dto.NotificationDescriptor;
import org.renvano.gmc.services.NotificationConfigurationsService;
import org.renvano.gmc.services.NotificationService;
import org.renvano.gmc.services.alert.AlertService;
import org.renvano.gmc.web.model.notifications.NotificationProvider;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Event listener for sending {@link AlertEvent alerts} through email and SMS.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class NotificationAlertEventListener {
    private final NotificationService notificationSrvc;
    private final NotificationConfigurationsService notificationConfigurationsSrvc;
    private final AlertService alertSrvc;

    @EventListener
    public void onAlertEvent(Event<AlertEvent> evt) {
        // Every other alert event type is ignored by this listener.
        if (evt.getType() == AlertEventType.ALERT_EVENT_TRIGGERED) {
            AlertEvent e = evt.getSource();

            Set<UUID> channelIds  = alertSrvc.findAlert(e.getAlertId()).getNotificationChannelIds();

            // An alert with no channel set configured produces no notification at all. An empty
            // set still reaches both send calls with empty recipient sets.
            if (channelIds == null)
                return;

            List<NotificationConfiguration> channels = new ArrayList<>(channelIds.size());

            for (UUID channelId : channelIds) {
                try {
                    channels.add(notificationConfigurationsSrvc.get(channelId));
                }
                catch (EntityNotFoundException ex) {
                    // A channel id with no stored configuration is logged and skipped, so the
                    // remaining channels are still notified.
                    log.warn(ex.getMessage());
                }
            }

            // Because recipients are collected into a Set, an address listed in two email channels
            // is sent to only once.
            Set<String> emailRecipients = getRecipients(channels, NotificationProvider.EMAIL);
            Set<String> smsRecipients = getRecipients(channels, NotificationProvider.SMS);

            // Both sends are always invoked, even when one provider has no recipients.
            notificationSrvc.sendEmail(NotificationDescriptor.ALERT_EMAIL, emailRecipients, e);
            notificationSrvc.sendSms(NotificationDescriptor.ALERT_SMS, smsRecipients, e);
        }
    }

    /**
     * Only channels whose type equals the requested provider contribute their recipients.
     */
    private Set<String> getRecipients(Collection<NotificationConfiguration> channels, NotificationProvider type) {
        return channels.stream()
                .filter(ch -> ch.getType() == type)
                .flatMap(ch -> ch.getRecipients().stream())
                .collect(Collectors.toSet());
    }
}
