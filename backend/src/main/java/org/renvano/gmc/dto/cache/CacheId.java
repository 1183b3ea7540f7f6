/*
 * Identifies a cache within a cluster by cluster id plus cache name. Lombok @Data bases equality
 * on both fields, and compareTo orders keys by cluster id first, then by cache name.
 */
package org.renvano.gmc.dto.cache;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a cache of a cluster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheId implements Comparable<CacheId>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Comparator. */
    private static final Comparator<CacheId> COMPARATOR =
        Comparator.comparing(CacheId::getClusterId).thenComparing(CacheId::getCacheName);

    /** Cluster id. */
    private UUID clusterId;

    /** Cache name. */
    private String cacheName;

    /** {@inheritDoc} */
    @Override public int compareTo(CacheId o) {
        // Compares by cache name only when the cluster ids are equal, so "a" sorts before "b"
        // within one cluster; a null field throws NullPointerException.
        return COMPARATOR.compare(this, o);
    }
}
