package org.renvano.gmc.dto.alert;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a trigger context: alert, metric and node.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TriggerContextId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Alert id. */
    private UUID alertId;

    /** Metric id. */
    private long metricId;

    /** Node consistent id. */
    private String consistentId;
}
