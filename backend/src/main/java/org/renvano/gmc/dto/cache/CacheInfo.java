package org.renvano.gmc.dto.cache;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Cache of an Ignite 2 cluster, reported by the agent.
 */
@Data
@Accessors(chain = true)
public class CacheInfo {
    /** Cluster id. */
    private UUID clusterId;

    /** Cache name. */
    private String cacheName;

    /** Status of the incremental data replication, see {@link org.renvano.gmc.dto.cache.dr.IncrementalDataReplicationStatus}. */
    private String incrementalDataReplicationStatus;

    /** Status of the full state transfer, see {@link org.renvano.gmc.dto.cache.dr.FullStateDataReplicationStatus}. */
    private String fullStateDataReplicationStatus;

    /** Whether the cache is encrypted. */
    private Boolean encryptionEnabled;
}
