package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.common.Utils;

/**
 * DTO for cluster topology.
 */
@Data
@Accessors(chain = true)
public class TopologySnapshot {
    /** Topology version. */
    private long topologyVersion;

    /** Coordinator consistent ID. */
    private String coordinatorConsistentId;

    /** Nodes. */
    private Collection<Node> nodes = Collections.emptyList();

    /**
     * Empty constructor.
     */
    public TopologySnapshot() {
        // No-op.
    }

    /**
     * Copy constructor.
     *
     * @param snap Snapshot.
     * @param clusterOnline Cluster state.
     */
    public TopologySnapshot(TopologySnapshot snap, boolean clusterOnline) {
        this.topologyVersion = snap.topologyVersion;
        this.coordinatorConsistentId = snap.coordinatorConsistentId;

        this.nodes = Utils.mapToList(snap.nodes, clusterOnline
            ? Node::new
            : n -> new Node(n).setOnline(false));
    }

    /** {@inheritDoc}. **/
    @Override public String toString() {
        return S.toString(TopologySnapshot.class, this);
    }
}
