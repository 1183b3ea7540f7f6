/*
 * Ingests a cluster's reported snapshot operations, stores them in two Ignite-backed caches and
 * pushes updates to STOMP subscribers. save converts the batch and derives one snapshot per CREATE
 * operation. It then merges operations before replacing snapshots. Operations are merged per key
 * by start time, while the cluster's snapshot set is wiped and rewritten on every call. The two
 * read methods return the cached state for one cluster.
 */
package org.renvano.gmc.gg9.snapshot.service;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.apache.ignite.rest.client.model.SnapshotOperationType;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.gg9.snapshot.mapper.SnapshotMapper;
import org.renvano.gmc.gg9.snapshot.repository.GG9SnapshotInfoRepository;
import org.renvano.gmc.gg9.snapshot.repository.GG9SnapshotOperationInfoRepository;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfo;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfoKey;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfo;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfoKey;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class GG9SnapshotService {

    private final GG9SnapshotInfoRepository snapInfoRepo;

    private final GG9SnapshotOperationInfoRepository opInfoRepo;

    private final SimpMessagingTemplate template;

    public void save(UUID clusterId, @Valid List<SnapshotOperation> newOperations) {
        var operations = CollectionUtils.mapToList(newOperations, SnapshotMapper::toSnapshotOperationInfo);
        // Snapshots are keyed by cluster and operation id. Collectors.toMap throws
        // IllegalStateException if one batch holds two CREATE operations with the same id.
        var snapshots = operations.stream()
            .filter(op -> SnapshotOperationType.CREATE.name().equals(op.getOperation()))
            .collect(Collectors.toMap(op -> new GG9SnapshotInfoKey(clusterId, op.getOperationId()), SnapshotMapper::toSnapshotInfo));

        saveOperations(clusterId, operations);
        saveSnapshots(clusterId, snapshots);
    }

    private void saveSnapshots(UUID clusterId, Map<GG9SnapshotInfoKey, GG9SnapshotInfo> snapshots) {
        // Deleting first makes this batch the complete snapshot set, so a snapshot missing from
        // this call is gone afterwards.
        snapInfoRepo.deleteAllByClusterId(clusterId);

        if (!snapshots.isEmpty())
            snapInfoRepo.save(snapshots);

        // The broadcast happens on every call, even with no snapshots, so subscribers then receive
        // an empty list matching the cleared cache.
        template.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/cluster/gg9/snapshots/{clusterId}", clusterId),
            CollectionUtils.mapToList(snapshots.values(), SnapshotMapper::toSnapshotResponse)
        );
    }

    private void saveOperations(UUID clusterId, List<GG9SnapshotOperationInfo> operations) {
        boolean opChanged = false;

        for (GG9SnapshotOperationInfo op : operations) {
            var newOpKey = new GG9SnapshotOperationInfoKey(clusterId, op.getOperationId());

            // An incoming operation replaces the stored one unless the stored start time is later,
            // and equal times replace. For example, with a stored time of 1000, an incoming 900
            // keeps the stored entry, while an incoming 1000 or 1200 replaces it.
            var updated = opInfoRepo.saveOrUpdate(
                newOpKey,
                oldOp -> oldOp == null || oldOp.getStartTimeEpochMilli() <= op.getStartTimeEpochMilli() ? op : oldOp
            );

            // Reference equality with the incoming instance marks a change whenever that instance
            // is returned, even if its fields match the stored entry.
            if (updated == op)
                opChanged = true;
        }

        // Subscribers get the full operation list for the cluster, read after all merges, and only
        // when at least one entry took the incoming value.
        if (opChanged) {
            template.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/cluster/gg9/snapshot/operations/{clusterId}", clusterId),
                CollectionUtils.mapToList(opInfoRepo.findAllByClusterId(clusterId), SnapshotMapper::toSnapshotOperationResponse)
            );
        }
    }

    public List<GG9SnapshotInfo> snapshots(UUID clusterId) {
        return snapInfoRepo.findAllByClusterId(clusterId);
    }

    public List<GG9SnapshotOperationInfo> operations(UUID clusterId) {
        return opInfoRepo.findAllByClusterId(clusterId);
    }
}
