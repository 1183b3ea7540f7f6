/*
 * Serves stored node-scope metrics over STOMP using the base metrics service's shared save, query
 * and subscriber push logic. It supplies the two node topic patterns and restricts description
 * lookup to the node scope.
 */
package org.renvano.gmc.services.metric;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.MetricScope;
import org.renvano.gmc.dto.metric.NodeMetric;
import org.renvano.gmc.repositories.metric.MetricDescriptionRepository;
import org.renvano.gmc.repositories.metric.NodeMetricRepository;
import org.renvano.gmc.web.mapper.MetricMapper;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Service;

/**
 * Service responsible for Node Dashboard metrics.
 */
@Service
public class NodeMetricsService extends MetricsService<NodeMetric> {

    /**
     * @param userRegistry UserRegistry.
     * @param messagingTemplate MessagingTemplate.
     * @param repo Repo.
     * @param descsRepo Descriptions repository.
     * @param mapper Mapper.
     */
    public NodeMetricsService(SimpUserRegistry userRegistry, SimpMessagingTemplate messagingTemplate,
        NodeMetricRepository repo, MetricDescriptionRepository descsRepo, MetricMapper mapper) {
        // Values are routed to subscribers of the first pattern by cluster and metric IDs; new
        // descriptions go to the second, per cluster.
        super(userRegistry,
            messagingTemplate,
            repo,
            descsRepo,
            mapper,
            "/node/metrics/{clusterId}/{metricIds}",
            "/node/metrics/{clusterId}");
    }

    /** {@inheritDoc} */
    @Override public Collection<MetricDescription> metricDescriptions(UUID clusterId) {
        // Returns only node-scope descriptions already saved for this cluster, so it reflects
        // registrations made through save.
        return descsRepo.findByClusterIdAndScope(clusterId, MetricScope.NODE);
    }
}
