/*
 * Returns the health reports already stored for the cluster in the repository, computing nothing
 * itself, for every edition.
 */
package org.renvano.gmc.services.health.report.provider;

import java.util.Collection;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.repositories.HealthReportRepository;
import org.springframework.stereotype.Service;

/**
 * Metric report provider.
 */
@Service
@RequiredArgsConstructor
public class MetricReportProvider implements HealthReportProvider {
    private final HealthReportRepository repo;

    /** {@inheritDoc} */
    @Override public Collection<HealthReport> generate(UUID clusterId) {
        // The repository result is passed on as is; unlike AlertReportProvider, no GOOD fallback
        // is added.
        return repo.findByClusterId(clusterId);
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEdition(String edition) {
        return true;
    }
}
