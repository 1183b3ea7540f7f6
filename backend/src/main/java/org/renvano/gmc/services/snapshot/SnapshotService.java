/*
 * Keeps the stored snapshot state of each cluster in step with what the cluster reports, and
 * pushes every change to STOMP subscribers. Snapshot lists and schedule lists arrive as full
 * replacements: entries that are no longer reported are deleted. Operation reports are upserted
 * one by one, and each report also updates the snapshot it touches and, the first time an
 * operation is seen, its schedule's last run time. A scheduled job, guarded by a ShedLock lock so
 * one instance runs it at a time, marks old operations that are still RUNNING as UNKNOWN.
 */
package org.renvano.gmc.services.snapshot;

import com.querydsl.core.types.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.lang.GridFunc;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.dto.snapshot.QSnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotInfo;
import org.renvano.gmc.dto.snapshot.SnapshotInfoId;
import org.renvano.gmc.dto.snapshot.SnapshotInfoStatus;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfoId;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfoStatus;
import org.renvano.gmc.dto.snapshot.SnapshotOperationType;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfo;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfoId;
import org.renvano.gmc.gg9.snapshot.mapper.SnapshotMapper;
import org.renvano.gmc.repositories.snapshot.SnapshotOperationRepository;
import org.renvano.gmc.repositories.snapshot.SnapshotRepository;
import org.renvano.gmc.repositories.snapshot.SnapshotScheduleRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.web.model.snapshot.SnapshotOperation;
import org.renvano.gmc.web.model.snapshot.SnapshotProgress;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import static java.util.Collections.emptyList;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;

@Service
@RequiredArgsConstructor
public class SnapshotService {
    private final SnapshotRepository snapRepo;

    private final SnapshotScheduleRepository scheduleRepo;

    private final SnapshotOperationRepository opRepo;

    private final SimpMessagingTemplate template;

    /**
     * Age in milliseconds after which a RUNNING operation counts as hung; the default of
     * 86,400,000 is 24 hours.
     */
    @Value("${control.snapshot.hanged-operation-timeout:86400000}")
    private int hangedOperationTimeout;

    @SchedulerLock(name = "updateHangedSnapshotOperations",
        lockAtMostFor = "${control.scheduling.update-hanged-snapshot-operations.lock-at-most-for:5m}")
    @Scheduled(fixedDelayString = "${control.scheduling.outdated-snapshot-operations-job-interval:3600000}")
    @EachCallLogging
    public void terminateHangedSnapshotOperations() {
        // The cutoff is now minus the timeout, so with the default an operation started 25 hours
        // ago falls before it; status names are passed as strings, not enums.
        opRepo.updatedHangedSnapshotOperations(System.currentTimeMillis() - hangedOperationTimeout,
            SnapshotOperationInfoStatus.RUNNING.name(), SnapshotOperationInfoStatus.UNKNOWN.name());
    }

    public Collection<SnapshotInfo> findByClusterId(UUID clusterId) {
        return snapRepo.findByClusterId(clusterId);
    }

    /**
     * Treats the given collection as the cluster's full snapshot list: upserts each entry as
     * COMPLETE, deletes stored ids that are absent, then broadcasts the given collection.
     */
    public void save(UUID clusterId, Collection<SnapshotInfo> snapshots) {
        for (SnapshotInfo snap : snapshots) {
            // The cluster id is set on each incoming entry, so the broadcast list carries it as
            // well.
            snap.setClusterId(clusterId);

            snapRepo.save(new SnapshotInfoId().setClusterId(clusterId).setSnapshotId(snap.getSnapshotId()),
                snap.setFull(snap.isFull())
                    .setStatus(SnapshotInfoStatus.COMPLETE));
        }

        Set<Long> newSnapshotIds = CollectionUtils.mapToSet(snapshots, SnapshotInfo::getSnapshotId);

        List<Long> oldSnapshotIds = snapRepo.findSnapshotIdByClusterId(clusterId);

        // For example, stored ids {1, 2, 3} and incoming {2, 4} leave {1, 3} to delete; this needs
        // the repository to return a mutable list.
        oldSnapshotIds.removeAll(newSnapshotIds);

        deleteSnapshots(clusterId, oldSnapshotIds);

        sendSnapshots(clusterId, snapshots);
    }

