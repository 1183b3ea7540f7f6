/*
 * Summarises a snapshot operation for replies, with progress, status and a failure reason. Lombok
 * generates chained accessors, equals and hashCode, while the explicit toString takes the place of
 * the generated one.
 */
package org.renvano.gmc.web.model.snapshot;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.dto.FailedReasonResponse;
import org.renvano.gmc.dto.snapshot.SnapshotOperationType;

@Data
@Accessors(chain = true)
public class SnapshotOperationResponse {

    private IgniteUuid operationId;

    private long snapshotId;

    private SnapshotOperationType type;

    private long startedAt;

    /**
     * Duration is a boxed Long, so it can stay null, unlike the primitive fields, which read 0 or
     * false when never set.
     */
    private Long duration;

    private String scheduleName;

    private boolean scheduled;

    private boolean full;

    private double operationProgress;

    private String status;

    private FailedReasonResponse failedReason;
    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SnapshotOperationResponse.class, this);
    }
}
