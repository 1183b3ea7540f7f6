/*
 * Ignite-backed repository for health reports in HealthReportCache, keyed by HealthReportId,
 * adding a derived lookup that lists every report belonging to one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.health.report.HealthReportId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "HealthReportCache", igniteInstance = "USERS_IGNITE")
public interface HealthReportRepository extends GccRepository<HealthReport, HealthReportId> {
    List<HealthReport> findByClusterId(UUID clusterId);
}
