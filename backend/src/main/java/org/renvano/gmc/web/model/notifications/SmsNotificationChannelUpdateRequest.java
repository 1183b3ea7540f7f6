package org.renvano.gmc.web.model.notifications;

import java.util.Set;

/**
 * Update of a notification channel that sends by phone.
 */
public class SmsNotificationChannelUpdateRequest extends NotificationChannelUpdateRequest {
    /** Recipients (phone addresses). */
    private Set<String> recipients;

    /** @return Recipients. */
    public Set<String> getRecipients() {
        return recipients;
    }

    /**
     * Sets recipients.
     *
     * @param recipients New recipients.
     */
    public void setRecipients(Set<String> recipients) {
        this.recipients = recipients;
    }
}
