/*
 * Supplies the SQL text and column mappers that read table columns, distribution zones and indexes
 * from the system views of clusters whose version sorts at or after "3.1.0" or starts with "9".
 * Each query method is paired with a mapper method whose keys are the upper-case forms of the
 * columns that query selects, so the two must be changed together. calculatePrimaryZone asks the
 * catalog for the table's zone and uses the caller's zone list only when that lookup throws.
 */
package org.renvano.gmc.connector.compatibility.systemview;

import java.util.List;

import org.apache.ignite3.catalog.IgniteCatalog;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.mapper.Mapper;
import org.renvano.gmc.connector.ignite3.query.util.QueryUtils;
import org.renvano.gmc.dto.gg9.table.Index;
import org.renvano.gmc.dto.gg9.table.TableColumnsInfo;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class CurrentSystemViewStrategy implements SystemViewStrategy {

    /**
     * Lower bound for supports, compared as a plain string rather than as numeric parts.
     */
    private static final String VERSION_3_1_0 = "3.1.0";
    private static final String GG9_PREFIX = "9";

    @Override
    public String getTableColumnsQuery() {
        // DISTINCT keeps a single row for each schema, table, column and type combination.
        return QueryUtils.toInternalQuery("""
            SELECT DISTINCT schema_name, table_name, column_name, column_type FROM system.table_columns""");
    }

    @Override
    public Mapper<TableColumnsInfo> getTableColumnsMapper() {
        // Java field names are on the left and result column names on the right; the right-hand
        // names follow the columns selected in getTableColumnsQuery.
        return Mapper.builder(TableColumnsInfo.class)
                .map("schemaName", "SCHEMA_NAME", "tableName", "TABLE_NAME", "columnName", "COLUMN_NAME", "columnType",
                        "COLUMN_TYPE")
                .build();
    }

    @Override
    public String getZonesQuery() {
        // Newer clusters use zone_-prefixed names for the name, partition and replica columns;
        // LegacySystemViewStrategy reads the unprefixed ones.
        return QueryUtils.toInternalQuery("SELECT zone_name, zone_partitions, zone_replicas, data_nodes_auto_adjust_scale_up, "
                + "data_nodes_auto_adjust_scale_down, data_nodes_filter, is_default_zone "
                + "FROM system.zones");
    }

    @Override
    public Mapper<Zone> getZonesMapper() {
        // Fills the same Zone fields as the legacy mapping, but from the zone_-prefixed columns.
        return Mapper.builder(Zone.class)
                .map(
                        "zoneName", "ZONE_NAME",
                        "partitions", "ZONE_PARTITIONS",
                        "replicas", "ZONE_REPLICAS",
                        "autoAdjustScaleUp", "DATA_NODES_AUTO_ADJUST_SCALE_UP",
                        "autoAdjustScaleDown", "DATA_NODES_AUTO_ADJUST_SCALE_DOWN",
                        "nodesFilter", "DATA_NODES_FILTER",
                        "isDefault", "IS_DEFAULT_ZONE"
                ).build();
    }

    @Override
    public String getIndexesQuery() {
        return QueryUtils.toInternalQuery("SELECT index_id, index_name, table_name,  schema_name, index_type, is_unique_index, index_columns, index_state "
                + "FROM system.indexes");
    }

    @Override
    public Mapper<Index> getIndexesMapper() {
        // indexType, isUniqueIndex, indexColumns and indexState come from the index_-prefixed
        // columns that newer system.indexes exposes.
        return Mapper.builder(Index.class)
                .map(
                        "indexId", "INDEX_ID",
                        "indexName", "INDEX_NAME",
                        "tableName", "TABLE_NAME",
                        "schemaName", "SCHEMA_NAME",
                        "indexType", "INDEX_TYPE",
                        "isUniqueIndex", "IS_UNIQUE_INDEX",
                        "indexColumns", "INDEX_COLUMNS",
                        "indexState", "INDEX_STATE"
                ).build();
    }

    @Override
    @Nullable
    public String calculatePrimaryZone(IgniteCatalog catalog, QualifiedName name, List<String> zones) {
        try {
            // Any exception from the table-definition lookup is swallowed, and the fallback below
            // is used instead.
            return catalog.tableDefinition(name).zoneName();
        } catch (Exception ignored) {
            // With exactly one zone known, that zone is the answer; with none or several the
            // result is null. The list is read without a null check.
            if (zones.size() == 1) {
                return zones.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean supports(String version) {
        // Compares strings character by character. "3.1.0" and "3.2.1" match. "3.0.5" does not,
        // because '0' sorts before '1'. "3.10.0" matches, because '0' sorts after '.'. Any value
        // starting with "9" also matches, and a null version throws NullPointerException.
        return version.startsWith(GG9_PREFIX) || version.compareTo(VERSION_3_1_0) >= 0;
    }
}
