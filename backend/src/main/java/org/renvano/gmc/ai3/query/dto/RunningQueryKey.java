/*
 * Identifies a running query by its cluster and query IDs; as a record, equality and hash use both
 * components.
 */
package org.renvano.gmc.ai3.query.dto;

import com.querydsl.core.annotations.QueryEntity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

/**
 * Ignite query composite identifier.
 */
@QueryEntity
public record RunningQueryKey(UUID clusterId, UUID id)
    implements Comparable<RunningQueryKey>, Serializable {
    /** Comparator. */
    private static final Comparator<RunningQueryKey> COMPARATOR =
        Comparator.comparing(RunningQueryKey::id).thenComparing(RunningQueryKey::clusterId);

    /** {@inheritDoc} */
    @Override public int compareTo(@NotNull RunningQueryKey o) {
        // Compares id first and falls back to clusterId only when the ids are equal, so keys sort
        // by query rather than by cluster.
        return COMPARATOR.compare(this, o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(RunningQueryKey.class, this);
    }
}
