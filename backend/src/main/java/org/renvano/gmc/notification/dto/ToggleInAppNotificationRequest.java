package org.renvano.gmc.notification.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/** Request to toggle notification read state. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ToggleInAppNotificationRequest {
    /** {@code true} if notification should be marked as read.*/
    private boolean read;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ToggleInAppNotificationRequest.class, this);
    }
}
