/*
 * Holds one node's configuration as a JSON string, identified by a consistent ID and a cluster
 * UUID; each setter returns the same instance, so calls can be chained.
 */
package org.renvano.gmc.dto;

import java.util.Objects;
import java.util.UUID;

public class NodeConfiguration {
    private String consistentId;
    private UUID clusterId;
    private String json;

    public NodeConfiguration() {
    }

    /**
     * The cluster ID is left null here, so it must be set with setClusterId to tell apart nodes
     * with the same consistent ID.
     */
    public NodeConfiguration(String consistentId, String json) {
        this.consistentId = consistentId;
        this.json = json;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public NodeConfiguration setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public String getJson() {
        return json;
    }

    public NodeConfiguration setJson(String json) {
        this.json = json;
        return this;
    }

    public String getConsistentId() {
        return consistentId;
    }

    public NodeConfiguration setConsistentId(String consistentId) {
        this.consistentId = consistentId;
        return this;
    }

    /**
     * Equality uses only consistentId and clusterId and ignores json, so two instances with
     * different JSON but the same IDs are equal; hashCode hashes the same two fields to stay
     * consistent.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NodeConfiguration that = (NodeConfiguration)o;
        return Objects.equals(consistentId, that.consistentId) && Objects.equals(clusterId, that.clusterId);
    }

    @Override public int hashCode() {
        return Objects.hash(consistentId, clusterId);
    }
}
