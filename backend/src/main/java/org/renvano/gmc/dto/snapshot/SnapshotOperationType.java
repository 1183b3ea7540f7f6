/*
 * Snapshot operation kinds, each carrying the snapshot status it implies while running, read
 * through progressStatus().
 */
package org.renvano.gmc.dto.snapshot;

public enum SnapshotOperationType {
    CREATE(SnapshotInfoStatus.CREATING),
    RESTORE(SnapshotInfoStatus.RESTORING),
    MOVE(SnapshotInfoStatus.MOVING),
    DELETE(SnapshotInfoStatus.REMOVING),
    CHECK(SnapshotInfoStatus.CHECKING),
    RECOVERY(SnapshotInfoStatus.RECOVERING),
    COPY(SnapshotInfoStatus.COPYING),
    /**
     * From here down, operations leave the snapshot status at COMPLETE while they run.
     */
    TEST(SnapshotInfoStatus.COMPLETE),
    CONSISTENT_CUT(SnapshotInfoStatus.COMPLETE),
    REPLICATION_STATE_CHANGE(SnapshotInfoStatus.COMPLETE),
    REPLICATION_RECOVERY(SnapshotInfoStatus.COMPLETE);

    /**
     * Set once by the constructor.
     */
    private SnapshotInfoStatus progressStatus;

    SnapshotOperationType(SnapshotInfoStatus progressStatus) {
        this.progressStatus = progressStatus;
    }

    public SnapshotInfoStatus progressStatus() {
        return progressStatus;
    }
}
