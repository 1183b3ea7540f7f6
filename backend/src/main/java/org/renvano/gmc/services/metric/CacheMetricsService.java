/*
 * Serves stored cache-scope metrics over STOMP by reusing the shared save, query and push logic of
 * the generic metrics service. It supplies two things: the two cache topic patterns, and a
 * description lookup limited to the cache scope.
 */
package org.renvano.gmc.services.metric;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.metric.CacheMetric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.MetricScope;
import org.renvano.gmc.repositories.metric.CacheMetricRepository;
import org.renvano.gmc.repositories.metric.MetricDescriptionRepository;
import org.renvano.gmc.web.mapper.MetricMapper;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Service;

/**
 * Service responsible for Cache Dashboard metrics.
 */
@Service
public class CacheMetricsService extends MetricsService<CacheMetric> {
    /**
     * @param userRegistry UserRegistry.
     * @param messagingTemplate MessagingTemplate.
     * @param repo Repo.
     * @param descsRepo Descriptions repository.
     * @param mapper Mapper.
     */
    public CacheMetricsService(SimpUserRegistry userRegistry,
        SimpMessagingTemplate messagingTemplate,
        CacheMetricRepository repo,
        MetricDescriptionRepository descsRepo,
        MetricMapper mapper) {
        // The first pattern is matched against live subscriptions to route metric values, with
        // metric IDs in the last path segment; the second is where newly registered descriptions
        // are broadcast for a cluster.
        super(userRegistry,
            messagingTemplate,
            repo,
            descsRepo,
            mapper,
            "/cache/metrics/{clusterId}/{metricIds}",
            "/cache/metrics/{clusterId}");
    }

    /** {@inheritDoc} */
    @Override public Collection<MetricDescription> metricDescriptions(UUID clusterId) {
        // Only descriptions already saved for this cluster with cache scope are returned, so a
        // cluster that never reported cache metrics yields whatever the repository returns for no
        // matches.
        return descsRepo.findByClusterIdAndScope(clusterId, MetricScope.CACHE);
    }
}
