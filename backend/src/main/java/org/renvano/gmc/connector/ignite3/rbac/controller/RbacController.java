/*
 * Exposes per-cluster user management over HTTP: creating a user, deleting one by login, and
 * listing the users of a role. Each endpoint first runs the connection service's authentication
 * for the cluster with the optional security header. It then hands the same cluster id and header
 * to the RBAC service. If authentication fails, the request ends with that error and the service
 * result never reaches the caller.
 */
package org.renvano.gmc.connector.ignite3.rbac.controller;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.rbac.service.RbacService;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
@RequestMapping("/gateway/ignite3/api/v1/cluster/{clusterId}/users")
@RestController
public class RbacController {

    /**
     * Only its authentication step is used here. The value it emits is dropped by then, so only
     * its completion or error matters.
     */
    private final ClusterConnectionService connectionSrvc;
    private final RbacService rbacSrvc;

    /**
     * Creates a new user.
     */
    @PostMapping
    public Mono<Void> createUser(
            @PathVariable UUID clusterId,
            @RequestBody UserCreateRequest request,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        // The header is null when the client omits it and is passed unchanged to both calls. The
        // RBAC Mono is built when the handler runs but is subscribed only after authentication
        // completes.
        return connectionSrvc
                .tryAuthenticate(clusterId, authHdr)
                .then(rbacSrvc.createUser(clusterId, request, authHdr));
    }

    /**
     * Deletes a user by its login.
     */
    @DeleteMapping("/{login}")
    public Mono<Void> deleteUser(
            @PathVariable UUID clusterId,
            @PathVariable String login,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
                .tryAuthenticate(clusterId, authHdr)
                .then(rbacSrvc.deleteUser(clusterId, login, authHdr));
    }

    /**
     * Retrieves the list of users associated with a specific role.
     */
    @GetMapping("/roles/{role}")
    public Mono<UserListResponse> userList(
            @PathVariable UUID clusterId,
            @PathVariable String role,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
                .tryAuthenticate(clusterId, authHdr)
                .then(rbacSrvc.getUserList(clusterId, role, authHdr));
    }
}
