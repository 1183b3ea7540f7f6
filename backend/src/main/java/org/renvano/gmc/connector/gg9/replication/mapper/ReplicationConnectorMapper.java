/*
 * Converts a replication reported by the cluster REST API into the ReplicationDetails message,
 * with fuller error handling. An error counts as replication-wide when its entry name is "N/A",
 * equals the replication name or is blank; every other error is table-level, and its entry name
 * may list several tables separated by commas. The replication error is the first replication-wide
 * error; otherwise it is built from the table errors; otherwise it is a generic message unless the
 * status is one where no error is expected. Tables named only in errors are appended with status
 * FAILED.
 */
package org.renvano.gmc.connector.gg9.replication.mapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ignite.rest.client.model.CreateReplicationRequestAuthConfig;
import org.apache.ignite.rest.client.model.CreateReplicationRequestSslConfig;
import org.apache.ignite.rest.client.model.ReplicationError;
import org.apache.ignite.rest.client.model.ReplicationInfo;
import org.apache.ignite.rest.client.model.ReplicationStatus;
import org.apache.ignite.rest.client.model.TableStatus;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.messages.GmcMessageSource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/** Connector data mapper utility class. */
public class ReplicationConnectorMapper {
    /**
     * Special value for replication error property <tt>entryName</tt> used when error isn't associated
     * to any table.
     */
    private static final String NON_TABLE_ERROR = "N/A";

    /**
     * Statuses where having no error at all is normal; any other status with no errors still gets
     * a generic missing-error message.
     */
    private static final EnumSet<ReplicationStatus> NON_FAILED_STATUS = EnumSet.of(ReplicationStatus.REPLICATING,
        ReplicationStatus.STOPPED);

    public static ReplicationDetails toReplicationDetails(ReplicationInfo info) {
        ReplicationDetails.ReplicationConnectionDetails conn = new ReplicationDetails.ReplicationConnectionDetails()
            .setSourceClusterAddresses(info.getSourceClusterAddresses());

        CreateReplicationRequestAuthConfig auth = info.getAuthConfig();

        if (auth != null)
            conn.setUsername(auth.getUsername());

        CreateReplicationRequestSslConfig sslCfg = info.getSslConfig();

        if (sslCfg != null) {
            conn.setCiphers(sslCfg.getCiphers())
                .setKeyStorePath(sslCfg.getKeyStorePath())
                .setTrustStorePath(sslCfg.getTrustStorePath());
        }

        // A null error list becomes empty so the streams below need no null checks.
        List<ReplicationError> errors = Objects.requireNonNullElse(info.getErrors(), Collections.emptyList());
        Predicate<ReplicationError> replicationErrorPredicate = replicationErrorPredicate(info.getName());

        // Each table error is split per table; for example entry name "T1,T2" with message M
        // yields T1 to M and T2 to M. If two errors name the same table, the first is kept.
        Map<String, ReplicationDetails.ReplicationErrorDetails> tableErrors = errors.stream()
            .filter(Predicate.not(replicationErrorPredicate))
            .flatMap(e -> Arrays.stream(e.getEntryName().split(","))
                .map(entryName -> new ReplicationError()
                    .workerNode(e.getWorkerNode())
                    .entryName(entryName)
                    .errorMessage(e.getErrorMessage())
                )
            )
            .collect(Collectors.toMap(ReplicationError::getEntryName,
                error -> new ReplicationDetails.ReplicationErrorDetails()
                    .setWorkerNode(error.getWorkerNode())
                    .setMessage(error.getErrorMessage()),
                (first, second) -> first));

        // Falls back to a summary of the table errors only when no replication-wide error exists.
        ReplicationDetails.ReplicationErrorDetails replicationError = errors.stream()
            .filter(replicationErrorPredicate)
            .map(error -> new ReplicationDetails.ReplicationErrorDetails()
                .setWorkerNode(error.getWorkerNode())
                .setMessage(error.getErrorMessage()))
            .findFirst()
            .orElseGet(() -> {
                if (CollectionUtils.isEmpty(tableErrors)) {
                    // For REPLICATING or STOPPED without any error the result is null; for other
                    // statuses, such as FAILED, a message is still produced.
                    if (NON_FAILED_STATUS.contains(info.getStatus()))
                        return null; // No replication error.

                    return new ReplicationDetails.ReplicationErrorDetails()
                        .setMessage(GmcMessageSource.message("err.replication-missing-error-message"));
                }
                else {
                    // Distinct messages are joined by new lines after a prefix naming the failed
                    // tables; for example T1 and T2 both failing with M give the prefix followed
                    // by a single M.
                    String message = tableErrors.values()
                        .stream()
                        .map(ReplicationDetails.ReplicationErrorDetails::getMessage)
                        .distinct()
                        .collect(Collectors.joining("\n",
                            GmcMessageSource.message("err.replication-table-errors-prefix", tableErrors.keySet()), ""));

                    return new ReplicationDetails.ReplicationErrorDetails().setMessage(message);
                }
            });

        // Names of tables the cluster reported, used below so a table with both a status and an
        // error is not listed twice.
        List<String> names = org.renvano.gmc.utils.CollectionUtils.fromNullableCollection(info.getTableStatuses())
            .map(TableStatus::getTable)
            .toList();

        // Reported tables come first in the cluster's order, followed by tables known only from
        // errors; the map has no defined key order, so the order of those extra tables is not
        // fixed.
        List<ReplicationDetails.ReplicationTableDetails> tables = Stream.concat(
                org.renvano.gmc.utils.CollectionUtils.fromNullableCollection(info.getTableStatuses()),
                tableErrors.keySet().stream()
                    .filter(Predicate.not(names::contains))
                    .map(name -> new TableStatus().table(name).status(ReplicationStatus.FAILED))
            )
            .map(entry -> new ReplicationDetails.ReplicationTableDetails()
                .setName(entry.getTable())
                .setStatus(entry.getStatus().name())
                .setError(tableErrors.get(entry.getTable())))
            .toList();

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

    /**
     * Built per replication because the replication name itself counts as a whole-replication
     * entry name.
     */
    private static Predicate<ReplicationError> replicationErrorPredicate(String replicationName) {
        return error -> {
            String entryName = error.getEntryName();

            // Error affects whole replication.
            return Objects.equals(entryName, NON_TABLE_ERROR)
                || Objects.equals(entryName, replicationName)
                || !StringUtils.hasText(entryName);
        };
    }
}
