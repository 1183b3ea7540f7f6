/*
 * Pairs a cluster identifier with its list of tracing configurations; Lombok generates a
 * constructor for both final fields, their getters, equals and hashCode.
 */
package org.renvano.gmc.dto.tracing;

import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
public class ClusterTracingConfiguration {
    private final UUID clusterId;
    private final List<TracingConfiguration> configurations;

    @Override public String toString() {
        return S.toString(ClusterTracingConfiguration.class, this);
    }
}
