/*
 * Keeps stored Ignite 2 cluster info in step with topology events and answers whether a stored
 * cluster is secure. Events from connected clusters refresh the server node count on an existing
 * record, and security lookups read the same repository, treating a missing record as not secure.
 */
package org.renvano.gmc.services;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.ClusterTopologyUpdate;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.repository.Ignite2ClusterRepository;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class Ignite2Service {
    private final Ignite2ClusterRepository clusterRepo;

    /**
     * Handle topology event for Ignite 2 cluster.
     *
     * @param evt Event.
     */
    @EventListener
    public void onTopologyChange(Event<ClusterTopologyUpdate> evt) {
        ClusterTopologyUpdate topUpdate = evt.getSource();

        if (topUpdate.isConnected()) {
            clusterRepo.saveOrUpdate(topUpdate.getClusterId(), lastState -> {
                // With no prior record there are no other fields to copy, so the callback builds
                // nothing and yields null.
                if (lastState == null)
                    return null;

                return lastState.toBuilder().serverNodesCount(topUpdate.getServerNodesCount()).build();
            });
        }
    }

    /**
     * @param clusterId Cluster id.
     * @return {@code True} if Ignite 2 cluster is secure.
     */
    public boolean isClusterSecure(UUID clusterId) {
        Ignite2ClusterInfo info = clusterRepo.findByClusterId(clusterId);

        return info != null && info.isSecure();
    }
}
