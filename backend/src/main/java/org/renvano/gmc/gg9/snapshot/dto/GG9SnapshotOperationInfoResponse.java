package org.renvano.gmc.gg9.snapshot.dto;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Snapshot operation of a RenvaNo 9 cluster as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class GG9SnapshotOperationInfoResponse {
    /** Operation id. */
    private UUID id;

    /** Operation type. */
    private String operation;

    /** Status. */
    private String status;

    /** Start time in milliseconds. */
    private long creationTime;

    /** Snapshot the operation works on (the created one for a create operation). */
    private UUID targetSnapshotId;

    /** Parent snapshot id. */
    private UUID parentSnapshotId;

    /** Tables. */
    private List<String> tableNames;

    /** Whether a created snapshot is full, {@code null} for other operations. */
    private Boolean full;

    /** Description. */
    private String description;

    /** Node name. */
    private String nodeName;
}
