package org.renvano.gmc.dto.cluster;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cluster and the account that caused a cluster event.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterAccountDto {
    /** Cluster id. */
    private UUID clusterId;

    /** Account id, {@code null} when the event has no initiator. */
    private UUID accountId;
}
