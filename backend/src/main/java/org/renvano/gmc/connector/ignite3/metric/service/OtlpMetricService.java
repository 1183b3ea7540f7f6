package org.renvano.gmc.connector.ignite3.metric.service;

import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class OtlpMetricService {
    /** Metric cluster -> node name -> list of scope metric */
    private volatile Map<UUID, Map<String, Collection<ScopeMetrics>>> buf = new ConcurrentHashMap<>();

    private final Ignite3ConnectionRepository connectionRepo;

    public OtlpMetricService(Ignite3ConnectionRepository connectionRepo) {
        this.connectionRepo = connectionRepo;
    }

    /**
     * Save metrics to in-memory buffer. Buffer drives by {@code pullMetric*()} methods.
     *
     * @param clusterId Cluster Id
     * @param nodeName Node name
     * @param metrics Metric list form node
     */
    public void saveMetrics(UUID clusterId, String nodeName, List<ScopeMetrics> metrics) {
        connectionRepo.findByClusterIdOrId(clusterId).ifPresent(connectionInfo -> {
            this.buf.compute(connectionInfo.getId(), (key, metricsByCluster) -> {
                if (metricsByCluster == null)
                    metricsByCluster = new ConcurrentHashMap<>();

                metricsByCluster.put(nodeName, metrics);

                return metricsByCluster;
            });
        });
    }

    /**
     * Pull all previous buffered metrics and map it to cluster Id <--> node <--> metrics. Reset buffer.
     *
     * @return Map with previous buffered metrics
     */
    public Map<UUID, Map<String, Collection<ScopeMetrics>>> pullMetrics() {
        Map<UUID, Map<String, Collection<ScopeMetrics>>> buf0 = buf;
        this.buf = new ConcurrentHashMap<>();

        return buf0;
    }

    /**
     * Pull previous buffered metric by cluster Id. Reset metric buffer for specific cluster.
     *
     * @param clusterId Cluster Id
     * @return Mapping node name <--> Metrics
     */
    @Nullable Map<String, Collection<ScopeMetrics>> pullMetricByClusterId(UUID clusterId) {
        return this.buf.remove(clusterId);
    }
}
