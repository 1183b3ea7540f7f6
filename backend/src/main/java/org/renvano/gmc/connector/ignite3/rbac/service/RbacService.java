/*
 * Manages users of an Ignite 3 cluster through the client that ClusterConnectionService returns
 * for a cluster id and auth header. Each method takes the client's user-management or
 * role-assignment API and builds a reactive chain of REST calls. Any failure is replaced by a
 * ConnectorException whose message names the operation, so the original cause is not passed on to
 * the caller.
 */
package org.renvano.gmc.connector.ignite3.rbac.service;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.CreateUserRequest;
import org.apache.ignite.rest.client.model.RoleAssignment;
import org.apache.ignite.rest.client.model.User;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.UserResponse;
import org.renvano.gmc.connector.client.util.HttpStatusPredicate;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class RbacService {

    private final ClusterConnectionService connectionSrvc;

    /**
     * Creates a new user or updates an existing one if the login already exists.
     */
    public Mono<Void> createUser(UUID clusterId, UserCreateRequest req, @Nullable String authHdr) {
        // The client and its APIs are obtained as soon as the method is called, before anything
        // subscribes to the returned Mono.
        var client = connectionSrvc.getOrCreateClient(clusterId, authHdr);
        var userManagementApi = client.getUserManagementApi();
        var roleAssignmentsApi = client.getRoleAssignmentsApi();

        // The same request, holding the username and plain password, is reused by the update path
        // when creation reports a conflict.
        var createUserRequest = new CreateUserRequest().username(req.login()).plainPassword(req.password());

        // Roles are assigned only after creation completes and only when the request lists at
        // least one role; a null or empty list skips the call. A CONFLICT error, whether from
        // creation or from the role call, switches to updating the user with the same request and
        // then assigning the same roles. The last onErrorResume turns every remaining error,
        // including a failed update, into a ConnectorException naming the login.
        return userManagementApi
                .createUser(createUserRequest)
                .then(
                        CollectionUtils.isEmpty(req.roles())
                                ? Mono.empty()
                                : roleAssignmentsApi.assignRoles(
                                        new RoleAssignment().roleNames(req.roles()).addUsernamesItem(req.login())))
                .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.CONFLICT),
                        e -> userManagementApi.updateUser(req.login(), createUserRequest)
                                .then(CollectionUtils.isEmpty(req.roles())
                                        ? Mono.empty()
                                        : roleAssignmentsApi.assignRoles(
                                                new RoleAssignment().roleNames(req.roles()).addUsernamesItem(req.login()))))
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to create user: " + req.login())));
    }

    /**
     * Deletes a user by its login.
     */
    public Mono<Void> deleteUser(UUID clusterId, String login, @Nullable String authHdr) {
        // Any error of the delete call becomes a ConnectorException naming the login.
        return connectionSrvc
                .getOrCreateClient(clusterId, authHdr)
                .getUserManagementApi()
                .deleteUser(login)
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to delete user: " + login)));
    }

    /**
     * Retrieves the list of users associated with a specific role.
     */
    public Mono<UserListResponse> getUserList(UUID clusterId, String role, @Nullable String authHdr) {
        var roleAssignmentsApi = connectionSrvc.getOrCreateClient(clusterId, authHdr).getRoleAssignmentsApi();

        // Each user of the role becomes a UserResponse holding only the username, collected in the
        // order the API emits them; a role with no users gives an empty list.
        return roleAssignmentsApi
                .getUsersByRole(role)
                .map(User::getUsername)
                .map(UserResponse::new)
                .collectList()
                .map(UserListResponse::new)
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to get user list")));
    }
}
