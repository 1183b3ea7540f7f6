/*
 * Turns account events into email notifications. Each incoming event's type is looked up in a
 * fixed table of notification descriptors, and types missing from the table are only logged at
 * trace level. For a matched type, the listener builds the template data from the stored account
 * if one exists for the event's email. Otherwise it builds the data from the event's first and
 * last names. The mail goes to the raw email address, while the template data carries a
 * URL-encoded copy of it.
 */
package org.renvano.gmc.listener;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventType;
import org.renvano.gmc.notification.INotificationDescriptor;
import org.renvano.gmc.notification.dto.NotificationDescriptor;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.services.NotificationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import static org.renvano.gmc.common.Utils.entry;

/**
 * Event listener for sending {@link Account account} events through email.
 */
@Component
@RequiredArgsConstructor
public class NotificationAccountEventListener {
    private static final Logger log = LoggerFactory.getLogger(NotificationAccountEventListener.class);

    private final NotificationService notificationSrvc;
    private final AccountDetailsService accountDetailsSrvc;

    /**
     * Built once per listener and wrapped unmodifiable, so the event-to-descriptor mapping can't
     * change at runtime; adding a notification for another event type means adding an entry here.
     */
    private final Map<EventType, INotificationDescriptor> notificationDescByEvtType =
            Collections.unmodifiableMap(Stream.of(
                    entry(AccountEventType.ACCOUNT_CREATE_BY_ADMIN,  NotificationDescriptor.ADMIN_WELCOME_LETTER),
                    entry(AccountEventType.ACCOUNT_CREATE,           NotificationDescriptor.WELCOME_LETTER),
                    entry(AccountEventType.ACCOUNT_DELETE,           NotificationDescriptor.ACCOUNT_DELETED),
                    entry(AccountEventType.PASSWORD_RESET,           NotificationDescriptor.PASSWORD_RESET),
                    entry(AccountEventType.PASSWORD_CHANGED,         NotificationDescriptor.PASSWORD_CHANGED),
                    entry(AccountEventType.RESET_ACTIVATION_TOKEN,   NotificationDescriptor.ACTIVATION_LINK),
                    entry(AccountEventType.LOCKED,                   NotificationDescriptor.LOCKED),
                    entry(AccountEventType.LOCKED_MANUALLY,          NotificationDescriptor.LOCKED_MANUALLY),
                    entry(AccountEventType.UNLOCKED,                 NotificationDescriptor.UNLOCKED)
            ).collect(Utils.entriesToMap()));

    /**
     * Send {@link Account account-related} email notification for the account event.
     *
     * @param evt Account event.
     */
    @EventListener
    public void onAccountEvent(Event<? extends Account> evt) {
        // A null result means the event type has no notification, which sends the method to the
        // trace-logging branch.
        INotificationDescriptor desc = notificationDescByEvtType.get(evt.getType());

        if (desc != null) {
            Account acc = evt.getSource();

            // When the email belongs to an existing user, the stored account is loaded and cast,
            // so the template sees its current fields. Otherwise a fresh Account with only the
            // event's first and last name is used.
            Account src = accountDetailsSrvc.userExists(acc.getEmail())
                    ? (Account) accountDetailsSrvc.loadUserByUsername(acc.getEmail())
                    : new Account().setFirstName(acc.getFirstName()).setLastName(acc.getLastName());

            String email = acc.getEmail();
            String encodedEmail = email == null ? null : URLEncoder.encode(email, StandardCharsets.UTF_8);

            // The recipient set holds the unencoded address, while src is overwritten with the
            // encoded one just before sending.
            notificationSrvc.sendEmail(desc, Collections.singleton(email), src.setEmail(encodedEmail));
        }
        else
            log.trace("Notification descriptor not found for event: " + evt);
    }
}
