package org.renvano.gmc.gg9.snapshot.controller;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.renvano.gmc.gg9.snapshot.dto.GG9SnapshotInfoResponse;
import org.renvano.gmc.gg9.snapshot.dto.GG9SnapshotOperationInfoResponse;
import org.renvano.gmc.gg9.snapshot.mapper.SnapshotMapper;
import org.renvano.gmc.gg9.snapshot.service.GG9SnapshotService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.thread.OrderedMapRunnable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

/**
 * Provides stomp endpoints for GG9Snapshot entity
 */

@Controller
@Validated
@RequiredArgsConstructor
public class GG9SnapshotController {
    @Qualifier("webSocketAsyncExecutor")
    private final ThreadPoolTaskExecutor wsAsyncExecutor;
    private final NodeQuotaService nodeQuotaSrvc;
    private final GG9SnapshotService gg9SnapshotSrvc;

    /**
     * Return all snapshots.
     *
     * @param clusterId the id of the cluster which the snapshots have to be fetched for.
     * @return collection of gg9 snapshots
     */
    @SubscribeMapping("/cluster/gg9/snapshots/{clusterId}")
    public Collection<GG9SnapshotInfoResponse> snapshots(@DestinationVariable("clusterId") UUID clusterId) {
        return CollectionUtils.mapToList(gg9SnapshotSrvc.snapshots(clusterId), SnapshotMapper::toSnapshotResponse);
    }

    /**
     * Return all operations for snapshots.
     *
     * @param clusterId the id of the cluster which the operations have to be fetched for.
     * @return collection of gg9 operations for snapshots
     */
    @SubscribeMapping("/cluster/gg9/snapshot/operations/{clusterId}")
    public Collection<GG9SnapshotOperationInfoResponse> operations(@DestinationVariable("clusterId") UUID clusterId) {
        return CollectionUtils.mapToList(gg9SnapshotSrvc.operations(clusterId), SnapshotMapper::toSnapshotOperationResponse);
    }

    /**
     * Saves cluster snapshot operations, unless the cluster's node quota is violated.
     *
     * @param clusterId cluster id.
     * @param operations operations.
     */
    @MessageMapping("/connector/cluster/gg9/snapshot/operations/{clusterId}")
    public void saveOperations(
        @DestinationVariable("clusterId") UUID clusterId,
        @Valid List<SnapshotOperation> operations
    ) {
        if (nodeQuotaSrvc.violated(clusterId))
            return;

        wsAsyncExecutor.execute(new OrderedMapRunnable(
            U.map(
                "clusterId", clusterId,
                "endpoint", "save-gg9-snapshot-operations"),
            () -> gg9SnapshotSrvc.save(clusterId, operations)
        ));
    }
}