    /**
     * Replaces the cluster's schedules with the given ones, keyed by cluster id and schedule name,
     * while keeping each schedule's last run time from its stored copy.
     */
    public void saveSchedules(UUID clusterId, Collection<SnapshotScheduleInfo> snapshotSchedules) {
        Map<SnapshotScheduleInfoId, SnapshotScheduleInfo> curSchedules = scheduleRepo
            .findByClusterId(clusterId)
            .stream()
            .collect(Collectors.toMap(info -> new SnapshotScheduleInfoId(clusterId, info.getName()),
                Function.identity()));

        // Collectors.toMap throws IllegalStateException if two incoming schedules share a name.
        Map<SnapshotScheduleInfoId, SnapshotScheduleInfo> newSchedules = snapshotSchedules
            .stream()
            .map(schedule -> schedule.setClusterId(clusterId))
            .collect(Collectors.toMap(schedule -> new SnapshotScheduleInfoId(clusterId, schedule.getName()),
                Function.identity()));

        // A schedule seen for the first time gets a null last run time; a known one keeps its
        // stored value, because the cluster's report does not carry it.
        newSchedules.forEach((k, v) -> v.setLastExecutionTime(
            Optional.ofNullable(curSchedules.get(k))
                .map(SnapshotScheduleInfo::getLastExecutionTime)
                .orElse(null)));

        scheduleRepo.save(newSchedules);

        final Set<SnapshotScheduleInfoId> curSchedulesKeys = curSchedules.keySet();

        // keySet is a live view, so this removal also shrinks curSchedules; what is left are
        // stored schedules that were not reported again.
        curSchedulesKeys.removeAll(newSchedules.keySet());

        scheduleRepo.deleteAllById(curSchedulesKeys);

        sendSchedules(clusterId, snapshotSchedules);
    }

    /**
     * Upserts one operation report, notifies listeners, updates the linked snapshot and schedule,
     * and finally broadcasts the cluster's full snapshot list.
     */
    public void save(UUID clusterId, SnapshotOperation op) {
        final SnapshotOperationInfoId id = new SnapshotOperationInfoId()
            .setClusterId(clusterId)
            .setOperationId(op.getOperationId());

        final SnapshotInfo snapInfo = op.getSnapshotInfo();

        long snapshotId = snapInfo.getSnapshotId();

        String scheduleName = snapInfo.getScheduleName();

        Map<UUID, SnapshotProgress> progressPerNode = op.getProgress();

        // A non-empty per-node progress map means the operation is still running; an empty map
        // means it has ended, and the error text decides the outcome.
        Enum<? extends Enum<?>> status = F.isEmpty(progressPerNode)
            ? F.isEmpty(op.getError()) ? SnapshotOperationInfoStatus.FINISHED : SnapshotInfoStatus.FAILED
            : SnapshotOperationInfoStatus.RUNNING;

        // Duration is the report timestamp minus the start, stored only once the operation has
        // left RUNNING; progress is the slowest node's fraction.
        final SnapshotOperationInfo val = new SnapshotOperationInfo()
            .setClusterId(clusterId)
            .setOperationId(op.getOperationId())
            .setSnapshotId(snapshotId)
            .setType(op.getType())
            .setFailureReason(op.getError())
            .setOperationId(op.getOperationId())
            .setStartedAt(op.getStartedAt())
            .setStatus(status.name())
            .setScheduleName(scheduleName)
            .setFull(snapInfo.isFull())
            .setDuration(status != SnapshotOperationInfoStatus.RUNNING ? op.getTs() - op.getStartedAt() : null)
            .setOperationProgress(getSnapshotOperationProgress(progressPerNode));

        // A null previous value means this operation id had not been stored before.
        SnapshotOperationInfo prevOp = opRepo.saveAndGet(id, val);

        // A new operation only signals the list topic with the value 1, while a known operation
        // gets its full mapped state on its own topic.
        if (prevOp == null) {
            template.convertAndSend(
                withTopicPrefix("/snapshots/{clusterId}/snapshot-operations", clusterId),
                1
            );
        }
        else {
            template.convertAndSend(
                withTopicPrefix("/snapshots/{clusterId}/snapshot-operations/{operationId}", clusterId, val.getOperationId()),
                SnapshotMapper.toSnapshotOperationResponse(val)
            );
        }

        // Only the first report of a scheduled operation stamps its start time as the schedule's
        // last execution, so later progress reports do not move it.
        if (prevOp == null && scheduleName != null) {
            scheduleRepo.saveOrUpdate(
                new SnapshotScheduleInfoId(clusterId, scheduleName),
                old -> {
                    if (old == null)
                        return old;

                    return old.toBuilder()
                        .lastExecutionTime(val.getStartedAt())
                        .build();
                });

            sendSchedules(clusterId);
        }

        final SnapshotInfo snap = snapInfo.setClusterId(clusterId);
        final SnapshotOperationType opType = op.getType();

        // operation has finished.
        if (F.isEmpty(progressPerNode)) {
            boolean succeeded = F.isEmpty(op.getError());

            // A successful DELETE or a failed CREATE leaves no snapshot, so its record is removed;
            // a failed CHECK marks the snapshot CORRUPTED; every other ended operation sets it
            // back to COMPLETE.
            if (succeeded && opType == SnapshotOperationType.DELETE || !succeeded && opType == SnapshotOperationType.CREATE)
                deleteSnapshots(clusterId, GridFunc.asList(snapshotId));
            else if (!succeeded && opType == SnapshotOperationType.CHECK)
                updateSnapshot(snap, SnapshotInfoStatus.CORRUPTED, op.getError(), progressPerNode);
            else
                updateSnapshot(snap, SnapshotInfoStatus.COMPLETE, op.getError(), progressPerNode);
        }
        else
            updateSnapshot(snap, opType.progressStatus(), null, progressPerNode);

        sendSnapshots(clusterId, snapRepo.findByClusterId(clusterId));
    }

