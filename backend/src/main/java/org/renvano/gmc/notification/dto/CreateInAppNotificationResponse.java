/*
 * Carries the created notification's id and a count of created notifications back to the admin
 * client.
 */
package org.renvano.gmc.notification.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/** Response on in-app notification creation. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class CreateInAppNotificationResponse {
    /** Notification id. */
    private UUID notificationId;

    /** Total number of recipients. */
    private long createdNotificationCount;

    /** {@inheritDoc} */
    @Override public String toString() {
        // Builds the string from this class's fields reflectively via Ignite's helper.
        return S.toString(CreateInAppNotificationResponse.class, this);
    }
}
