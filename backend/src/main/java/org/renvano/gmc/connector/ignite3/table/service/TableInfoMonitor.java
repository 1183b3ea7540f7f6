/*
 * Builds a snapshot of the tables an Ignite 3 cluster reports and pushes it to the control center
 * over a WebSocket. On each poll, getState opens a thin client and reads the table list, the
 * partition states from the REST recovery API, and column and index rows from version-specific SQL
 * system-view queries. It then joins these per table by schema and name into TableInfo objects
 * holding zones, columns, indexes and an optional primary zone. The blocking work runs on the
 * blocking scheduler and the thin client is closed afterwards. processState sends the resulting
 * list to a destination derived from the connection id.
 */
package org.renvano.gmc.connector.ignite3.table.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.rest.client.model.GlobalPartitionStatesResponse;
import org.apache.ignite3.sql.IgniteSql;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.compatibility.CompatibilityStrategyProvider;
import org.renvano.gmc.connector.compatibility.systemview.SystemViewStrategy;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.gg9.table.ColumnInfo;
import org.renvano.gmc.dto.gg9.table.Index;
import org.renvano.gmc.dto.gg9.table.TableColumnsInfo;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Monitors changes of tables.
 */
@Component("tableInfosMonitor")
@RequiredArgsConstructor
public class TableInfoMonitor extends Monitor<List<TableInfo>> {

    private final ControlCenterWsClient wsClient;
    private final CompatibilityStrategyProvider strategyProvider;

    /**
     * The callable in getState makes blocking thin-client and REST calls, so both it and the
     * client close are subscribed on this scheduler.
     */
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;

