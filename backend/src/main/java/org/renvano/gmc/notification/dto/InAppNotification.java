package org.renvano.gmc.notification.dto;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/** Notification shown to users in the application. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class InAppNotification {
    /** Notification id. */
    private UUID id;

    /** Cluster id, {@code null} if the notification is not about a cluster. */
    private UUID clusterId;

    /** Title. */
    private String title;

    /** Message. */
    private String message;

    /** URL to open from the notification. */
    private String targetUrl;

    /** Creation time in milliseconds. */
    private long createdAt;

    /** Id of the account that created the notification, {@code null} for system notifications. */
    private UUID createdBy;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(InAppNotification.class, this);
    }
}
