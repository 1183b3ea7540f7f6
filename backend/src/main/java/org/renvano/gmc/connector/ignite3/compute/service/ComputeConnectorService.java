/*
 * Sends compute-job commands to a cluster's REST API through a client obtained for the cluster id
 * and security header. Not-found and conflict responses become IllegalArgumentException, and other
 * failures go to the default handler.
 */
package org.renvano.gmc.connector.ignite3.compute.service;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.UpdateJobPriorityBody;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ComputeConnectorService {

    private final ClusterConnectionService connectionSrvc;

    public Mono<Void> killComputeTask(UUID clusterId,
            UUID jobId,
            String authHdr) {
        // A client is looked up or created on every call, using the caller's header.
        Ignite3Client client = connectionSrvc.getOrCreateClient(clusterId, authHdr);

        // 404 (unknown job) and 409 (job in a state that cannot change) are both turned into
        // IllegalArgumentException. bodyToMono(Void.class) completes empty on success.
        return ErrorUtils.withDefaultErrorHandler(client.getComputeApi().cancelJobWithResponseSpec(jobId))
            .onStatus(HttpStatus.NOT_FOUND::equals, ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .onStatus(HttpStatus.CONFLICT::equals, ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .bodyToMono(Void.class);
    }

    public Mono<Void> updateComputeJobPriority(UUID clusterId,
            UUID jobId,
            int priority,
            String authHdr) {
        Ignite3Client client = connectionSrvc.getOrCreateClient(clusterId, authHdr);

        // The int priority is wrapped in the REST client's request model.
        UpdateJobPriorityBody body = new UpdateJobPriorityBody();
        body.setPriority(priority);

        // Uses the same 404 and 409 mapping as killComputeTask.
        return ErrorUtils.withDefaultErrorHandler(client.getComputeApi().updatePriorityWithResponseSpec(jobId, body))
            .onStatus(HttpStatus.NOT_FOUND::equals, ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .onStatus(HttpStatus.CONFLICT::equals, ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .bodyToMono(Void.class);
    }

}
