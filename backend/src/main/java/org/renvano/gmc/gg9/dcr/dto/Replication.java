package org.renvano.gmc.gg9.dcr.dto;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;

/**
 * Replication of a RenvaNo 9 cluster as stored by Control Center.
 */
@Data
@NoArgsConstructor
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Replication extends ReplicationDetails {
    /** Replication id. */
    private UUID id;

    /** Id of the target cluster (the one that reported the replication). */
    private UUID targetClusterId;

    /**
     * @return Key of the replication.
     */
    public ReplicationKey toReplicationKey() {
        return new ReplicationKey(targetClusterId, id);
    }
}
