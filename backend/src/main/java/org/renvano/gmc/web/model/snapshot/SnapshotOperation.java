/*
 * Records one snapshot operation: its id, type and snapshot details, error text and stack trace,
 * two timestamps, and progress entries keyed by UUID. Lombok generates getters, and setters that
 * return this. Because toString is written by hand here, Lombok does not generate its own.
 */
package org.renvano.gmc.web.model.snapshot;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.dto.snapshot.SnapshotInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationType;

@Data
@Accessors(chain = true)
public class SnapshotOperation {
    private IgniteUuid operationId;
    private SnapshotOperationType type;
    private String error;
    private Map<UUID, SnapshotProgress> progress;
    private SnapshotInfo snapshotInfo;
    private long startedAt;
    private long ts;
    private String stackTrace;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SnapshotOperation.class, this);
    }
}
