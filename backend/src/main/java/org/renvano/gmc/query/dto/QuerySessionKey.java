/*
 * Identifies a QuerySession by cluster and global query ID, with a total order for sorted use and
 * Serializable so keys can be stored or sent.
 */
package org.renvano.gmc.query.dto;

import static java.util.Comparator.comparing;

import com.querydsl.core.annotations.QueryEntity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.Data;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

/**
 * Key class for {@link QuerySession}.
 */
@QueryEntity
@Data
public class QuerySessionKey implements Comparable<QuerySessionKey>, Serializable {
    /**
     * Orders by global query ID first and cluster ID second, e.g. ("a", c2) sorts before ("b", c1)
     * whatever the clusters.
     */
    private static final Comparator<QuerySessionKey> COMPARATOR = comparing(QuerySessionKey::getGlobalQueryId)
        .thenComparing(QuerySessionKey::getClusterId);

    private final UUID clusterId;
    private final String globalQueryId;

    @Override public int compareTo(@NotNull final QuerySessionKey o) {
        return COMPARATOR.compare(this, o);
    }

    @Override public String toString() {
        return S.toString(QuerySessionKey.class, this);
    }
}
