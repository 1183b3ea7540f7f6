package org.renvano.gmc.web;

public class StompDestinationPatterns {
    private static final String PATH_VARIABLE_PART_PTRN = "\\{.+?}"; // Non-Greedy
    /** Charts metrics */
    public static final String METRIC_DESCRIPTIONS   = "/metric-descriptions/{clusterId}";

    public static final String METRICS   = "/metrics/{clusterId}/{template}/{consistentId}";

    /** Full metrics pull from agent*/
    public static final String CLUSTER_METRICS_PULL  = "/agent/metrics/{clusterId}/pull";

    public static final String CLUSTER_ATTACHED  = "/agent/accounts/{clusterId}/attached";

    /** Incoming metrics */
    public static final String METRICS_ADD      = "/agent/metrics/add";

    /** Cluster topology*/
    public static final String CLUSTER_TOPOLOGY  = "/cluster/topology/{clusterId}";

    /** Cluster node configuration add */
    public static final String CLUSTER_NODE_CONFIGURATION_ADD = "/cluster/node-config/{clusterId}";

    /** Cluster node configuration */
    public static final String CLUSTER_NODE_CONFIGURATION = "/cluster/node-config/{clusterId}/{hashedConsistentId}";

    /** Cluster list */
    public static final String CLUSTER_LIST      = "/cluster/list";

    /** Save cluster info */
    public static final String CLUSTER_SAVE      = "/cluster/{clusterId}";

    /** Tracing configuration destination. */
    public static final String TRACING_CFG       = "/trace/configuration/{clusterId}";

    /** Tracing notification destination. */
    public static final String TRACING_NOTIFICATION  = "/trace/notification/{clusterId}/{filterId}";

    public static final String TRACING_SPAN_ADD  = "/trace/spans/{clusterId}/add";

    public static final String CLUSTER_ACTION = "/cluster/action/{clusterId}";

    public static final String EXPORT_QUERY = "/queries/exports/clusters/{clusterId}";

    public static final String CLUSTER_ACTION_BY_STATUS = "/cluster/action/{clusterId}/status/{status}";

    public static final String CLUSTER_ACTION_TASK_RESPONSE_DEST = "/cluster/action/task/{clusterId}";

    public static final String CLUSTER_ACTION_TASK_RESPONSE_BY_ID = "/cluster/action/task/{clusterId}/{responseId}";

    public static final String CLUSTER_ACTION_JOB_RESPONSE_DEST = "/cluster/action/job/{clusterId}";

    public static final String CLUSTER_ACTION_JOB_RESPONSE_BY_ID = "/cluster/action/job/{clusterId}/{responseId}";

    public static final String AGENT_CLUSTER_ACTION = "/agent/cluster/action/{clusterId}";

    public static final String CLUSTER_CACHES_INFO  = "/cluster/caches/{clusterId}";

    public static final String CLUSTER_CACHES_SQL_META  = "/cluster/caches/sql-meta/{clusterId}";

    public static final String CLUSTER_SNAPSHOTS  = "/cluster/snapshots/{clusterId}";

    public static final String CLUSTER_SNAPSHOT_OPERATION  = "/cluster/snapshot-operation/{clusterId}";

    public static final String CLUSTER_QUERY_EXPORT_STATUS = "/cluster/{clusterId}/queries/exports/status";

    public static final String LICENSE_INFO = "/admin/license-info";

    public static final String LICENSE_STATUS = "/license-status";

    public static final String GET_CLUSTER_TOKEN = "/agent/cluster/{clusterId}/token";

    public static final String CLUSTER_ALERTS_CONFIGURATION = "/cluster/alerts/{clusterId}";

    public static final String TEAM_LIST = "/teams";

    /**
     * @param ptrn Pattern.
     * @param args Path variable values.
     * @return Full destination pattern with path variables filled in.
     */
    public static String withTopicPrefix(String ptrn, Object... args) {
        return "/topic" + withArguments(ptrn, args);
    }

    /**
     * @param ptrn Pattern.
     * @param args Path variable values.
     * @return Full destination pattern with path variables filled in.
     */
    public static String withUserPrefix(String ptrn, Object... args) {
        return "/user" + withTopicPrefix(ptrn, args);
    }

    /**
     * @param ptrn Pattern.
     * @param args Path variable values.
     * @return Full destination pattern with path variables filled in.
     */
    public static String withAppPrefix(String ptrn, Object... args) {
        return "/app" + withArguments(ptrn, args);
    }

    /**
     * @param ptrn Pattern.
     * @param args Path variable values.
     * @return Full destination pattern with path variables filled in.
     */
    public static String withAgentPrefix(String ptrn, Object... args) {
        return withAppPrefix("/agent" + ptrn, args);
    }

    /** Replaces path variables in the pattern with the given arguments, in order. */
    static String withArguments(String ptrn, Object... args) {
        for (Object arg : args)
            ptrn = ptrn.replaceFirst(PATH_VARIABLE_PART_PTRN, arg.toString());

        return ptrn;
    }
}
