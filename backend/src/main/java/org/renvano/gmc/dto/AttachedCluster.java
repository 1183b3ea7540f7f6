/*
 * Records that a cluster was attached to a team, stamped in epoch milliseconds when constructed.
 * Equality and hashing include the timestamp, so two records for the same cluster and team made at
 * different milliseconds are unequal; AttachedClusterId is the key that ignores time.
 */
package org.renvano.gmc.dto;

import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

public class AttachedCluster {
    private final UUID clusterId;
    private final UUID teamId;
    private final long timestamp;

    public AttachedCluster(UUID clusterId, UUID teamId) {
        this.clusterId = clusterId;
        this.teamId = teamId;
        // Read from the wall clock, so it can go backwards if the system clock is changed.
        timestamp = System.currentTimeMillis();
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachedCluster key = (AttachedCluster)o;
        return Objects.equals(clusterId, key.clusterId) &&
            Objects.equals(teamId, key.teamId) &&
            Objects.equals(timestamp, key.timestamp);
    }

    @Override public int hashCode() {
        return Objects.hash(clusterId, teamId, timestamp);
    }

    @Override public String toString() {
        return S.toString(AttachedCluster.class, this);
    }
}
