/*
 * Converts snapshot records between three shapes using stateless static methods. Ignite REST
 * client operations become stored GG9SnapshotOperationInfo entries, CREATE operations among those
 * become GG9SnapshotInfo entries, and stored or DTO records become the response objects sent to
 * the web layer. Each method builds a fresh object through chained setters and reads only its
 * argument. The GG9 path runs toSnapshotOperationInfo, then toSnapshotInfo for creates, then the
 * two GG9 response builders. The other methods serve the SnapshotInfo, SnapshotScheduleInfo and
 * SnapshotOperationInfo DTOs.
 */
package org.renvano.gmc.gg9.snapshot.mapper;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.apache.ignite.rest.client.model.SnapshotOperationType;
import org.renvano.gmc.dto.FailedReasonResponse;
import org.renvano.gmc.dto.snapshot.SnapshotInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfo;
import org.renvano.gmc.gg9.snapshot.dto.GG9SnapshotInfoResponse;
import org.renvano.gmc.gg9.snapshot.dto.GG9SnapshotOperationInfoResponse;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfo;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfo;
import org.renvano.gmc.web.model.snapshot.SnapshotOperationResponse;
import org.renvano.gmc.web.model.snapshot.SnapshotResponse;
import org.renvano.gmc.web.model.snapshot.SnapshotScheduleResponse;

public class SnapshotMapper {

    /**
     * Scheduled is derived rather than copied: it is true only when the schedule name is neither
     * null nor empty, so a snapshot with schedule name "" reports scheduled false while still
     * carrying the empty name.
     */
    public static SnapshotResponse toSnapshotResponse(SnapshotInfo info) {
        return new SnapshotResponse()
            .setId(info.getSnapshotId())
            .setFull(info.isFull())
            .setScheduled(!F.isEmpty(info.getScheduleName()))
            .setCacheNames(info.getCacheNames())
            .setCompressionLevel(info.getCompressionLevel())
            .setStatus(info.getStatus())
            .setScheduleName(info.getScheduleName())
            .setParentSnapshotIds(info.getParentSnapshotIds())
            .setOperationProgress(info.getOperationProgress())
            .setCreationTime(info.getCreationTime())
            .setFailureReason(info.getFailureReason());
    }

    /**
     * A GG9 snapshot counts as full exactly when it has no parent snapshot id, so a null parent
     * gives full true and a set parent gives an incremental entry. Creation time is taken from the
     * start epoch millis.
     */
    public static GG9SnapshotInfoResponse toSnapshotResponse(GG9SnapshotInfo info) {
        return new GG9SnapshotInfoResponse()
            .setId(info.getSnapshotId())
            .setFull(info.getParentSnapshotId() == null)
            .setStatus(info.getStatus())
            .setCreationTime(info.getStartTimeEpochMilli())
            .setParentSnapshotId(info.getParentSnapshotId())
            .setTableNames(info.getTableNames())
            .setDescription(info.getDescription())
            .setNodeName(info.getNodeName());
    }

    public static GG9SnapshotOperationInfoResponse toSnapshotOperationResponse(GG9SnapshotOperationInfo info) {
        // The operation is held as the enum name string, so it is matched against the name of
        // CREATE, and a null operation simply yields false.
        var isCreateOperation = SnapshotOperationType.CREATE.name().equals(info.getOperation());
        return new GG9SnapshotOperationInfoResponse()
            .setId(info.getOperationId())
            .setOperation(info.getOperation())
            .setStatus(info.getStatus())
            .setCreationTime(info.getStartTimeEpochMilli())
            .setTargetSnapshotId(isCreateOperation ? info.getOperationId() : info.getTargetSnapshotId())
            .setParentSnapshotId(info.getParentSnapshotId())
            .setTableNames(info.getTableNames())
            .setFull(isCreateOperation ? info.getParentSnapshotId() == null : null)
            .setDescription(info.getDescription())
            .setNodeName(info.getNodeName());
    }

    public static SnapshotScheduleResponse toSnapshotScheduleResponse(SnapshotScheduleInfo info) {
        return new SnapshotScheduleResponse()
            .setClusterId(info.getClusterId())
            .setId(info.getId())
            .setName(info.getName())
            .setEnabled(info.getEnabled())
            .setCacheNames(info.getCacheNames())
            .setType(info.getType())
            .setFrequency(info.getFrequency())
            .setIncrementalFrequency(info.getIncrementalFrequency())
            .setDestination(info.getDestination())
            .setCompressionOption(info.getCompressionOption())
            .setCompressionLevel(info.getCompressionLevel())
            .setTtl(info.getTtl())
            .setExecAfter(info.getExecAfter())
            .setForLatest(info.getForLatest())
            .setForOldest(info.getForOldest())
            .setKeepCount(org.renvano.gmc.dto.snapshot.SnapshotOperationType.DELETE.name().equals(info.getType()) ? info.getKeepCount() : null)
            .setLastExecutionTime(info.getLastExecutionTime());
    }

    /**
     * Scheduled is true only for a non-null, non-empty schedule name. A failure reason is wrapped
     * in FailedReasonResponse only when non-empty, so an empty reason becomes null rather than an
     * object holding "".
     */
    public static SnapshotOperationResponse toSnapshotOperationResponse(SnapshotOperationInfo info) {
        return new SnapshotOperationResponse()
            .setOperationId(info.getOperationId())
            .setSnapshotId(info.getSnapshotId())
            .setOperationProgress(info.getOperationProgress())
            .setFull(info.isFull())
            .setScheduleName(info.getScheduleName())
            .setScheduled(!F.isEmpty(info.getScheduleName()))
            .setStatus(info.getStatus())
            .setStartedAt(info.getStartedAt())
            .setDuration(info.getDuration())
            .setType(info.getType())
            .setFailedReason(F.isEmpty(info.getFailureReason()) ? null : new FailedReasonResponse(info.getFailureReason()));
    }

    /**
     * Builds the snapshot entry produced by a CREATE operation: the operation id becomes the
     * snapshot id, and the target snapshot id and operation type are not carried over.
     */
    public static GG9SnapshotInfo toSnapshotInfo(GG9SnapshotOperationInfo op) {
        return new GG9SnapshotInfo()
            .setSnapshotId(op.getOperationId())
            .setStatus(op.getStatus())
            .setStartTimeEpochMilli(op.getStartTimeEpochMilli())
            .setParentSnapshotId(op.getParentSnapshotId())
            .setTableNames(op.getTableNames())
            .setDescription(op.getDescription())
            .setNodeName(op.getNodeName());
    }

    /**
     * Flattens the REST client's operation and status enums to their names for storage. Both must
     * be non-null, since calling name() on null throws NullPointerException.
     */
    public static GG9SnapshotOperationInfo toSnapshotOperationInfo(SnapshotOperation op) {
        return new GG9SnapshotOperationInfo()
            .setOperationId(op.getOperationId())
            .setOperation(op.getOperation().name())
            .setStatus(op.getStatus().name())
            .setStartTimeEpochMilli(op.getStartTimeEpochMilli())
            .setTargetSnapshotId(op.getTargetSnapshotId())
            .setParentSnapshotId(op.getParentSnapshotId())
            .setTableNames(op.getTableNames())
            .setDescription(op.getDescription())
            .setNodeName(op.getNodeName());
    }
}
