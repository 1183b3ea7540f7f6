/*
 * Copies a health report's name, condition, description and last update time into a UI response.
 */
package org.renvano.gmc.web.mapper;

import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.health.report.HealthReportResponse;
import org.springframework.stereotype.Component;

/**
 * Health reports mapper.
 */
@Component
public class HealthReportMapper {
    /**
     * @param report Health report.
     * @return Response for the UI.
     */
    public HealthReportResponse map(HealthReport report) {
        // A new response is built on each call, and every value passes through unchanged.
        return new HealthReportResponse()
            .setReportName(report.getReportName())
            .setCondition(report.getCondition())
            .setDescription(report.getDescription())
            .setLastUpdate(report.getLastUpdate());
    }
}
