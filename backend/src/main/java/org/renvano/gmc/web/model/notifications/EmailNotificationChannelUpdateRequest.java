package org.renvano.gmc.web.model.notifications;

import java.util.Set;

/**
 * Update of a notification channel that sends by e-mail.
 */
public class EmailNotificationChannelUpdateRequest extends NotificationChannelUpdateRequest {
    /** Recipients (e-mail addresses). */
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
