/*
 * Serializable, sortable key for a remote sender connection, made of a cluster UUID and a
 * sender-hub node string; Lombok supplies chained setters plus equals and hashCode over both
 * fields.
 */
package org.renvano.gmc.dto.dr;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

/**
 * Уникальный идентификатор подключения к удаленному серверу.
 */
@Data
@Accessors(chain = true)
public class DrSenderRemoteConnectionId implements Comparable<DrSenderRemoteConnectionId>, Serializable {
    /** Компаратор: по ID кластера, затем по ConsistentID ноды. */
    private static final Comparator<DrSenderRemoteConnectionId> COMPARATOR =
        Comparator.comparing(DrSenderRemoteConnectionId::getClusterId)
            .thenComparing(DrSenderRemoteConnectionId::getSenderHubNodeId);
    
    /** ID кластера. */
    private UUID clusterId;

    /** ConsistentID ноды. */
    private String senderHubNodeId;

    /** {@inheritDoc} */
    @Override public int compareTo(@NotNull DrSenderRemoteConnectionId o) {
        // Orders by clusterId first and uses senderHubNodeId only on ties; a null in either
        // compared field throws NullPointerException.
        return COMPARATOR.compare(this, o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Replaces Lombok's generated toString with Ignite's S formatter.
        return S.toString(DrSenderRemoteConnectionId.class, this);
    }
}