    public Collection<SnapshotScheduleInfo> findSchedulesByClusterId(UUID clusterId) {
        return scheduleRepo.findByClusterId(clusterId);
    }

    /**
     * Adds the cluster filter to the caller's predicate with AND, so results from other clusters
     * are excluded.
     */
    public Collection<SnapshotOperationInfo> findSnapshotOperationsByClusterId(UUID clusterId, Predicate predicate, Pageable pageable) {
        predicate = (QSnapshotOperationInfo.snapshotOperationInfo.clusterId.eq(clusterId))
            .and(predicate);

        return opRepo.findAll(predicate, pageable).getContent();
    }

    public SnapshotOperationInfo findSnapshotOperation(UUID clusterId, IgniteUuid operationId) {
        return opRepo.findOperationOrThrow(clusterId, operationId);
    }

    /**
     * Counts with the same cluster filter as the paged lookup, so totals match the pages.
     */
    public long countByPredicate(UUID clusterId, Predicate predicate) {
        predicate = (QSnapshotOperationInfo.snapshotOperationInfo.clusterId.eq(clusterId))
            .and(predicate);

        return opRepo.count(predicate);
    }

    /**
     * Starts from the stored snapshot if one exists, so its other fields are kept, and falls back
     * to the reported one; status, progress, failure reason and parent ids are overwritten.
     */
    private void updateSnapshot(SnapshotInfo snap, SnapshotInfoStatus status, String failureReason, Map<UUID, SnapshotProgress> progressPerNode) {
        final SnapshotInfoId key = new SnapshotInfoId(snap.getClusterId(), snap.getSnapshotId());

        final SnapshotInfo info = snapRepo.findById(key).orElse(snap);

        final double opProgress = getSnapshotOperationProgress(progressPerNode);

        info
            .setStatus(status)
            .setOperationProgress(opProgress)
            .setFailureReason(failureReason)
            .setParentSnapshotIds(snap.getParentSnapshotIds());

        snapRepo.save(key, info);
    }

    /**
     * Returns the smallest progress over all nodes, or 1 when there are none; for example, nodes
     * at 0.4 and 0.9 give 0.4, and an ended operation gives 1.
     */
    private static double getSnapshotOperationProgress(Map<UUID, SnapshotProgress> progressPerNode) {
        final Collection<SnapshotProgress> progresses = F.isEmpty(progressPerNode) ? emptyList() : progressPerNode.values();

        return progresses.stream().mapToDouble(SnapshotProgress::getOperationProgress).min().orElse(1);
    }

    /**
     * Builds composite keys from the cluster id and each snapshot id; an empty list yields an
     * empty key set.
     */
    private void deleteSnapshots(UUID clusterId, List<Long> snapshotIds) {
        Set<SnapshotInfoId> ids = snapshotIds
                .stream()
                .map(snapshotId -> new SnapshotInfoId()
                    .setClusterId(clusterId)
                    .setSnapshotId(snapshotId))
                .collect(Collectors.toSet());

        snapRepo.deleteAllById(ids);
    }

    private void sendSnapshots(UUID clusterId, Iterable<SnapshotInfo> snapshots) {
        template.convertAndSend(
            withTopicPrefix("/cluster/snapshots/{clusterId}", clusterId),
            CollectionUtils.mapToList(snapshots, SnapshotMapper::toSnapshotResponse)
        );
    }

    /**
     * Reloads the stored schedules before broadcasting, so the message reflects the update just
     * saved.
     */
    private void sendSchedules(UUID clusterId) {
        sendSchedules(clusterId, findSchedulesByClusterId(clusterId));
    }

    private void sendSchedules(UUID clusterId, Iterable<SnapshotScheduleInfo> scheduleInfos) {
        template.convertAndSend(
            withTopicPrefix("/cluster/snapshot-schedules/{clusterId}", clusterId),
            CollectionUtils.mapToList(scheduleInfos, SnapshotMapper::toSnapshotScheduleResponse)
        );
    }
}
