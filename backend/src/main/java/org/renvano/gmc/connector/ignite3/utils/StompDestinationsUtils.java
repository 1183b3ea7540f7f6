/*
 * Builds the STOMP destination strings the connector uses for each kind of cluster message, one
 * method per message type, keyed by the cluster's UUID. Most cluster-scoped destinations append
 * the id to a fixed path under the gg9 cluster prefix. The SQL query and cursor destinations
 * instead put the cluster id in the middle, with a query or cursor id after it. The remaining
 * methods pass a template with a {clusterId} placeholder to
 * StompDestinationPatterns.fromConnector.
 */
package org.renvano.gmc.connector.ignite3.utils;

import java.util.UUID;

import org.renvano.gmc.common.StompDestinationPatterns;

public class StompDestinationsUtils {
    /**
     * This is the root for every concatenated destination below; the template strings passed to
     * fromConnector do not contain it.
     */
    private static final String CLUSTER_PREFIX_DEST = "/app/connector/cluster/gg9";

    private static final String SQL_QUERY = "/sql/query/";
    
    private static final String SQL_CURSOR = "/sql/cursor/";
    
    private static final String SQL_PAGE = "/page";

    private static final String CLUSTER_CONNECTION_DEST = CLUSTER_PREFIX_DEST + "/connection/";

    private static final String CLUSTER_INFO_DEST = CLUSTER_PREFIX_DEST + "/info/";

    private static final String CLUSTER_TOPOLOGY_DEST = CLUSTER_PREFIX_DEST + "/topology/";

    private static final String CLUSTER_GLOBAL_PARTITION_STATES_DEST = CLUSTER_PREFIX_DEST + "/global/partition/states/";

    private static final String CLUSTER_LOCAL_PARTITION_STATES_DEST = CLUSTER_PREFIX_DEST + "/local/partition/states/";

    private static final String CLUSTER_ZONES_DEST = CLUSTER_PREFIX_DEST + "/zones/";

    private static final String CLUSTER_TABLE_INFOS_DEST = CLUSTER_PREFIX_DEST + "/tables/";

    /** @return Cluster connection destination. */
    public static String buildClusterConnectionDest(UUID clusterId) {
        // UUID.toString yields the hyphenated form, so the id adds 36 characters; a null id is
        // appended as the text "null" instead of failing.
        return CLUSTER_CONNECTION_DEST + clusterId;
    }

    /** @return Cluster info destination. */
    public static String buildClusterInfoDest(UUID clusterId) {
        return CLUSTER_INFO_DEST + clusterId;
    }

    /** @return Cluster topology destination. */
    public static String buildClusterTopologyDest(UUID clusterId) {
        return CLUSTER_TOPOLOGY_DEST + clusterId;
    }

    /** @return SQL execute destination. */
    public static String buildSqlExecute(UUID clusterId, UUID queryId) {
        // For cluster c and query q this yields /app/connector/cluster/gg9/c/sql/query/q.
        return CLUSTER_PREFIX_DEST + '/' + clusterId + SQL_QUERY + queryId;
    }

    /** @return Cursor fetch destination. */
    public static String buildCursorFetch(UUID clusterId, UUID cursorId) {
        // This uses the same cluster-then-id layout as the query destination, plus a trailing
        // /page segment, giving /app/connector/cluster/gg9/c/sql/cursor/k/page.
        return CLUSTER_PREFIX_DEST + '/' + clusterId + SQL_CURSOR + cursorId + SQL_PAGE;
    }

    /** Returns cluster global partition states destination. */
    public static String buildClusterGlobalPartitionStatesDest(UUID clusterId) {
        return CLUSTER_GLOBAL_PARTITION_STATES_DEST + clusterId;
    }

    /** Returns cluster local partition states destination. */
    public static String buildClusterLocalPartitionStatesDest(UUID clusterId) {
        return CLUSTER_LOCAL_PARTITION_STATES_DEST + clusterId;
    }

    /** Returns cluster zones destination. */
    public static String buildClusterZonesDest(UUID clusterId) {
        return CLUSTER_ZONES_DEST + clusterId;
    }

    /** Returns cluster table infos destination. */
    public static String buildClusterTableInfosDest(UUID clusterId) {
        return CLUSTER_TABLE_INFOS_DEST + clusterId;
    }
    
    /** Returns cluster snapshot operations destination. */
    public static String buildClusterSnapshotOperationsDest(UUID clusterId) {
        return StompDestinationPatterns.fromConnector("/cluster/gg9/snapshot/operations/{clusterId}", clusterId);
    }

    /** Returns cluster metric infos destination. */
    public static String buildClusterMetricInfosDest(UUID clusterId) {
        return StompDestinationPatterns.fromConnector("/cluster/gg9/metric/infos/{clusterId}", clusterId);
    }

    /** @return Action response destination. */
    public static String buildActionResponse() {
        // This takes no cluster id, so every cluster shares the one action-response destination.
        return StompDestinationPatterns.fromConnector("/cluster/gg9/action/response");
    }

    /** @return Cluster running queries destination. */
    public static String buildClusterRunningQueriesDest(UUID clusterId) {
        // This template sits under /query rather than /cluster/gg9 and ends with an /add segment
        // after the id.
        return StompDestinationPatterns.fromConnector("/query/running-queries/{clusterId}/add", clusterId);
    }

    /** @return Cluster deployment units destination. */
    public static String buildClusterDeploymentUnitsDest(UUID clusterId) {
        // Here the id comes before the trailing segments, unlike the snapshot and metric
        // templates, where it comes last.
        return StompDestinationPatterns.fromConnector("/cluster/gg9/{clusterId}/deployment/units", clusterId);
    }
    
    /** @return Cluster replications destination. */
    public static String buildClusterReplicationsDest(UUID clusterId) {
        return StompDestinationPatterns.fromConnector("/cluster/gg9/{clusterId}/dcr/replications", clusterId);
    }

}
