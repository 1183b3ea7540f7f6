/*
 * Immutable record of a watched cluster, template and node consistentId, carrying an id and a set
 * of metric ids; Lombok generates the getters, the all-args constructor, equals and hashCode.
 */
package org.renvano.gmc.dto.metric;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class MetricWatcher {
    /**
     * id and metricIds are left out of equals and hashCode, so watchers for the same cluster,
     * template and node compare equal.
     */
    @EqualsAndHashCode.Exclude
    private final String id;
    private final UUID clusterId;
    private final String template;
    private final String consistentId;
    @EqualsAndHashCode.Exclude
    private final Set<Long> metricIds;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(MetricWatcher.class, this);
    }
}
