/*
 * REST endpoints for compute jobs on a given cluster: cancel a job and change its priority. Each
 * handler passes the path ids and the optional X-SECURITY-HEADER value to ComputeConnectorService
 * and returns its Mono unchanged.
 */
package org.renvano.gmc.connector.ignite3.compute.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.ignite3.compute.dto.ComputeUpdateComputeJobPriorityRequest;
import org.renvano.gmc.connector.ignite3.compute.service.ComputeConnectorService;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequestMapping("/gateway/ignite3/api/v1/cluster/{clusterId}/compute/jobs")
@RestController
@RequiredArgsConstructor
public class ComputeConnectorController {

    private final ComputeConnectorService computeService;

    /**
     * The security header is optional and may be null; it is passed on as it is to build the
     * cluster client.
     */
    @DeleteMapping("/{jobId}")
    public Mono<Void> killComputeTask(@PathVariable UUID clusterId,
            @PathVariable UUID jobId,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr) {
        return computeService.killComputeTask(clusterId, jobId, authHdr);
    }

    @PutMapping("{jobId}/priority")
    public Mono<Void> updateComputeJobPriority(@PathVariable UUID clusterId,
            @PathVariable UUID jobId,
            @RequestBody @Valid ComputeUpdateComputeJobPriorityRequest body,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr) {
        // The body is validated because of @Valid, and only its priority value is passed to the
        // service.
        return computeService.updateComputeJobPriority(clusterId, jobId, body.getPriority(), authHdr);
    }
}
