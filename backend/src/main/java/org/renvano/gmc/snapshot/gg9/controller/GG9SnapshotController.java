package org.renvano.gmc.snapshot.gg9.controller;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfoResponse;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfoResponse;
import org.renvano.gmc.snapshot.gg9.mapper.SnapshotMapper;
import org.renvano.gmc.snapshot.gg9.service.GG9SnapshotService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.thread.OrderedMapRunnable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Controller
@Validated
@RequiredArgsConstructor(onConstructor_ = @Generated)
public class GG9SnapshotController {
  @Qualifier("webSocketAsyncExecutor") private final ThreadPoolTaskExecutor wsAsyncExecutor;
  private final NodeQuotaService nodeQuotaSrvc;
  private final GG9SnapshotService gg9SnapshotSrvc;

  @SubscribeMapping("/cluster/gg9/snapshots/{clusterId}")
  public Collection<GG9SnapshotInfoResponse> snapshots(@DestinationVariable("clusterId") UUID clusterId) {
    return CollectionUtils.mapToList(gg9SnapshotSrvc.snapshots(clusterId), SnapshotMapper::toSnapshotResponse);
  }

  @SubscribeMapping("/cluster/gg9/snapshot/operations/{clusterId}")
  public Collection<GG9SnapshotOperationInfoResponse> operations(@DestinationVariable("clusterId") UUID clusterId) {
    return CollectionUtils.mapToList(gg9SnapshotSrvc.operations(clusterId), SnapshotMapper::toSnapshotOperationResponse);
  }

  @MessageMapping("/connector/cluster/gg9/snapshot/operations/{clusterId}")
  public void saveOperations(
    @DestinationVariable("clusterId") UUID clusterId,
    @Valid List<SnapshotOperation> operations
  ) {
    if (nodeQuotaSrvc.violated(clusterId))
      return;

    // Execute this operation in the executor service with key to sequential execution by the cluster UUID.
    wsAsyncExecutor.execute(new OrderedMapRunnable(U.map("clusterId", clusterId, "endpoint", "save-gg9-snapshot-operations"),
      () -> gg9SnapshotSrvc.save(clusterId, operations)
    ));
  }
}
