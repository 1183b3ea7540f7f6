package org.renvano.gmc.notification.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Key of the delivery of a notification to an account. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InAppNotificationAcknowledgeKey implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Notification id. */
    private UUID notificationId;

    /** Account id. */
    private UUID accountId;
}
