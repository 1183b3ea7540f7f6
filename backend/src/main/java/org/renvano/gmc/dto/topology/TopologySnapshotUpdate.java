/*
 * Carries a cluster topology update listing the IDs of removed nodes, empty by default, with
 * Lombok generating accessors whose setters return this for chaining.
 */
package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Событие обновления топологии кластера.
 */
@Data
@Accessors(chain = true)
public class TopologySnapshotUpdate {
    /** Id удаленных нод. */
    private Collection<UUID> nodesRemoved = Collections.emptyList();

    /** {@inheritDoc} */
    @Override public String toString() {
        // This explicit toString takes precedence over the one @Data would generate, and uses
        // Ignite's string builder for the field output.
        return S.toString(TopologySnapshotUpdate.class, this);
    }
}
