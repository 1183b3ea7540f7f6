package org.renvano.gmc.web.model.alert;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Alert as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class AlertResponse {
    /** Alert id. */
    private UUID id;

    /** Cluster id. */
    private UUID clusterId;

    /** Alert tag. */
    private String tag;

    /** Whether the alert is predefined. */
    private boolean predefined;

    /** Whether the alert is enabled. */
    private boolean enabled;

    /** Condition. */
    private MetricCondition condition;

    /** Grace period in milliseconds. */
    private long gracePeriod;

    /** Auto close period in milliseconds. */
    private Long autoClosePeriod;

    /** Notification channel ids. */
    private Set<UUID> notificationChannelIds;

    /** Number of active events. */
    private int activeEvents;

    /** Number of triggers. */
    private long triggerCount;
}
