package org.renvano.gmc.services.health.report.metric.checker;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.services.EditionFilter;

/**
 * Basic interface for health checkers based on provided metric values.
 * Implementation should determine good/warning/bad/unknown state of a clusters based on given metric values.
 */
public interface ClusterMetricHealthChecker extends EditionFilter {
    /**
     * @return A list of needed metric templates used by this checker
     */
    List<String> getRequiredMetricTemplates();

    /**
     * Build health state report based on provided metrics.
     *
     * @param clusterId Cluster id.
     * @param metrics   Metric values acquired from the cluster.
     *                  All the metrics specified by the getRequiredMetricTemplates call
     *                  will be provided by the caller for the clusterId.
     * @return Cluster health state.
     */
    HealthReport buildReport(UUID clusterId, Collection<Metric> metrics);
}
