/*
 * Exposes transaction termination over HTTP. A DELETE carrying the cluster and transaction ids,
 * plus the optional security header, is handed to TransactionConnectorService. The returned empty
 * Mono completes when the request succeeds and errors when the cluster rejects it.
 */
package org.renvano.gmc.connector.ignite3.transaction.controller;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.ignite3.transaction.service.TransactionConnectorService;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/** Internal data Ignite 3 connector API. */
@RequestMapping("/gateway/ignite3/api/v1/")
@RestController
@RequiredArgsConstructor
public class TransactionConnectorController {
    private final TransactionConnectorService transactionSrvc;

    /**
     * The full path is /gateway/ignite3/api/v1/cluster/{clusterId}/transaction/{transactionId};
     * the response has no body.
     */
    @DeleteMapping("cluster/{clusterId}/transaction/{transactionId}")
    public Mono<Void> killTransaction(
        @PathVariable UUID clusterId,
        @PathVariable UUID transactionId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return transactionSrvc.killTransaction(clusterId, transactionId, authHdr);
    }
}
