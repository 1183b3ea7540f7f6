/*
 * REST endpoints that deploy and undeploy versions of deployment units on a cluster. Each call
 * first runs ClusterConnectionService.tryAuthenticate with the optional security header and then
 * hands the work to DeploymentManager, so an authentication error ends the request before any
 * deployment is attempted.
 */
package org.renvano.gmc.connector.ignite3.deployunit.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.deployunit.service.DeploymentManager;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequestMapping("/gateway/ignite3/api/v1/deployment/")
@RestController
@RequiredArgsConstructor
public class DeploymentManagementController {
    private final DeploymentManager deploymentManager;

    private final ClusterConnectionService connectionSrvc;

    @PostMapping("cluster/{clusterId}/units")
    public Mono<Void> deployUnitVersion(@PathVariable UUID clusterId,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
            @Valid @RequestBody DeployUnitVersionRequest req) {
        // The DeploymentManager call runs when the chain is built, but the Mono it returns is
        // subscribed only after tryAuthenticate completes without error. An authentication error
        // is passed on and the deploy never runs.
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(deploymentManager.deployUnitVersion(clusterId, authHdr, req));
    }

    @DeleteMapping("cluster/{clusterId}/units/{unitName}/versions/{version}")
    public Mono<Void> undeployUnitVersion(@PathVariable UUID clusterId,
                                          @PathVariable String unitName,
                                          @PathVariable String version,
                                          @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr) {
        // Same order as deployUnitVersion: authenticate first, then subscribe to the undeploy.
        // Unit name and version come from the path as raw strings.
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(deploymentManager.undeployUnitVersion(clusterId, unitName, version, authHdr));
    }
}
