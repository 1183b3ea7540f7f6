package org.renvano.gmc.dto.snapshot;

import com.querydsl.core.annotations.QueryEntity;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;

import static lombok.AccessLevel.PRIVATE;

@QueryEntity
@Data
@Accessors(chain = true)
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
public class SnapshotOperationInfo {
    /** Cluster id. */
    UUID clusterId;

    /** Id of cluster operation. */
    IgniteUuid operationId;

    /** Id of snapshot operation was started for. */
    long snapshotId;

    /** Type of operation. */
    SnapshotOperationType type;

    /** Date of operation start. */
    long startedAt;

    /**
     * Duration of operation. Null if operation is not in execution time.
     */
    Long duration;

    /** Name of schedule if operation was started automatically by schedule. */
    String scheduleName;

    /** Identify if operation is full. */
    boolean full;

    /** Last progress of operation. */
    double operationProgress;

    /** Status of operation. */
    String status;

    /** Description of reason why the operation was failed. */
    String failureReason;

    @Override
    public String toString() {
        return S.toString(SnapshotOperationInfo.class, this);
    }
}
