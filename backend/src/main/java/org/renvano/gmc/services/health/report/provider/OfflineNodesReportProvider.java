/*
 * Reports baseline nodes that the cluster topology shows as offline. Exactly one OfflineNodes
 * report is returned: GOOD when there are no such nodes, otherwise WARNING with a message listing
 * their consistent ids. The provider is not offered for AI3-based editions.
 */
package org.renvano.gmc.services.health.report.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.topology.Node;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.ClusterTopologyService;
import org.springframework.stereotype.Service;

/**
 * Offline nodes report provider.
 */
@Service
@RequiredArgsConstructor
public class OfflineNodesReportProvider implements HealthReportProvider {
    public static final String REPORT_NAME = "OfflineNodes";

    private final ClusterTopologyService clusterTopSrvc;

    /** {@inheritDoc} */
    @Override public Collection<HealthReport> generate(UUID clusterId) {
        // Only baseline nodes count, so an offline node outside the baseline never produces a
        // warning.
        List<String> offlineNodeIds = clusterTopSrvc.getClusterTopology(clusterId).getNodes().stream()
            .filter(node -> node.isBaselineNode() && !node.isOnline())
            .map(Node::getConsistentId)
            .toList();

        if (offlineNodeIds.isEmpty())
            return Collections.singletonList(report(clusterId, REPORT_NAME, HealthCondition.GOOD, null));

        // All offline ids go into one message as a list, rather than one report per node.
        return Collections.singletonList(
            report(clusterId, REPORT_NAME, HealthCondition.WARNING, GmcMessageSource.message("warn.topology-offline-nodes", new Object[] {offlineNodeIds}))
        );
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEdition(String edition) {
        return !ClusterEdition.AI3_BASED_EDITIONS.contains(edition);
    }
}
