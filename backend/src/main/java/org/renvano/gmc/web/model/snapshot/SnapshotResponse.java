package org.renvano.gmc.web.model.snapshot;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.snapshot.SnapshotInfoStatus;

/**
 * Snapshot response DTO.
 */
@Data
@Accessors(chain = true)
public class SnapshotResponse {

    /** Snapshot Id. */
    private long id;

    /** Full snapshot. */
    private boolean full;

    /** Snapshot created by schedule. */
    private boolean scheduled;

    /** Cache names. */
    @GridToStringInclude
    private Set<String> cacheNames;

    /** Compression level. */
    private int compressionLevel;

    /** Status. */
    private SnapshotInfoStatus status;

    /** Schedule name. */
    private String scheduleName;

    /** Ancestor snapshot ids. */
    @GridToStringInclude
    private Set<Long> parentSnapshotIds;

    /** Operation progress. */
    private double operationProgress;

    /** Creation time. */
    private long creationTime;

    /** Failure reason */
    private String failureReason;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SnapshotResponse.class, this);
    }
}
