package org.renvano.gmc.web.model.snapshot;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Snapshot Schedule response DTO.
 */
@Data
@Accessors(chain = true)
public class SnapshotScheduleResponse {

    /** Cluster Id. */
    private UUID clusterId;

    /** Schedule Id. */
    private String id;

    /** Schedule name. */
    private String name;

    /** Enabled.  */
    private Boolean enabled;

    /** Snapshot type. */
    private String type;

    /** Cache names. */
    @GridToStringInclude
    private Set<String> cacheNames;

    /** Frequency. */
    private String frequency;

    /** Incremental Frequency. */
    private String incrementalFrequency;

    /** Exec date. */
    private String execAfter;

    /** Time to live. */
    private Long ttl;

    /** Keep latest. */
    private Integer forLatest;

    /** Keep oldest. */
    private Integer forOldest;

    /** Keep count. */
    private Integer keepCount;

    /** Destination folder for snapshots. */
    private String destination;

    /** Compression option. */
    private String compressionOption;

    /** Compression level. */
    private Integer compressionLevel;

    /** Last execution time. */
    private Long lastExecutionTime;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SnapshotScheduleResponse.class, this);
    }
}
