package org.renvano.gmc.web.model.alert;

import java.util.Set;
import java.util.UUID;

import jakarta.validation.Valid;
import lombok.Data;
import org.renvano.gmc.annotation.MaxInputSize;

/**
 * Changes of an alert; {@code null} fields stay unchanged.
 */
@Data
public class AlertUpdateRequest {
    /** Alert tag. */
    @MaxInputSize
    private String tag;

    /** Whether the alert is enabled. */
    private Boolean enabled;

    /** Condition. */
    @Valid
    private MetricCondition condition;

    /** Grace period in milliseconds. */
    private Long gracePeriod;

    /** Period after which an alerting state closes by itself, in milliseconds. */
    private Long autoClosePeriod;

    /** Notification channel ids. */
    private Set<UUID> notificationChannelIds;
}
