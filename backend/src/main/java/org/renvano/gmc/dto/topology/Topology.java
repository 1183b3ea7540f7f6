package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public interface Topology {
    int serverNodesCount();

    long getTopologyVersion();

    default Collection<UUID> nids() {
        return Collections.emptyList();
    }

    /**
     * @return {@code true} If topology represents *same or newest* state than specified on the parameter.
     */
    default boolean isSameOrNewer(Topology other) {
        return other == null || other.getTopologyVersion() <= this.getTopologyVersion();
    }

    Topology offlineTopology();
}
