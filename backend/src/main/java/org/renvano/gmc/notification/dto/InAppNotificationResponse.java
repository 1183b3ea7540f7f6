package org.renvano.gmc.notification.dto;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/** In-app notification as shown to a user. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class InAppNotificationResponse {
    /** Notification id. */
    private UUID id;

    /** Cluster id. */
    private UUID clusterId;

    /** Creation time in milliseconds. */
    private long createdAt;

    /** Title. */
    private String title;

    /** Message. */
    private String message;

    /** URL to open from the notification. */
    private String targetUrl;

    /** {@code true} if the user has read the notification. */
    private boolean read;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(InAppNotificationResponse.class, this);
    }
}
