package org.renvano.gmc.dto.notification;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.notification.Notification;

/**
 * E-mail notification queued to be sent later.
 */
@Data
@Accessors(chain = true)
public class NotificationRequest {
    /** Request id. */
    private UUID id;

    /** Time the request was queued. */
    private long timestamp;

    /** Notification. */
    private Notification notification;
}
