package org.renvano.gmc.web.model.alert;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.dto.alert.TriggerState;

/**
 * Alert event as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class AlertEventResponse {
    /** Event id. */
    private UUID id;

    /** Alert id. */
    private UUID alertId;

    /** Cluster id. */
    private UUID clusterId;

    /** Cluster tag. */
    private String clusterTag;

    /** Node consistent id. */
    private String consistentId;

    /** Time of the event. */
    private long timestamp;

    /** New state. */
    private TriggerState state;

    /** Message. */
    private String message;
}
