package org.renvano.gmc.dto.health.report;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Result of one health check of a cluster.
 */
@Data
@Accessors(chain = true)
public class HealthReport {
    /** Cluster id. */
    private UUID clusterId;

    /** Report (check) name. */
    private String reportName;

    /** Condition, see {@link HealthCondition}. */
    private String condition;

    /** Description of the condition. */
    private String description;

    /** Time the report was built, in milliseconds. */
    private long lastUpdate = System.currentTimeMillis();
}
