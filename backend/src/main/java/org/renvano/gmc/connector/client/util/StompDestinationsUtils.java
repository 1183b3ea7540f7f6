/*
 * Builds STOMP destination strings scoped to a cluster, and for SQL also to a query or cursor. The
 * earlier builders concatenate fixed "/app/connector/cluster/gg9" paths with UUIDs. The later ones
 * pass a template with a {clusterId} placeholder and the id to
 * StompDestinationPatterns.fromConnector, so their final form is decided there.
 */
package org.renvano.gmc.connector.client.util;

import static org.renvano.gmc.common.StompDestinationPatterns.fromConnector;

import java.util.UUID;

public class StompDestinationsUtils {

    /**
     * Base path shared by every concatenating builder below; the fromConnector templates do not
     * use it.
     */
    private static final String CLUSTER_PREFIX_DEST = "/app/connector/cluster/gg9";

    /**
     * These SQL segments start and end with slashes so ids can be glued in directly between them.
     */
    private static final String SQL_QUERY = "/sql/query/";

    private static final String SQL_CURSOR = "/sql/cursor/";

    private static final String SQL_PAGE = "/page";

    /**
     * Each of these prefixes ends in a slash so the cluster UUID follows directly. For example,
     * buildClusterInfoDest(id) gives "/app/connector/cluster/gg9/info/" followed by id.
     */
    private static final String CLUSTER_CONNECTION_DEST = CLUSTER_PREFIX_DEST + "/connection/";
    private static final String CLUSTER_INFO_DEST = CLUSTER_PREFIX_DEST + "/info/";
    private static final String CLUSTER_TOPOLOGY_DEST = CLUSTER_PREFIX_DEST + "/topology/";
    private static final String CLUSTER_GLOBAL_PARTITION_STATES_DEST = CLUSTER_PREFIX_DEST + "/global/partition/states/";
    private static final String CLUSTER_LOCAL_PARTITION_STATES_DEST = CLUSTER_PREFIX_DEST + "/local/partition/states/";
    private static final String CLUSTER_ZONES_DEST = CLUSTER_PREFIX_DEST + "/zones/";
    private static final String CLUSTER_TABLE_INFOS_DEST = CLUSTER_PREFIX_DEST + "/tables/";


    /**
     * Java string concatenation turns a null clusterId into the text "null" instead of failing.
     * The same holds for every concatenating builder here.
     */
    public static String buildClusterConnectionDest(UUID clusterId) {
        return CLUSTER_CONNECTION_DEST + clusterId;
    }

    public static String buildClusterInfoDest(UUID clusterId) {
        return CLUSTER_INFO_DEST + clusterId;
    }

    public static String buildClusterTopologyDest(UUID clusterId) {
        return CLUSTER_TOPOLOGY_DEST + clusterId;
    }

    public static String buildSqlExecute(UUID clusterId, UUID queryId) {
        // Here the cluster id comes right after the prefix, giving
        // "/app/connector/cluster/gg9/<clusterId>/sql/query/<queryId>".
        return CLUSTER_PREFIX_DEST + "/" + clusterId + SQL_QUERY + queryId;
    }

    public static String buildCursorFetch(UUID clusterId, UUID cursorId) {
        // Result shape: "/app/connector/cluster/gg9/<clusterId>/sql/cursor/<cursorId>/page".
        return CLUSTER_PREFIX_DEST + "/" + clusterId + SQL_CURSOR + cursorId + SQL_PAGE;
    }

    public static String buildClusterGlobalPartitionStatesDest(UUID clusterId) {
        return CLUSTER_GLOBAL_PARTITION_STATES_DEST + clusterId;
    }

    public static String buildClusterLocalPartitionStatesDest(UUID clusterId) {
        return CLUSTER_LOCAL_PARTITION_STATES_DEST + clusterId;
    }

    public static String buildClusterZonesDest(UUID clusterId) {
        return CLUSTER_ZONES_DEST + clusterId;
    }

    public static String buildClusterTableInfosDest(UUID clusterId) {
        return CLUSTER_TABLE_INFOS_DEST + clusterId;
    }

    public static String buildClusterSnapshotOperationsDest(UUID clusterId) {
        // From here on, fromConnector receives the template and the id and produces the
        // destination.
        return fromConnector("/cluster/gg9/snapshot/operations/{clusterId}", clusterId);
    }

    public static String buildClusterMetricInfosDest(UUID clusterId) {
        return fromConnector("/cluster/gg9/metric/infos/{clusterId}", clusterId);
    }

    public static String buildActionResponse() {
        // There is no placeholder, so this one destination serves every cluster alike.
        return fromConnector("/cluster/gg9/action/response");
    }

    public static String buildClusterRunningQueriesDest(UUID clusterId) {
        // Running-query and event templates do not sit under the "/cluster/gg9" path used by the
        // other templates.
        return fromConnector("/query/running-queries/{clusterId}/add", clusterId);
    }

    public static String buildClusterDeploymentUnitsDest(UUID clusterId) {
        return fromConnector("/cluster/gg9/{clusterId}/deployment/units", clusterId);
    }

    public static String buildClusterReplicationsDest(UUID clusterId) {
        return fromConnector("/cluster/gg9/{clusterId}/dcr/replications", clusterId);
    }

    public static String buildClusterEventsDest(UUID clusterId) {
        return fromConnector("/event/{clusterId}/add", clusterId);
    }
}
