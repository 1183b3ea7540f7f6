/*
 * Exposes REST endpoints that restart or reset partitions of one cluster, chosen by the clusterId
 * path variable. Each request is first authenticated against that cluster using the optional
 * X-SECURITY-HEADER value. Only then does the partition service action take effect. Both endpoints
 * return an empty Mono that completes when the action does.
 */
package org.renvano.gmc.connector.ignite3.partition.controller;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.PartitionResetRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.partition.service.PartitionService;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Partition controller.
 */
@RestController
@AllArgsConstructor
@RequestMapping("/gateway/ignite3/api/v1/cluster/{clusterId}/partition")
public class PartitionConnectorController {

  /**
   * Authenticates the caller for a given cluster before any partition action.
   */
  private final ClusterConnectionService connectionSrvc;
  /**
   * Performs the restart and reset actions, receiving the same auth header.
   */
  private final PartitionService partitionSrvc;

  /**
   * Restart partition.
   *
   * @param clusterId cluster id
   * @param request restart request
   * @param authHdr authentication header
   */
  @PostMapping("actions/restart")
  public Mono<Void> restartPartition(@PathVariable UUID clusterId,
      @RequestBody PartitionRestartRequest request,
      @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr) {

    // then subscribes to the service Mono only after authentication completes, and an
    // authentication error ends the chain before it; restart itself is called while the chain is
    // built, so any work it does before returning its Mono is not gated.
    return connectionSrvc.tryAuthenticate(clusterId, authHdr)
        .then(partitionSrvc.restart(clusterId, request, authHdr));
  }

  /**
   * Reset partition.
   *
   * @param clusterId cluster id
   * @param request reset request
   * @param authHdr authentication header
   */
  @PostMapping("actions/reset")
  public Mono<Void> resetPartition(@PathVariable UUID clusterId,
      @RequestBody PartitionResetRequest request,
      @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr) {
    // Same gating as restart; a missing header arrives as null in both calls.
    return connectionSrvc.tryAuthenticate(clusterId, authHdr)
        .then(partitionSrvc.reset(clusterId, request, authHdr));
  }
}
