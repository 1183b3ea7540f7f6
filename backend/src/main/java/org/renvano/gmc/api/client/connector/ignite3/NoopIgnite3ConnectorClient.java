/*
 * Supplies a fallback Spring bean for Ignite3ConnectorClient that is registered only when the
 * application context holds no other bean of that type. The ignored attribute keeps this class
 * from counting as the existing bean that would suppress itself. Every operation throws
 * UnsupportedOperationException directly from the method body instead of returning a failed Mono.
 * The caller therefore gets the exception at invocation, before any subscription, and error
 * operators chained onto the result never run. The class holds no state and calls nothing else, so
 * calls may come in any order.
 */
package org.renvano.gmc.api.client.connector.ignite3;

import java.util.List;
import java.util.UUID;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.FlushReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dsi.SchemaImportRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dsi.SchemaImportResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionResetRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.jetbrains.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Throwing UnsupportedOperationException from all methods.
 */
@Component
@ConditionalOnMissingBean(value = Ignite3ConnectorClient.class, ignored = NoopIgnite3ConnectorClient.class)
public class NoopIgnite3ConnectorClient implements Ignite3ConnectorClient {
    @Override
    public Mono<String> login(UUID clusterId, String basicAuthHdr) {
        // Throwing here means no Mono is created, so a caller that chains further requests onto
        // the result never reaches them.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<AttachClusterResponse> getClusterPreviewByUrl(UUID connectorId, AttachClusterRequest request,
            @Nullable String credentials) {
        // The connector-keyed preview call fails the same way, and its credentials are never read.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> initCluster(UUID clusterId, InitClusterRequest req) {
        // The request is rejected before any of its fields are read, so a null request still
        // produces this exception rather than a NullPointerException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<List<Ignite3Node>> getPhysicalTopologyNodes(UUID clusterId, @Nullable String authHdr) {
        // No topology is fetched, and no empty list is returned either, so callers cannot mistake
        // this for a cluster without nodes.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<String> getClusterConfiguration(UUID clusterId, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> updateClusterConfiguration(UUID clusterId, String configuration, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> updateMonitoringConfiguration(UUID clusterId, UpdateMonitoringConfigurationRequest req,
            @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> executeSql(UUID clusterId, UUID qryId, SqlQueryRequest req, @Nullable String authHdr) {
        // The qryId argument is ignored, as are all other inputs in this class.
        throw new UnsupportedOperationException();
    }

    /**
     * This override marks authHdr with javax.annotation.Nullable while the rest use the JetBrains
     * annotation; neither affects overriding, since Java matches signatures by parameter types
     * only.
     */
    @Override
    public Mono<SqlQueryResponse> executeSql(UUID clusterId, SqlQueryRequest req,
            @javax.annotation.Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> fetchCursor(UUID clusterId, UUID cursorId) {
        // fetchCursor throws synchronously like the rest, so the cursor id passed here is never
        // looked up.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<SnapshotCreateResponse> createSnapshot(UUID clusterId, SnapshotCreateRequest req,
            @Nullable String authHdr) {
        // Snapshot creation, restore and deletion all fail before any snapshot UUID or request is
        // examined.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<UUID> restoreSnapshot(UUID clusterId, UUID snapshotId, SnapshotRestoreRequest req,
            @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<UUID> deleteSnapshot(UUID clusterId, UUID snapshotId, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> createUser(UUID clusterId, UserCreateRequest request, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> deleteUser(UUID clusterId, String login, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<UserListResponse> userList(UUID clusterId, String role, @Nullable String authHdr) {
        // userList throws instead of answering with an empty UserListResponse.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> restartPartition(UUID clusterId, PartitionRestartRequest request, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> resetPartition(UUID clusterId, PartitionResetRequest request, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> deployUnit(UUID clusterId, DeployUnitVersionRequest req, @Nullable String authHdr) {
        // Unit deployment and undeployment are both rejected, and the version string is never
        // parsed.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> undeployUnit(UUID clusterId, String unitName, String version, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<ReplicationDetails> createReplication(UUID clusterId, CreateReplicationRequest req,
            @Nullable String authHdr) {
        // No ReplicationDetails is ever produced, so the name-keyed start, stop, flush and delete
        // calls below have nothing to address and throw as well.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> startReplication(UUID clusterId, String name, StartStopReplicationRequest req,
            @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> stopReplication(UUID clusterId, String name, StartStopReplicationRequest req,
            @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> flushReplication(UUID clusterId, String name, FlushReplicationRequest req,
            @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    /**
     * Its annotation sits on the same line as the signature, and it behaves exactly like the other
     * overrides.
     */
    @Override public Mono<Void> deleteReplication(UUID clusterId, String name, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> setLicense(UUID clusterId, String license, @Nullable String authHdr) {
        // The license string passed in is discarded, and getLicense below likewise yields no
        // value.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<String> getLicense(UUID clusterId, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> killTransaction(UUID clusterId, UUID transactionId, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> killComputeJob(UUID clusterId, UUID jobId, @Nullable String authHdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Void> updateComputeJobPriority(UUID clusterId, UUID jobId, int priority, @Nullable String authHdr) {
        // The int priority is not range-checked before the throw, so any value, negative included,
        // gets the same exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<SchemaImportResponse> collectSchemaInfo(UUID connectorId, SchemaImportRequest request) {
        // Schema collection is keyed by connector UUID yet fails identically, leaving no operation
        // of the interface usable through this bean.
        throw new UnsupportedOperationException();
    }
}
