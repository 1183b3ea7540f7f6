/*
 * Kills a transaction on a cluster through the Ignite 3 REST transaction API and turns the
 * cluster's HTTP error replies into exceptions for the caller.
 */
package org.renvano.gmc.connector.ignite3.transaction.service;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class TransactionConnectorService {
    private final ClusterConnectionService connectionSrvc;

    /** Not found and conflict responses are reported as {@link IllegalArgumentException}. */
    public Mono<Void> killTransaction(UUID clusterId, UUID transactionId, String authHdr) {
        Ignite3Client client = connectionSrvc.getOrCreateClient(clusterId, authHdr);

        // The response spec first gets ErrorUtils' default error handling. Then 404 and 409 each
        // map to an IllegalArgumentException built by handleErrorWithProblem.
        // bodyToMono(Void.class) discards any body, so success completes empty.
        return ErrorUtils.withDefaultErrorHandler(
                client.getTransactionApi().killTransactionWithResponseSpec(transactionId)
            )
            .onStatus(HttpStatus.NOT_FOUND::equals,
                ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .onStatus(HttpStatus.CONFLICT::equals,
                ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .bodyToMono(Void.class)
            ;
    }
}
