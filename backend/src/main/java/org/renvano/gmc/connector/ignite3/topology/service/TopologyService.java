/*
 * Reads a cluster's physical and logical topology through the Ignite 3 REST topology API. A caller
 * holding only a cluster id and a security header gets a client from ClusterConnectionService
 * first. Both physical lookups then share one path that turns HTTP 401 into
 * ClusterAuthenticationException.
 */
package org.renvano.gmc.connector.ignite3.topology.service;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.ClusterNode;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.HttpStatusPredicate;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class TopologyService {
    private final ClusterConnectionService connectionSrvc;

    public Flux<ClusterNode> getPhysicalNodes(UUID clusterId, String authHdr) {
        // Obtains the client through getOrCreateClient with the given header, which may be null.
        Ignite3Client client = connectionSrvc.getOrCreateClient(clusterId, authHdr);

        return getPhysicalNodes(client);
    }

    public Flux<ClusterNode> getLogicalNodes(Ignite3Client client) {
        // Errors from the logical call, including 401, are passed through unchanged.
        return client.getTopologyApi().logical();
    }

    /** Unauthorized responses are reported as {@link ClusterAuthenticationException}. */
    public Flux<ClusterNode> getPhysicalNodes(Ignite3Client client) {
        return client.getTopologyApi().physical()
            .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.UNAUTHORIZED), e -> Mono.error(
                ClusterAuthenticationException::new
            ));
    }
}
