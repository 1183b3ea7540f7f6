package org.renvano.gmc.dto.cache;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * SQL metadata (schema and types) of a cache, reported by the agent.
 */
@Data
@Accessors(chain = true)
public class CacheSqlMetadata {
    /** Cluster id. */
    private UUID clusterId;

    /** Cache name. */
    private String cacheName;

    /** SQL schema name. */
    private String schemaName;

    /** Types with their fields and indexes, as reported. */
    private Object types;
}