    /**
     * The strategy for the cluster version supplies the queries and row mappers. If the provider
     * emits no strategy, flatMap yields an empty state. Mono.usingWhen runs the same close step
     * whether the callable completes, fails or is cancelled.
     */
    @Override
    public Mono<List<TableInfo>> getState(Ignite3Client client, MonitoringStatus status) {
        return strategyProvider
                .getSystemViewStrategy(status.getVersion())
                .flatMap(strategy -> Mono.usingWhen(
                        client.getThinClient(),
                        thinClient -> Mono.fromCallable(() -> {
                                    IgniteSql sql = thinClient.sql();

                                    // This list drives the output: one TableInfo is produced per
                                    // table here, even when no partition, column or index rows
                                    // mention it.
                                    List<QualifiedName> tables =
                                            thinClient.tables().tables().stream()
                                                    .map(Table::qualifiedName)
                                                    .toList();

                                    // Blocks on the REST call inside the callable, which is
                                    // acceptable only because the callable runs on the blocking
                                    // scheduler.
                                    List<PartitionedTableInfo> partitionedTables =
                                            getPartitionedTables(client);

                                    Map<String, Map<String, List<TableColumnsInfo>>> tableColumns =
                                            getColumnsGroupByTableName(sql, strategy);

                                    Map<String, Map<String, List<Index>>> tableIndexes =
                                            getIndexesGroupByTableName(sql, strategy);

                                    // Grouped by table name alone, so PUBLIC.T and S2.T share one
                                    // bucket; getZones separates them again by schema.
                                    Map<String, List<PartitionedTableInfo>> tableName2States =
                                            partitionedTables.stream()
                                                    .collect(Collectors.groupingBy(PartitionedTableInfo::getTableName));

                                    List<TableInfo> result = new ArrayList<>();

                                    for (QualifiedName table : tables) {
                                        String tableName = table.objectName();
                                        String schemaName = table.schemaName();

                                        // Zones come only from partition states. A table with no
                                        // states gets an empty list, which is still passed to
                                        // calculatePrimaryZone.
                                        List<String> zones = getZones(tableName, schemaName, tableName2States);
                                        // May be null and is stored on TableInfo as it is.
                                        @Nullable
                                        String primaryZone =
                                                strategy.calculatePrimaryZone(
                                                        thinClient.catalog(), table, zones);

                                        List<ColumnInfo> columns =
                                                getColumns(tableName, schemaName, tableColumns);

                                        List<Index> indexes =
                                                getIndexes(tableName, schemaName, tableIndexes);

                                        TableInfo tableInfo =
                                                new TableInfo()
                                                        .setClusterId(status.getClusterId())
                                                        .setTableName(tableName)
                                                        .setSchemaName(schemaName)
                                                        .setZones(zones)
                                                        .setColumns(columns)
                                                        .setIndexes(indexes)
                                                        .setPrimaryZone(primaryZone);

                                        result.add(tableInfo);
                                    }

                                    return result;
                                })
                                .subscribeOn(blockingScheduler),
                        igniteClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient))
                                .subscribeOn(blockingScheduler))
                );
    }

    /**
     * Filters the table-name bucket by schema, ignoring case, and drops repeated zones while
     * keeping first-seen order. Example: rows (PUBLIC,Z1), (public,Z1) and (S2,Z2) for T with
     * schema PUBLIC give [Z1].
     */
    private List<String> getZones(
            String tableName,
            String schemaName,
            Map<String, List<PartitionedTableInfo>> tableName2States) {
        return tableName2States.getOrDefault(tableName, Collections.emptyList()).stream()
                .filter(row -> row.getSchemaName().equalsIgnoreCase(schemaName))
                .map(PartitionedTableInfo::getZoneName)
                .distinct()
                .toList();
    }

    /**
     * Lists the distinct schema names that have partition states under the given table name, with
     * the case as each row gives it.
     */
    private List<String> getSchemaNames(
            String tableName, Map<String, List<PartitionedTableInfo>> tableName2States) {
        return tableName2States.getOrDefault(tableName, Collections.emptyList()).stream()
                .map(PartitionedTableInfo::getSchemaName)
                .distinct()
                .toList();
    }

    /**
     * Unlike getZones, both lookups here use exact case, first on schema and then on table. A
     * missing schema or table yields an empty list, and only the name and type are copied from
     * each row.
     */
    private List<ColumnInfo> getColumns(
            String tableName,
            String schemaName,
            Map<String, Map<String, List<TableColumnsInfo>>> tableColumns) {
        return tableColumns
                .getOrDefault(schemaName, Map.of())
                .getOrDefault(tableName, List.of())
                .stream()
                .map(
                        column ->
                                new ColumnInfo()
                                        .setColumnName(column.getColumnName())
                                        .setColumnType(column.getColumnType()))
                .collect(Collectors.toList());
    }

    private List<Index> getIndexes(
            String tableName,
            String schemaName,
            Map<String, Map<String, List<Index>>> indexes) {
        // Returns the grouped list itself, so the TableInfo shares it with the map built for this
        // poll.
        return indexes.getOrDefault(schemaName, Map.of()).getOrDefault(tableName, List.of());
    }

    /**
     * mapNotNull turns a response without states into an empty Mono, so block returns null and
     * requireNonNull throws, failing the whole poll. One PartitionedTableInfo is made per state
     * row, so the same schema, table and zone can repeat.
     */
    private List<PartitionedTableInfo> getPartitionedTables(Ignite3Client client) {
        return Objects.requireNonNull(
                        client
                                .getRecoverApi()
                                .getGlobalPartitionStates(Collections.emptyList(), Collections.emptyList())
                                .mapNotNull(GlobalPartitionStatesResponse::getStates)
                                .block())
                .stream()
                .map(
                        gs ->
                                new PartitionedTableInfo()
                                        .setSchemaName(gs.getSchemaName())
                                        .setTableName(gs.getTableName())
                                        .setZoneName(gs.getZoneName()))
                .toList();
    }

    /**
     * Executes the strategy's columns query with no transaction and no arguments and reads every
     * row. It then groups by schema and then by table name; for example, rows for PUBLIC.T and
     * PUBLIC.U become {PUBLIC={T=[...], U=[...]}}.
     */
    private Map<String, Map<String, List<TableColumnsInfo>>> getColumnsGroupByTableName(
            IgniteSql sql, SystemViewStrategy strategy) {

        ArrayList<TableColumnsInfo> states = new ArrayList<>();
        // Try-with-resources closes the result set even if mapping a row throws.
        try (var rs =
                sql.execute(
                        null,
                        strategy.getTableColumnsMapper(),
                        strategy.getTableColumnsQuery(),
                        new Object[] {})) {

            rs.forEachRemaining(states::add);
        }
        return states.stream()
                .collect(
                        Collectors.groupingBy(
                                TableColumnsInfo::getSchemaName,
                                Collectors.groupingBy(TableColumnsInfo::getTableName)));
    }

    /**
     * Has the same shape as the columns lookup, keyed by schema and then table name, but uses the
     * strategy's index query and mapper.
     */
    private Map<String, Map<String, List<Index>>> getIndexesGroupByTableName(
            IgniteSql sql, SystemViewStrategy strategy) {

        ArrayList<Index> states = new ArrayList<>();
        try (var rs =
                sql.execute(
                        null,
                        strategy.getIndexesMapper(),
                        strategy.getIndexesQuery(),
                        new Object[] {})) {

            rs.forEachRemaining(states::add);
        }
        return states.stream()
                .collect(Collectors.groupingBy(Index::getSchemaName, Collectors.groupingBy(Index::getTableName)));
    }

    @Override
    protected void processState(UUID connectionId, List<TableInfo> state) {
        // Sends the whole list for this poll to the table-infos destination built from the
        // connection id.
        wsClient.send(StompDestinationsUtils.buildClusterTableInfosDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "tableInfosMonitor";
    }

    /**
     * Holds one partition-state row reduced to its zone, schema and table; chained setters let
     * getPartitionedTables build it in one expression.
     */
    @NoArgsConstructor
    @Data
    @Accessors(chain = true)
    protected static class PartitionedTableInfo {

        private String zoneName;
        private String schemaName;
        private String tableName;
    }
}
