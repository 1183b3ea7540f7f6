/*
 * Immutable record of one cluster session: its string ID, owning cluster, and start, end and
 * last-heartbeat timestamps. Lombok generates getters, equals, hashCode and a builder; toBuilder
 * copies it for changes.
 */
package org.renvano.gmc.dto;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Builder(toBuilder = true)
public class ClusterSession {
    private final String id;
    private final UUID clusterId;

    private final long startTimestamp;
    private final long endTimestamp;
    private final long lastHeartbeat;

    @Override public String toString() {
        return S.toString(ClusterSession.class, this);
    }
}
