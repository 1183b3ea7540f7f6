package org.renvano.gmc.dto.cluster;

import java.util.Collection;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Payload of the cluster topology changed event.
 */
@Data
@Accessors(chain = true)
public class ClusterTopologyUpdate {
    /** Cluster id. */
    private UUID clusterId;

    /** Whether the cluster is attached to some team. */
    private boolean attached;

    /** Whether the cluster is online. */
    private boolean connected;

    /** Cluster edition. */
    private String edition;

    /** Number of server nodes in the new topology. */
    private int serverNodesCount;

    /** Ids of the nodes that left. */
    private Collection<UUID> nodesRemoved;

    /**
     * @return {@code true} if the cluster is built on Ignite 3.
     */
    public boolean isGG9Cluster() {
        return edition != null && ClusterEdition.AI3_BASED_EDITIONS.contains(edition);
    }
}
