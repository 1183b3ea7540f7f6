package org.renvano.gmc.dto;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Connection session of a cluster, for usage statistics.
 */
@Data
@Accessors(chain = true)
public class ClusterStatistic {
    /** Session id. */
    private String id;

    /** Cluster id. */
    private UUID clusterId;

    /** Session start time in milliseconds. */
    private long startTimestamp;

    /** Session end time in milliseconds, {@code 0} while open. */
    private long endTimestamp;
}
