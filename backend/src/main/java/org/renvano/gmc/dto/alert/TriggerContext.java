package org.renvano.gmc.dto.alert;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Current state of an alert trigger for one metric of one node.
 */
@Data
@NoArgsConstructor
@Accessors(fluent = true)
public class TriggerContext {
    /** Alert id. */
    private UUID alertId;

    /** Metric id. */
    private long metricId;

    /** Node consistent id. */
    private String consistentId;

    /** Trigger state. */
    private TriggerState state = TriggerState.NO_DATA;

    /** Time of the last state change. */
    private long lastChanged;

    /**
     * @param id Context key.
     * @param ts Time the context starts at.
     */
    public TriggerContext(TriggerContextId id, long ts) {
        alertId = id.getAlertId();
        metricId = id.getMetricId();
        consistentId = id.getConsistentId();
        lastChanged = ts;
    }

    /**
     * @return Context key.
     */
    public TriggerContextId id() {
        return new TriggerContextId(alertId, metricId, consistentId);
    }
}
