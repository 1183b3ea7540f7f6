/*
 * Shared mapping definitions for the connector: Ignite table mappers that bind result columns to
 * Zone and LicenseView fields, a marker prefix that tags and recognises internal SQL statements,
 * and converters from REST partition-state responses to the application's own partition DTOs.
 */
package org.renvano.gmc.connector.ignite3.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.rest.client.model.GlobalPartitionStateResponse;
import org.apache.ignite.rest.client.model.LocalPartitionStateResponse;
import org.apache.ignite3.table.mapper.Mapper;
import org.renvano.gmc.connector.ignite3.dto.LicenseView;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionState;
import org.renvano.gmc.dto.gg9.table.LocalPartitionState;
import org.renvano.gmc.dto.gg9.table.Zone;

public class MapperUtils {
    /**
     * Arguments come in field-then-column pairs, so the Zone field zoneName is filled from column
     * NAME and isDefault from IS_DEFAULT_ZONE.
     */
    public static final Mapper<Zone> ZONES_MAPPER = Mapper.builder(Zone.class)
        .map("zoneName", "NAME", 
            "partitions", "PARTITIONS", 
            "replicas", "REPLICAS", 
            "autoAdjustScaleUp", "DATA_NODES_AUTO_ADJUST_SCALE_UP", 
            "autoAdjustScaleDown", "DATA_NODES_AUTO_ADJUST_SCALE_DOWN", 
            "nodesFilter", "DATA_NODES_FILTER", 
            "isDefault", "IS_DEFAULT_ZONE")
        .build();

    public static final Mapper<LicenseView> LICENSE_MAPPER = Mapper.builder(LicenseView.class)
        .map("limitsCfg", "LIMITS",
            "features", "FEATURES",
            "edition", "EDITION")
        .build();

    /**
     * The prefix is a SQL block comment, so the tagged statement still runs unchanged; the
     * trailing space keeps it apart from the statement text.
     */
    private static final String INTERNAL_QUERY_PREFIX = "/* CC_INTERNAL */ ";

    /** 
     * Marks query as internal.
     */ 
    public static String toInternalQuery(String stmt) {
        return INTERNAL_QUERY_PREFIX + stmt;
    }

    /** Checks whether the query is marked as internal. */
    public static boolean isInternalQuery(String stmt) {
        // Null or blank input returns false; the prefix must start the string exactly, so a
        // statement with whitespace before the comment is not recognised.
        return StringUtils.isNotBlank(stmt) && stmt.startsWith(INTERNAL_QUERY_PREFIX);
    }

    /**
     * Maps local partition states to own entity.
     *
     * @param lps Local partition state.
     * @return Mapped local partition state
     */
    public static LocalPartitionState mapLocalPartitionStates(LocalPartitionStateResponse lps) {
        // Unlike the global form, the local state also carries the node name and estimated row
        // count; the response's state is stored as partitionState.
        return new LocalPartitionState()
            .setPartitionId(lps.getPartitionId())
            .setNodeName(lps.getNodeName())
            .setEstimatedRows(lps.getEstimatedRows())
            .setSchemaName(lps.getSchemaName())
            .setTableName(lps.getTableName())
            .setZoneName(lps.getZoneName())
            .setPartitionState(lps.getState());
    }

    /**
     * Maps global partition states to own entity.
     *
     * @param gps Global partition state.
     * @return Mapped global partition state
     */
    public static GlobalPartitionState mapGlobalPartitionStates(GlobalPartitionStateResponse gps) {
        return new GlobalPartitionState()
            .setPartitionId(gps.getPartitionId())
            .setSchemaName(gps.getSchemaName())
            .setTableName(gps.getTableName())
            .setZoneName(gps.getZoneName())
            .setPartitionState(gps.getState());
    }
}
