package org.renvano.gmc.gg9.snapshot.dto;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Snapshot of a RenvaNo 9 cluster as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class GG9SnapshotInfoResponse {
    /** Snapshot id. */
    private UUID id;

    /** Whether the snapshot is full (has no parent). */
    private boolean full;

    /** Status. */
    private String status;

    /** Creation time in milliseconds. */
    private long creationTime;

    /** Parent snapshot id for an incremental snapshot. */
    private UUID parentSnapshotId;

    /** Tables. */
    private List<String> tableNames;

    /** Description. */
    private String description;

    /** Node name. */
    private String nodeName;
}
