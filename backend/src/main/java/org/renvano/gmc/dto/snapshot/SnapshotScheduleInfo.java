package org.renvano.gmc.dto.snapshot;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Snapshot schedule of an Ignite 2 cluster, reported by the agent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
@Accessors(chain = true)
public class SnapshotScheduleInfo {
    /** Cluster id. */
    private UUID clusterId;

    /** Schedule id. */
    private String id;

    /** Schedule name. */
    private String name;

    /** Whether the schedule is enabled. */
    private Boolean enabled;

    /** Operation type. */
    private String type;

    /** Cache names. */
    private Set<String> cacheNames;

    /** Frequency (cron expression). */
    private String frequency;

    /** Frequency of incremental snapshots. */
    private String incrementalFrequency;

    /** Execute after. */
    private String execAfter;

    /** Time to live. */
    private Long ttl;

    /** For latest snapshots count. */
    private Integer forLatest;

    /** For oldest snapshots count. */
    private Integer forOldest;

    /** Number of snapshots to keep. */
    private Integer keepCount;

    /** Destination. */
    private String destination;

    /** Compression option. */
    private String compressionOption;

    /** Compression level. */
    private Integer compressionLevel;

    /** Time of the last execution. */
    private Long lastExecutionTime;
}
