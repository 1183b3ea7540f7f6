package org.renvano.gmc.notification.dto;

import java.util.UUID;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** Request of an administrator to notify users. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CreateInAppNotificationRequest {
    /** Cluster id: notify the users of the cluster; {@code null} with no account id: notify everyone. */
    private UUID clusterId;

    /** Account id: notify only this account. */
    private UUID accountId;

    /** Title. */
    @NotBlank
    private String title;

    /** Message. */
    @NotBlank
    private String message;

    /** URL to open from the notification. */
    private String targetUrl;
}
