package org.renvano.gmc.snapshot.gg9.dto;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.EnumValidator;

/**
 * Class from Renvano 9 cluster endpoint.
 */
@Data
@Accessors(chain = true)
public class GG9SnapshotInfo {
    /** Snapshot id. */
    private UUID snapshotId;

    /** Status. */
    @EnumValidator(enumClazz = SnapshotStatus.class)
    private String status;

    /** Parent snapshot id. */
    private UUID parentSnapshotId;

    /** Start time epoch. */
    private long startTimeEpochMilli;

    /** Table names. */
    private List<String> tableNames;

    /** Description. */
    private String description;

    /** Node name. */
    private String nodeName;
}
