package org.renvano.gmc.notification.dto;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** Delivery of a notification to an account and when the account read it. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class InAppNotificationAcknowledge {
    /** Notification id. */
    private UUID notificationId;

    /** Account id. */
    private UUID accountId;

    /** Time the account read the notification, {@code null} if unread. */
    private Long readAt;

    /**
     * @param notificationId Notification id.
     * @param accountId Account id.
     */
    public InAppNotificationAcknowledge(UUID notificationId, UUID accountId) {
        this.notificationId = notificationId;
        this.accountId = accountId;
    }
}
