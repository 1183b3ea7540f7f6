/*
 * Builds one TableInfo for each table and schema pair by joining the thin client's table list with
 * the distinct schema, table and zone rows from system.global_partition_states, then sends the
 * list to a destination built from the connection id. getState opens a thin client and does the
 * blocking listing and query on the connector blocking scheduler. It then closes the client
 * quietly on that same scheduler. A single zone for a pair becomes its primary zone.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite3.sql.IgniteSql;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.apache.ignite3.table.mapper.Mapper;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.ErrorUtils;
import org.renvano.gmc.connector.ignite3.utils.MapperUtils;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component("tableInfosMonitor")
@RequiredArgsConstructor
public class TableInfoMonitor extends Monitor<List<TableInfo>> {

    /**
     * The query text passes through MapperUtils.toInternalQuery before use, and DISTINCT keeps one
     * row per schema, table and zone combination.
     */
    public static final String SELECT_GLOBAL_PARTITION_STATES = MapperUtils.toInternalQuery("SELECT DISTINCT schema_name, table_name, zone_name FROM system.global_partition_states");

    private final ControlCenterWsClient wsClient;

    /**
     * The blocking thin client and SQL calls are subscribed on this scheduler, not on the caller's
     * thread.
     */
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;

    @Override
    protected Mono<List<TableInfo>> getState(Ignite3Client client, MonitoringStatus status) {
        // usingWhen ties the thin client's lifetime to the callable, so the cleanup runs after the
        // list is emitted, on error and on cancellation.
        return Mono.usingWhen(
                client.getThinClient(),
                thinClient -> Mono.fromCallable(() -> {
                    var sql = thinClient.sql();
                    // Only the object name of each qualified name is kept. The schema is taken
                    // later from the partition-state rows.
                    List<String> tables = thinClient.tables().tables().stream()
                            .map(Table::qualifiedName)
                            .map(QualifiedName::objectName).toList();

                    final List<PartitionedTableInfo> partitionedTables = getPartitionedTables(sql);
                    // Grouping by table name alone puts rows for the same table name in different
                    // schemas under one key. getZones separates them again by schema.
                    var tableName2States = partitionedTables.stream().collect(Collectors.groupingBy(PartitionedTableInfo::getTableName));

                    List<TableInfo> result = new ArrayList<>();

                    for (String tableName : tables) {
                        // A table with no partition-state rows yields no schema names, so it adds
                        // nothing to the result.
                        var schemaNames = getSchemaNames(tableName, tableName2States);
                        for (String schemaName : schemaNames) {
                            List<String> zones = getZones(tableName, schemaName, tableName2States);
                            @Nullable String primaryZone = calculatePrimaryZone(zones);
                            TableInfo tableInfo = new TableInfo()
                                    .setClusterId(status.getClusterId())
                                    .setTableName(tableName)
                                    .setSchemaName(schemaName)
                                    .setZones(zones)
                                    .setPrimaryZone(primaryZone);
                            result.add(tableInfo);
                        }

                    }
                    return result;
                }).subscribeOn(blockingScheduler),
                igniteClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient)).subscribeOn(blockingScheduler)
        );
    }

    @Nullable
    private String calculatePrimaryZone(List<String> zones) {
        // For example, zones [Z1] gives Z1, while [Z1, Z2] or an empty list gives null.
        if (zones.size() == 1) {
            return zones.get(0);
        }
        return null;
    }

    private List<String> getZones(String tableName, String schemaName, Map<String, List<PartitionedTableInfo>> tableName2States) {
        // The schema match ignores case, but the table lookup in the map is exact, and distinct
        // drops repeated zone names.
        return tableName2States.getOrDefault(tableName, Collections.emptyList()).stream()
                .filter(e -> e.getSchemaName().equalsIgnoreCase(schemaName))
                .map(PartitionedTableInfo::getZoneName).distinct().toList();
    }

    private List<String> getSchemaNames(String tableName, Map<String, List<PartitionedTableInfo>> tableName2States) {
        // Schema names keep the order in which they first appear in the query rows.
        return tableName2States.getOrDefault(tableName, Collections.emptyList()).stream()
                .map(PartitionedTableInfo::getSchemaName).distinct().toList();
    }

    private List<PartitionedTableInfo> getPartitionedTables(IgniteSql sql) {
        final ArrayList<PartitionedTableInfo> states = new ArrayList<>();
        // The null argument runs the query without an explicit transaction. The mapper binds the
        // upper-case result columns to the fields, and try-with-resources closes the result set
        // even if reading fails.
        try (ResultSet<PartitionedTableInfo> rs = sql.execute(
                null, Mapper.builder(PartitionedTableInfo.class)
                        .map("zoneName", "ZONE_NAME",
                                "schemaName", "SCHEMA_NAME",
                                "tableName", "TABLE_NAME"
                        ).build(),
                SELECT_GLOBAL_PARTITION_STATES
        )) {
            rs.forEachRemaining(states::add);
        }
        return states;
    }

    @Override
    protected void processState(
            UUID connectionId,
            List<TableInfo> state
    ) {
        wsClient.send(StompDestinationsUtils.buildClusterTableInfosDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "tableInfosMonitor";
    }

    /**
     * Row holder for the query result; Lombok supplies the getters used above for grouping and
     * filtering.
     */
    @Data
    @Accessors(chain = true)
    protected static class PartitionedTableInfo {
        private String zoneName;
        private String schemaName;
        private String tableName;
    }

}
