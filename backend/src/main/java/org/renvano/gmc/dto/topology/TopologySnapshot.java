/*
 * Snapshot of an Ignite cluster topology: a version, the coordinator's consistent ID and its
 * nodes. The copy constructor copies each node with its own attribute map. When the cluster is
 * offline, it also marks every copy not online, which is how offlineTopology uses it. The server
 * count, coordinator lookup and agent check each scan the node collection.
 */
package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.utils.CollectionUtils;

/** POJO representing topology snapshot. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TopologySnapshot implements Topology {
    /**
     * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    public static final long NO_AGENT_THROTTLE_INTERVAL = TimeUnit.DAYS.toMillis(30);

    /**
     * Attribute key read by isMissedAgent.
     */
    public static final String ATTR_CONTROL_CENTER_AGENT_PRESENT = "plugins.renvano.control.center.agent.present";

    /** Topology version. */
    private long topologyVersion;

    /** Coordinator consistent ID. */
    private String coordinatorConsistentId;

    /** Node snapshots. */
    @GridToStringInclude
    private Collection<Node> nodes = Collections.emptyList();

    public TopologySnapshot(TopologySnapshot snap, boolean clusterOnline) {
        topologyVersion = snap.topologyVersion;
        coordinatorConsistentId = snap.coordinatorConsistentId;
        // If clusterOnline is true, each node keeps its own online flag. If false, every copy has
        // online set to false.
        nodes = CollectionUtils.mapToList(snap.nodes, clusterOnline ?  Node::new: n -> new Node(n).setOnline(false));
    }

    /**
     * @return {@code true} If topology contains a node without GMC agent
     */
    public boolean isMissedAgent() {
        // A missing key, null, a "true" string or any value other than Boolean TRUE counts as a
        // missing agent. An empty node list gives false.
        return nodes.stream().anyMatch(node -> !Boolean.TRUE.equals(node.getAttrs().get(ATTR_CONTROL_CENTER_AGENT_PRESENT)));
    }

    /**
     * @return Coordinator node ID.
     */
    public UUID coordinatorNodeId() {
        // An unset coordinator throws instead of scanning and reporting "not found".
        if (coordinatorConsistentId == null)
            throw new IllegalStateException("Coordinator consistent ID is not set.");

        // The first node with a matching consistent ID wins; later duplicates are never reached.
        for (Node node : nodes) {
            if (coordinatorConsistentId.equals(node.getConsistentId()))
                return node.getNodeId();
        }

        throw new IllegalStateException("Coordinator consistent ID is not found in topology.");
    }

    /**
     * @return Server nodes count.
     */
    @Override
    public int serverNodesCount() {
        // Example: one online server, one offline server and one online client give 1.
        return (int)getNodes().stream()
            .filter(node -> (node.isOnline() && !node.isClient()))
            .count();
    }

    @Override
    public Collection<UUID> nids() {
        return CollectionUtils.mapToList(getNodes(), Objects::nonNull, Node::getNodeId);
    }

    @Override
    public TopologySnapshot offlineTopology() {
        // Keeps the version and coordinator, but every node copy is offline, so the result's
        // serverNodesCount is 0.
        return new TopologySnapshot(this, false);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TopologySnapshot.class, this);
    }
}
