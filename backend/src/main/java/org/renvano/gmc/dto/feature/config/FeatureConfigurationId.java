/*
 * Immutable, serializable key pairing a cluster id with a setAt value, ordered first by cluster id
 * and then by setAt.
 */
package org.renvano.gmc.dto.feature.config;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

@Value
@NonFinal
public class FeatureConfigurationId implements Comparable<FeatureConfigurationId>, Serializable {
    /**
     * Entries for one cluster sort together in ascending setAt order, e.g. (A, 5) before (A, 9).
     */
    private final static Comparator<FeatureConfigurationId> COMPARATOR = Comparator
        .comparing(FeatureConfigurationId::getClusterId)
        .thenComparing(FeatureConfigurationId::getSetAt);

    UUID clusterId;
    long setAt;

    @Override
    public int compareTo(@NotNull FeatureConfigurationId o) {
        // Throws NullPointerException when either clusterId is null, since comparing the ids calls
        // UUID.compareTo.
        return COMPARATOR.compare(this, o);
    }

    @Override public String toString() {
        return S.toString(FeatureConfigurationId.class, this);
    }
}
