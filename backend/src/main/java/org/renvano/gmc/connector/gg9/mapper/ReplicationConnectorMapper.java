/*
 * Converts a replication reported by the cluster REST API into the ReplicationDetails message.
 * Connection settings are copied, omitting passwords. Errors without an entry name become the
 * replication error, and errors with an entry name are attached to the table of that name. Missing
 * auth, SSL, errors or table statuses are tolerated, but the replication status and each table
 * status must be non-null because their names are read.
 */
package org.renvano.gmc.connector.gg9.mapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.ignite.rest.client.model.CreateReplicationRequestAuthConfig;
import org.apache.ignite.rest.client.model.CreateReplicationRequestSslConfig;
import org.apache.ignite.rest.client.model.ReplicationError;
import org.apache.ignite.rest.client.model.ReplicationInfo;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails.ReplicationErrorDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails.ReplicationTableDetails;

public class ReplicationConnectorMapper {

    public static ReplicationDetails toReplicationDetails(ReplicationInfo info) {
        ReplicationDetails.ReplicationConnectionDetails conn = new ReplicationDetails.ReplicationConnectionDetails()
            .setSourceClusterAddresses(info.getSourceClusterAddresses());

        // Only the username is copied; the password in the auth config is not carried into the
        // details.
        CreateReplicationRequestAuthConfig auth = info.getAuthConfig();
        if (auth != null) {
            conn.setUsername(auth.getUsername());
        }

        // Key store and trust store paths and ciphers are copied, but not their passwords.
        CreateReplicationRequestSslConfig sslCfg = info.getSslConfig();
        if (sslCfg != null) {
            conn.setCiphers(sslCfg.getCiphers())
                .setKeyStorePath(sslCfg.getKeyStorePath())
                .setTrustStorePath(sslCfg.getTrustStorePath());
        }

        // A null error list becomes empty so both streams below can run unchanged.
        List<ReplicationError> errors = Objects.requireNonNullElse(info.getErrors(), Collections.emptyList());
        // Only the first error without an entry name is kept as the replication-level error; the
        // result is null when there is none.
        ReplicationErrorDetails replicationError = errors.stream()
            .filter(e -> e.getEntryName() == null)
            .map(error -> new ReplicationErrorDetails()
                .setWorkerNode(error.getWorkerNode())
                .setErrorMessage(error.getErrorMessage())
            )
            .findFirst()
            .orElse(null);

        // Stays empty when the cluster reports no table statuses, and then every table-level error
        // is dropped.
        List<ReplicationTableDetails> tables = Collections.emptyList();
        if (info.getTableStatuses() != null) {
            // Keyed by entry name; for two errors naming table T1, the merge function keeps the
            // first one.
            Map<String, ReplicationErrorDetails> tableErrors = errors.stream()
                .filter(e -> e.getEntryName() != null)
                .collect(Collectors.toMap(
                    ReplicationError::getEntryName,
                    error -> new ReplicationErrorDetails()
                        .setWorkerNode(error.getWorkerNode())
                        .setErrorMessage(error.getErrorMessage()),
                    (first, second) -> first)
                );

            // A table whose name has no error gets a null error from the map lookup.
            tables = info.getTableStatuses().stream()
                .map(entry -> new ReplicationTableDetails()
                    .setName(entry.getTable())
                    .setStatus(entry.getStatus().name())
                    .setError(tableErrors.get(entry.getTable()))
                )
                .toList();
        }

        return ReplicationDetails.builder()
            .name(info.getName())
            .sourceClusterName(info.getSourceClusterName())
            .connection(conn)
            .workerNodeName(info.getWorkerNodeName())
            .status(info.getStatus().name())
            .tables(tables)
            .fstProgress(info.getFstProgress())
            .error(replicationError)
            .build();
    }
}
