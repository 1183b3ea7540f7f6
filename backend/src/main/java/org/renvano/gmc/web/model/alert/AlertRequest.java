package org.renvano.gmc.web.model.alert;

import java.util.Set;
import java.util.UUID;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;
import org.renvano.gmc.annotation.MaxInputSize;

/**
 * Request to create an alert.
 */
@Data
public class AlertRequest {
    /** Alert tag. */
    @NotBlank
    @MaxInputSize
    private String tag;

    /** Whether the alert is enabled. */
    private boolean enabled = true;

    /** Condition. */
    @NotNull
    @Valid
    private MetricCondition condition;

    /** Grace period in milliseconds. */
    private long gracePeriod;

    /** Period after which an alerting state closes by itself, in milliseconds. */
    private Long autoClosePeriod;

    /** Notification channel ids. */
    private Set<UUID> notificationChannelIds;
}
