/*
 * Serializable key for a cluster-team pair with no timestamp. Ordering sorts by cluster ID, then
 * team ID, using UUID natural order. equals and hashCode use the same two fields, so for non-null
 * IDs compareTo returns zero exactly when equals is true.
 */
package org.renvano.gmc.dto;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

public class AttachedClusterId implements Comparable<AttachedClusterId>, Serializable {
    /** Comparator. */
    private static final Comparator<AttachedClusterId> COMPARATOR =
        Comparator.comparing(AttachedClusterId::getClusterId)
            .thenComparing(AttachedClusterId::getTeamId);

    private final UUID clusterId;
    private final UUID teamId;

    public AttachedClusterId(UUID clusterId, UUID teamId) {
        this.clusterId = clusterId;
        this.teamId = teamId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public UUID getTeamId() {
        return teamId;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachedClusterId key = (AttachedClusterId)o;
        return Objects.equals(clusterId, key.clusterId) &&
            Objects.equals(teamId, key.teamId);
    }

    @Override public int hashCode() {
        return Objects.hash(clusterId, teamId);
    }

    @Override public int compareTo(AttachedClusterId o) {
        return COMPARATOR.compare(this, o);
    }

    @Override public String toString() {
        return S.toString(AttachedClusterId.class, this);
    }
}
