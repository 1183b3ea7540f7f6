package org.renvano.gmc.dto.health.report;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Health report as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class HealthReportResponse {
    /** Report name. */
    private String reportName;

    /** Condition. */
    private String condition;

    /** Description. */
    private String description;

    /** Time the report was built, in milliseconds. */
    private long lastUpdate;
}
