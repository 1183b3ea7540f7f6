/*
 * Mutable, serializable key for one node's configuration, identified by its consistent ID within a
 * cluster. Setters return this so calls can be chained. Ordering sorts by cluster ID first, then
 * by consistent ID.
 */
package org.renvano.gmc.dto;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

public class NodeConfigurationId implements Comparable<NodeConfigurationId>, Serializable {
    /** Comparator. */
    private static final Comparator<NodeConfigurationId> COMPARATOR =
        Comparator.comparing(NodeConfigurationId::getClusterId)
            .thenComparing(NodeConfigurationId::getConsistentId);

    private String consistentId;
    private UUID clusterId;

    public NodeConfigurationId(String consistentId, UUID clusterId) {
        this.consistentId = consistentId;
        this.clusterId = clusterId;
    }

    public String getConsistentId() {
        return consistentId;
    }

    /**
     * Changing either field of an instance already held in a sorted set or map leaves it out of
     * place in that ordering.
     */
    public NodeConfigurationId setConsistentId(String consistentId) {
        this.consistentId = consistentId;
        return this;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public NodeConfigurationId setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    @Override public int compareTo(NodeConfigurationId o) {
        return COMPARATOR.compare(this, o);
    }

    @Override public String toString() {
        return S.toString(NodeConfigurationId.class, this);
    }
}
