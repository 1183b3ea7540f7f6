package org.renvano.gmc.event;

/**
 * Cluster events.
 */
public enum ClusterEventType implements EventType {
    /** Cluster disconnected */
    CLUSTER_DISCONNECTED,
    /** Topology changed */
    CLUSTER_TOPOLOGY_CHANGED,
    /** Cluster attached to account */
    CLUSTER_ATTACHED,
    /** Cluster revoked */
    CLUSTER_REVOKED,
    /** Cluster info changed */
    CLUSTER_INFO_CHANGED;
}
