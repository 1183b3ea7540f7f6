/*
 * Builds a single partition-loss report for AI3-based editions from the per-partition states that
 * TableService returns. The worst state across all tables, ranked by PARTITION_STATE_ORDER, sets
 * the condition: AVAILABLE gives GOOD, DEGRADED and READ_ONLY give WARNING, and UNAVAILABLE gives
 * BAD. Partitions in a reported state are grouped by schema-qualified table and then by state.
 * Each group becomes one message listing its sorted partition ids, and the messages form the
 * description. No report is returned when there are no states or the worst state is not
 * recognised.
 */
package org.renvano.gmc.services.health.report.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionState;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStatus;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.services.gg9.TableService;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class PartitionLoss3xProvider implements HealthReportProvider {

    /**
     * Same report name as PartitionLossChecker, which covers the editions this provider excludes.
     */
    public static final String PARTITION_LOSS_CHECKER_NAME = "PartitionLoss";

    /**
     * Severity ranking, lowest first; a state not in the list gets index -1 from indexOf and so
     * ranks below AVAILABLE.
     */
    private static final List<String> PARTITION_STATE_ORDER = List.of(
        GlobalPartitionStatus.AVAILABLE.name(),
        GlobalPartitionStatus.DEGRADED.name(),
        GlobalPartitionStatus.READ_ONLY.name(),
        GlobalPartitionStatus.UNAVAILABLE.name()
    );

    /**
     * States listed in the description; AVAILABLE partitions are left out of it.
     */
    private static final Set<String> REPORTED_STATES = Set.of(
        GlobalPartitionStatus.DEGRADED.name(),
        GlobalPartitionStatus.READ_ONLY.name(),
        GlobalPartitionStatus.UNAVAILABLE.name()
    );

    private final TableService tableService;

    @Override
    public Collection<HealthReport> generate(UUID clusterId) {
        List<GlobalPartitionState> states = tableService.getGlobalPartitionStates(clusterId).getStates();

        // No states means no report at all, rather than a GOOD one.
        if (states.isEmpty()) {
            return Collections.emptyList();
        }

        // Keyed by schema.table, such as PUBLIC.T; no order is imposed on the tables.
        Map<String, List<GlobalPartitionState>> statePerTable = states.stream()
            .collect(Collectors.groupingBy(state -> state.getSchemaName() + "." + state.getTableName()));

        // The worst state wins: AVAILABLE, DEGRADED and UNAVAILABLE have indexes 0, 1 and 3, so
        // UNAVAILABLE is chosen and the condition is BAD.
        HealthCondition cond = toCondition(states.stream()
            .map(GlobalPartitionState::getPartitionState)
            .max(Comparator.comparing(PARTITION_STATE_ORDER::indexOf))
            .orElse(null));

        // toCondition returns null only for a state outside the four known ones. That can be the
        // maximum only if every state is unrecognised, since any known state outranks index -1.
        if (cond == null) {
            return Collections.emptyList();
        }

        String description = statePerTable.entrySet().stream()
            .flatMap(entryState -> {
                String fullTableName = entryState.getKey();

                // Within one table, only reported states are kept and grouped, so a table whose
                // partitions are all AVAILABLE contributes nothing.
                Map<String, List<GlobalPartitionState>> statePerPartitionState = entryState.getValue().stream()
                    .filter(state -> REPORTED_STATES.contains(state.getPartitionState()))
                    .collect(Collectors.groupingBy(GlobalPartitionState::getPartitionState));

                // States within a table follow PARTITION_STATE_ORDER, so DEGRADED messages come
                // before UNAVAILABLE ones.
                return statePerPartitionState.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(PARTITION_STATE_ORDER::indexOf)))
                    .map(entry -> {
                        String partitionState = entry.getKey();
                        // Partition ids are sorted numerically and joined, so partitions 5, 2 and
                        // 11 give "2, 5, 11".
                        String partitionIds = entry.getValue().stream()
                            .sorted(Comparator.comparingInt(GlobalPartitionState::getPartitionId))
                            .map(state -> String.valueOf(state.getPartitionId()))
                            .collect(Collectors.joining(", "));

                        // One message per table and state pair.
                        return buildDescription(fullTableName, toStateDisplayValue(partitionState), partitionIds);
                    });
            })
            .collect(Collectors.joining("\n\n"));

        // The description is empty when every partition is AVAILABLE, which gives a GOOD report
        // with no description; otherwise messages are separated by a blank line.
        if (StringUtils.hasText(description)) {
            return Collections.singletonList(report(clusterId, cond).setDescription(description));
        } else {
            return Collections.singletonList(report(clusterId, cond));
        }
    }

    @Override
    public boolean supportsEdition(String edition) {
        // Inverse of the edition check in PartitionLossChecker and OfflineNodesReportProvider.
        return ClusterEdition.AI3_BASED_EDITIONS.contains(edition);
    }

    /**
     * Converts internal table partition state into human-readable state.
     *
     * @param state Internal table partition state.
     * @return String for a human-readable state.
     */
    private String toStateDisplayValue(String state) {
        // Display text for the description; any unrecognised state becomes Unknown.
        return switch (state) {
            case "AVAILABLE" -> "Available";
            case "DEGRADED" -> "Degraded";
            case "READ_ONLY" -> "Read-only";
            case "UNAVAILABLE" -> "Unavailable";
            default -> "Unknown";
        };
    }

    /**
     * Converts internal partition state into health condition.
     *
     * @param state Internal partition state.
     * @return Health report condition.
     */
    private HealthCondition toCondition(String state) {
        // Returns null for unrecognised states, which generate treats as no report.
        return switch (state) {
            case "AVAILABLE" -> HealthCondition.GOOD;
            case "UNAVAILABLE" -> HealthCondition.BAD;
            case "READ_ONLY", "DEGRADED" -> HealthCondition.WARNING;
            default -> null;
        };
    }

    /**
     * Creates health report.
     *
     * @param clusterId Cluster id.
     * @param cond Health condition.
     * @return Health report.
     */
    private HealthReport report(UUID clusterId, HealthCondition cond) {
        return new HealthReport()
            .setClusterId(clusterId)
            .setReportName(PARTITION_LOSS_CHECKER_NAME)
            .setCondition(cond.name());
    }

    /**
     * Builds health report description.
     *
     * @param fullTableName Full table name.
     * @param partitionState Partition state.
     * @param partitionIds Affected partition IDs.
     * @return Health report description.
     */
    private String buildDescription(String fullTableName, String partitionState, String partitionIds) {
        // The display value is lowercased, so Read-only appears as read-only in the message.
        return GmcMessageSource.message("health.report.descriptions.table-partitions", new Object[] {fullTableName, partitionState.toLowerCase(), partitionIds});
    }
}
