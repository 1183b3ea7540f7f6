package org.renvano.gmc.services.health.report.provider;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.services.EditionFilter;

/**
 * Basic interface for health report providers.
 * Implementation should generate health reports based on some external information.
 */
public interface HealthReportProvider extends EditionFilter {
    /**
     * Generate health reports for given cluster.
     *
     * @param clusterId Cluster id.
     * @return Health reports.
     */
    Collection<HealthReport> generate(UUID clusterId);

    /**
     * Creates report.
     *
     * @param clusterId Cluster id.
     * @param reportName Report name.
     * @param cond Health condition.
     * @param description Health report description.
     * @return Health report.
     */
    default HealthReport report(UUID clusterId,
        String reportName,
        HealthCondition cond,
        @Nullable String description) {
        return new HealthReport()
            .setClusterId(clusterId)
            .setReportName(reportName)
            .setCondition(cond.name())
            .setDescription(description);
    }
}
