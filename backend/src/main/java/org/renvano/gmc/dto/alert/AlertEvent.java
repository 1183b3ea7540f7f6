package org.renvano.gmc.dto.alert;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Change of an alert's trigger state.
 */
@Data
@Accessors(chain = true)
public class AlertEvent {
    /** Event id. */
    private UUID id;

    /** Cluster id. */
    private UUID clusterId;

    /** Cluster tag. */
    private String clusterTag;

    /** Alert id. */
    private UUID alertId;

    /** Node consistent id. */
    private String consistentId;

    /** Time of the metric that caused the event. */
    private long timestamp;

    /** New trigger state. */
    private TriggerState state;

    /** Event message. */
    private String message;
}
