/*
 * Turns a metric filter string into a predicate over node identifiers for a given cluster. "*"
 * accepts everything. "CLIENT" or "SERVER" accept the consistent ids of the cluster's client or
 * server nodes. Any other string is read as a comma-separated list of URL-encoded ids.
 */
package org.renvano.gmc.metric.service;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.topology.Node;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * Metric lookup.
 */
@Component
@RequiredArgsConstructor
public class MetricLookup {
    /** Topology filter. */
    private static final Set<String> TOPOLOGY_FILTER = Sets.newHashSet("CLIENT", "SERVER");
    /** Topology service. */
    private final ClusterTopologyService clusterTopSrvc;

    /**
     * Convert filter to predicate that check whether parameter is contained in the filter.
     *
     * @param clusterId Cluster id.
     * @param condition Filter.
     * @return Predicate.
     */
    public Predicate<String> matcher(UUID clusterId, String condition) {
        // Matching is exact and case-sensitive, so "client" is handled by the comma-list branch
        // rather than the topology branch.
        if ("*".equals(condition))
            return c -> true;
        else if (TOPOLOGY_FILTER.contains(condition)) {
            boolean client = condition.equals("CLIENT");

            // The topology is read once, when the matcher is built. Nodes that join later won't
            // match a predicate already returned.
            Set<String> consistentIds = CollectionUtils.mapToSet(clusterTopSrvc.getClusterTopology(clusterId).getNodes(),
                n -> n.isClient() == client, Node::getConsistentId);

            // In the list branch each comma-separated part is URL-decoded before matching. For
            // example, "a%2Cb,c" yields the set {"a,b", "c"}, so an id containing a comma must be
            // encoded.
            return consistentIds::contains;
        }
        else
            return CollectionUtils.mapToSet(Arrays.asList(condition.split(",")),
                src -> UriUtils.decode(src, StandardCharsets.UTF_8))::contains;
    }
}
