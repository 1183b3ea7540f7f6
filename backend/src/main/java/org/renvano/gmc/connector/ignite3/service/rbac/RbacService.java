/*
 * Manages users on an Ignite 3 cluster through its REST client APIs: it creates or updates a user
 * with role assignments, deletes a user, and lists the users that hold a role. Each method gets a
 * client for the cluster from the connection service, passing the optional auth header, and
 * returns a reactive pipeline that runs only when subscribed. Any failure is replaced by a
 * ConnectorException with a short message naming the login or the operation.
 */
package org.renvano.gmc.connector.ignite3.service.rbac;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ignite.rest.client.api.RoleAssignmentsApi;
import org.apache.ignite.rest.client.api.UserManagementApi;
import org.apache.ignite.rest.client.model.CreateUserRequest;
import org.apache.ignite.rest.client.model.RoleAssignment;
import org.apache.ignite.rest.client.model.User;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.UserResponse;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.predicate.HttpStatusPredicate;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class RbacService {
    private final ClusterConnectionService connectionSrvc;

    public Mono<Void> createUser(UUID clusterId, UserCreateRequest req, @Nullable String authHdr) {
        final Ignite3Client client = connectionSrvc.getOrCreateClient(clusterId, authHdr);

        final UserManagementApi userManagementApi = client.getUserManagementApi();
        final RoleAssignmentsApi roleAssignmentsApi = client.getRoleAssignmentsApi();

        // The same request object serves both the create call and the update fallback below.
        final CreateUserRequest createUserRequest = new CreateUserRequest()
                .username(req.login())
                .plainPassword(req.password());

        // Creation and role assignment run in sequence, and roles are assigned only when the
        // request lists at least one. An error matched by the CONFLICT status predicate is
        // answered by updating that login with the same password and assigning the roles again.
        // The last onErrorResume also catches failures from that fallback, so callers only ever
        // see ConnectorException.
        return userManagementApi.createUser(createUserRequest)
                .then(CollectionUtils.isNotEmpty(req.roles()) ?
                        roleAssignmentsApi
                                .assignRoles(new RoleAssignment().roleNames(req.roles()).addUsernamesItem(req.login()))
                        : Mono.empty()
                )
                .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.CONFLICT),
                        e -> userManagementApi.updateUser(req.login(), createUserRequest)
                                .then(CollectionUtils.isNotEmpty(req.roles())
                                        ? roleAssignmentsApi.assignRoles(
                                                new RoleAssignment().roleNames(req.roles()).addUsernamesItem(req.login()))
                                        : Mono.empty())
                )
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to create user: " + req.login())))
            ;

    }

    /**
     * An error of any kind during deletion is reported as a ConnectorException naming the login.
     */
    public Mono<Void> deleteUser(UUID clusterId, String login, @Nullable String authHdr) {
        return connectionSrvc
                .getOrCreateClient(clusterId, authHdr)
                .getUserManagementApi()
                .deleteUser(login)
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to delete user: " + login)));
    }

    public Mono<UserListResponse> getUserList(UUID clusterId, String role, @Nullable String authHdr) {
        // Each user returned for the role becomes a UserResponse holding only its username, and
        // all of them are collected into one list. A role with no users gives an empty list, not
        // an error.
        return connectionSrvc
                .getOrCreateClient(clusterId, authHdr)
                .getRoleAssignmentsApi()
                .getUsersByRole(role)
                .map(User::getUsername)
                .map(UserResponse::new)
                .collectList()
                .map(UserListResponse::new)
                .onErrorResume(e -> Mono.error(new ConnectorException("Failed to get user list")));
    }
}
