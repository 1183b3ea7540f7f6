package org.renvano.gmc.dto.snapshot;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a snapshot schedule: cluster and schedule name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SnapshotScheduleInfoId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Cluster id. */
    private UUID clusterId;

    /** Schedule name. */
    private String name;
}
