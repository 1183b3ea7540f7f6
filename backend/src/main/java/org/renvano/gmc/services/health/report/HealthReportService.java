package org.renvano.gmc.services.health.report;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.health.report.HealthReportId;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.HealthReportRepository;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.health.report.metric.checker.ClusterMetricHealthChecker;
import org.renvano.gmc.services.health.report.provider.HealthReportProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Provides method to generate health report and store it into persistent storage
 */
@Service
@RequiredArgsConstructor
public class HealthReportService {

    private final List<HealthReportProvider> reportProviders;
    private final List<ClusterMetricHealthChecker> healthCheckers;

    private final HealthReportRepository repo;
    private final ClusterService clusterSrvc;

    @Value("${cluster.health.check.max-unknown-condition-duration:60000}")
    private int maxUnknownConditionDuration;

    /**
     * generates report from all available health report providers, supported for current edition
     *
     * @param clusterId - cluster id to generate report for
     * @return list of generated health reports
     */
    public List<HealthReport> generateReport(UUID clusterId) {
        ClusterInfo info = clusterSrvc.findClusterInfo(clusterId);

        return reportProviders.stream().filter(provider -> provider.supportsEdition(info.getEdition()))
            .flatMap(provider -> provider.generate(clusterId).stream())
            .collect(Collectors.toList());
    }

    void saveReport(HealthReport report) {
        repo.saveOrUpdate(new HealthReportId(report.getClusterId(), report.getReportName()), old -> {
            if (!HealthCondition.UNKNOWN.name().equals(report.getCondition()))
                return report;

            if (old != null && report.getLastUpdate() - old.getLastUpdate() < maxUnknownConditionDuration)
                return old;

            return buildNoDataReport(report);
        });
    }

    /**
     * build reports based on cluster metrics, supported for current edition
     *
     * @param info    - cluster info
     * @param metrics - metrics to build reports for
     */
    public void buildMetricReports(ClusterInfo info, Collection<Metric> metrics) {
        for (ClusterMetricHealthChecker checker : healthCheckers) {
            if (!checker.supportsEdition(info.getEdition()))
                continue;

            saveReport(checker.buildReport(info.getId(), metrics));
        }
    }

    private HealthReport buildNoDataReport(HealthReport report) {
        return report.setCondition(HealthCondition.WARNING.name())
            .setDescription(GmcMessageSource.message("health.report.descriptions.unknown"));
    }
}
