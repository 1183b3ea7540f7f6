/*
 * Adds a cluster.condition integer metric to a metrics batch, scoring the cluster's health
 * reports. The metric's description is always registered, but its value is added only when the
 * cluster counts as active for the batch timestamp. Reports from
 * HealthReportService.generateReport are grouped by their condition name, and the worst condition
 * present sets the score.
 */
package org.renvano.gmc.services.health.report;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.enricher.MetricEnricher;
import org.springframework.stereotype.Service;

/**
 * Adds some metrics to cluster metric set
 */
@Service
@RequiredArgsConstructor
public class HealthReportMetricEnricher implements MetricEnricher {

    public static final String CLUSTER_CONDITION_METRIC = "cluster.condition";
    private final HealthReportService healthReportSrvc;
    private final ClusterService clusterSrvc;

    @Override
    public void enrich(Metrics metrics) {
        // This is registered before the activity check, so batches that get no value still
        // describe the metric.
        metrics.addMetricDescription(CLUSTER_CONDITION_METRIC, MetricType.INT, false);

        UUID clusterId = metrics.getClusterId();

        if (inactive(clusterId, metrics.getTimestamp()))
            return;

        Map<String, List<HealthReport>> aggregatedReports = healthReportSrvc.generateReport(clusterId).stream()
            .collect(Collectors.groupingBy(HealthReport::getCondition));

        // BAD anywhere gives 0, otherwise WARNING gives 50, otherwise 100; for example, conditions
        // [UNKNOWN, WARNING] give 50, and an empty report list gives 100.
        int clusterCondition =
            aggregatedReports.containsKey(HealthCondition.BAD.name()) ? 0 :
                aggregatedReports.containsKey(HealthCondition.WARNING.name()) ? 50 : 100;

        metrics.addSimpleMetric(CLUSTER_CONDITION_METRIC, null, clusterCondition);

    }

    /**
     * check if cluster does not support metrics now
     *
     * @param clusterId - cluster id
     * @param ts        - metrics timestamp
     * @return true if metrics are transient (period where metrics are not supported)
     */
    private boolean inactive(UUID clusterId, long ts) {
        ClusterInfo info = clusterSrvc.findClusterInfo(clusterId);

        // An Ignite 2 cluster is inactive if it is not active, or if it was last seen after the
        // batch timestamp, meaning the batch is older than the last sighting.
        if (info instanceof Ignite2ClusterInfo info2)
            return !info2.isActive() || info.getLastSeen() > ts;

        // An Ignite 3 cluster stays inactive until it is initialized.
        if (info instanceof Ignite3ClusterInfo info3)
            return !info3.isInit();

        // Any other cluster info type, including null, counts as inactive, so only the description
        // is added.
        return true;
    }
}
