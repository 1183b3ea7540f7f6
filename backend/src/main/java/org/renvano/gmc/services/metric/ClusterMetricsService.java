/*
 * Derives cluster-level metrics from topology snapshots held by the cluster service and feeds them
 * through the shared metrics pipeline. updateMetrics stamps one rounded timestamp, builds one
 * value per topology metric for each known cluster, then for each cluster saves descriptions and
 * values, pushes them to subscribers and hands the same values to the triggers service. The metric
 * set is fixed by the enum; the descriptions built from it are created once and reused for every
 * cluster.
 */
package org.renvano.gmc.services.metric;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.ClusterMetric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.MetricScope;
import org.renvano.gmc.dto.topology.Node;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.repositories.metric.ClusterMetricRepository;
import org.renvano.gmc.repositories.metric.MetricDescriptionRepository;
import org.renvano.gmc.services.ClusterService;
import org.renvano.gmc.services.alert.TriggerService;
import org.renvano.gmc.web.mapper.MetricMapper;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Service;

/**
 * Service responsible for Cluster Dashboard metrics collection.
 */
@Service
public class ClusterMetricsService extends MetricsService<ClusterMetric> {
    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /** Triggers service. */
    private final TriggerService triggersSrvc;

    /** Topology metric descriptions. */
    private final Collection<MetricDescription> descriptions = Arrays.stream(TopologyMetric.values())
        .map(m -> new MetricDescription(m.name.hashCode(), MetricScope.CLUSTER, m.name, m.type)
            .setDescription(m.description)
        )
        .collect(Collectors.toList());

    /**
     * @param userRegistry UserRegistry.
     * @param messagingTemplate MessagingTemplate.
     * @param repo Repo.
     * @param descsRepo Descriptions repository.
     * @param mapper Mapper.
     * @param clusterSrvc Cluster service.
     * @param triggersSrvc Triggers service.
     */
    public ClusterMetricsService(SimpUserRegistry userRegistry, SimpMessagingTemplate messagingTemplate,
        ClusterMetricRepository repo, MetricDescriptionRepository descsRepo, MetricMapper mapper,
        ClusterService clusterSrvc, TriggerService triggersSrvc) {
        // Cluster topics follow the same two-level layout as the other dashboards, so subscription
        // routing in the base class works unchanged.
        super(userRegistry,
            messagingTemplate,
            repo,
            descsRepo,
            mapper,
            "/cluster/metrics/{clusterId}/{metricIds}",
            "/cluster/metrics/{clusterId}");

        this.clusterSrvc = clusterSrvc;
        this.triggersSrvc = triggersSrvc;
    }

    /** {@inheritDoc} */
    @Override public Collection<MetricDescription> metricDescriptions(UUID clusterId) {
        // Lookup reads persisted descriptions, not the in-memory list, so it reflects only what
        // save has already registered for this cluster.
        return descsRepo.findByClusterIdAndScope(clusterId, MetricScope.CLUSTER);
    }

    /** Update metrics. */
    public void updateMetrics() {
        // One reading of the clock is taken so every cluster in this run shares the same
        // timestamp.
        long now = U.currentTimeMillis();

        // Rounds down to a 5-second boundary, e.g. 12,345 ms becomes 10,000 ms, so values from
        // runs inside the same window share a timestamp.
        long ct = now - now % 5_000;

        // All clusters are evaluated before any save, so a failing closure for one cluster stops
        // the run before any cluster's values are stored or sent.
        Map<UUID, Collection<ClusterMetric>> map = clusterSrvc.topologies().entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> collectByCluster(ct, e.getValue())));

        for (Map.Entry<UUID, Collection<ClusterMetric>> entry : map.entrySet()) {
            // The shared descriptions list is passed for every cluster; addDescriptions sets each
            // object's cluster ID in place, so those objects carry the last cluster saved.
            save(entry.getKey(), descriptions, entry.getValue());

            // Triggers see values only after they are stored and pushed to subscribers.
            triggersSrvc.processMetrics(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @param now Now.
     * @param snapshot Snapshot.
     */
    private Collection<ClusterMetric> collectByCluster(long now, TopologySnapshot snapshot) {
        // Each value's ID is the hash of the metric name, the same ID given to its description,
        // which is how values and descriptions are matched.
        return Arrays.stream(TopologyMetric.values()).map(m -> new ClusterMetric(m.name.hashCode(), now)
            .setValue(m.closure.apply(snapshot)))
            .collect(Collectors.toList());
    }

    /**
     * Topology metric.
     */
    private enum TopologyMetric {
        /**
         * Server nodes count.
         */
        SERVER_NODES_COUNT("cluster.ServerNodesCount", MetricType.LONG, "Server nodes count",
            t -> t.getNodes().stream().filter(n -> !n.isClient()).count()),

        /**
         * Client nodes count.
         */
        CLIENT_NODES_COUNT("cluster.ClientNodesCount", MetricType.LONG, "Client nodes count",
            t -> t.getNodes().stream().filter(Node::isClient).count()),

        /**
         * Baseline online nodes count.
         */
        BASELINE_ONLINE_NODES_COUNT("cluster.BaselineOnlineNodesCount", MetricType.LONG, "Baseline online nodes count",
            t -> t.getNodes().stream().filter(n -> n.isBaselineNode() && n.isOnline()).count()),

        /**
         * Baseline offline nodes count.
         */
        BASELINE_OFFLINE_NODES_COUNT("cluster.BaselineOfflineNodesCount", MetricType.LONG,
            "Baseline offline nodes count",
            t -> t.getNodes().stream().filter(n -> n.isBaselineNode() && !n.isOnline()).count());

        /** Name. */
        private final String name;

        /** Type. */
        private final MetricType type;

        /** Description. */
        private final String description;

        /** Closure. */
        private final Function<TopologySnapshot, Number> closure;

        /**
         * Constructor.
         *
         * @param name Name.
         * @param type Type.
         * @param description Description.
         * @param closure Closure.
         */
        TopologyMetric(String name, MetricType type, String description,
            Function<TopologySnapshot, Number> closure) {
            // Each closure returns a boxed long count from stream count(), so a snapshot with no
            // nodes yields zero for all four metrics.
            this.name = name;
            this.type = type;
            this.description = description;
            this.closure = closure;
        }
    }
}
