/*
 * Static converters that turn snapshot, schedule and operation DTOs into web response models by
 * copying fields through chained setters and deriving a few values along the way; they keep no
 * state and need no call order.
 */
package org.renvano.gmc.web.mapper;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.FailedReasonResponse;
import org.renvano.gmc.dto.snapshot.SnapshotInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationType;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfo;
import org.renvano.gmc.web.model.snapshot.SnapshotOperationResponse;
import org.renvano.gmc.web.model.snapshot.SnapshotResponse;
import org.renvano.gmc.web.model.snapshot.SnapshotScheduleResponse;

/**
 * Mapping entity to DTO.
 */
public class SnapshotMapper {
    /**
     * The scheduled flag comes from the schedule name: a name such as nightly gives true, while a
     * null or empty name gives false; a null info throws NullPointerException.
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
     * The schedule type is a String compared case-sensitively with the DELETE enum name, so
     * keepCount is sent only for DELETE schedules, e.g. keepCount 5 stays 5 with type DELETE and
     * becomes null with any other type.
     */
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
            .setKeepCount(SnapshotOperationType.DELETE.name().equals(info.getType()) ? info.getKeepCount() : null)
            .setLastExecutionTime(info.getLastExecutionTime());
    }

    /**
     * A null or empty failure reason yields a null failedReason rather than a wrapper object,
     * while a non-empty one is wrapped in FailedReasonResponse; scheduled follows the same name
     * rule as for snapshots.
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
}
