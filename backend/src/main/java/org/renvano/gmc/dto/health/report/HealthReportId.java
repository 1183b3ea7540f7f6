package org.renvano.gmc.dto.health.report;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Key of a health report: one report of each name per cluster.
 */
@Data
@AllArgsConstructor
public class HealthReportId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Cluster id. */
    private final UUID clusterId;

    /** Report name. */
    private final String reportName;
}
