/*
 * Identifies one sender connection by cluster id and sender hub node id, so it can serve as a
 * sortable, serializable key.
 */
package org.renvano.gmc.dto.dr;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

@Data
@Accessors(chain = true)
public class DrSenderRemoteConnectionId implements Comparable<DrSenderRemoteConnectionId>, Serializable {
    /**
     * Cluster ids are compared first and node id strings only break ties, so node "a" sorts before
     * "b" within one cluster; a null field throws NullPointerException.
     */
    private static final Comparator<DrSenderRemoteConnectionId> COMPARATOR =
            Comparator.comparing(DrSenderRemoteConnectionId::getClusterId)
                    .thenComparing(DrSenderRemoteConnectionId::getSenderHubNodeId);
    private UUID clusterId;
    private String senderHubNodeId;

    @Override
    public int compareTo(@NotNull DrSenderRemoteConnectionId o) {
        return COMPARATOR.compare(this, o);
    }

    @Override
    public String toString() {
        return S.toString(DrSenderRemoteConnectionId.class, this);
    }
}
