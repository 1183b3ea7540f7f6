package org.renvano.gmc.common;

/**
 * Class for store all STOMP destination ptrns.
 */
public class StompDestinationPatterns {
    /** Application target prefix. */
    public static final String APP_PREFIX = "/app";
    /** Topic target prefix. */
    public static final String TOPIC_PREFIX = "/topic";
    /** User target prefix. */
    public static final String USER_PREFIX = "/user";
    /** Agent target prefix. */
    public static final String AGENT_PREFIX = "/agent";
    /** Connector target postfix. */
    public static final String CONNECTOR_SESSION_SUFFIX = "/session/{sessionToken}";
    /** Connector target prefix. */
    public static final String CONNECTOR_PREFIX = "/connector";
    /** System target prefix. */
    public static final String SYSTEM_PREFIX = "/system";

    /** Metric description. */
    public static final String METRIC_DESCRIPTIONS = "/metric-descriptions/{clusterId}";
    /** Metric name. */
    public static final String METRICS = "/metrics/{clusterId}/{template}/{condition}";
    /** Metrics pull. */
    public static final String CLUSTER_METRICS_PULL = "/metrics/{clusterId}/pull";
    /** Attached cluster. */
    public static final String CLUSTER_ATTACHED = "/agent/accounts/{clusterId}/attached";
    /** Metric add. */
    public static final String METRICS_ADD = "/metrics/add";
    /** Request features. */
    public static final String FEATURE_CONFIGURATION = "/agent/feature/{clusterId}";
    /** Cluster topology. */
    public static final String CLUSTER_TOPOLOGY = "/cluster/topology/{clusterId}";
    /** Cluster topology for GG9. */
    public static final String CLUSTER_GG9_TOPOLOGY = "/cluster/gg9/topology/{clusterId}";
    /** Node configurations save. */
    public static final String CLUSTER_NODE_CONFIGURATION_ADD = "/cluster/node-config/{clusterId}";
    /** Node configurations GET. */
    public static final String CLUSTER_NODE_CONFIGURATION = "/cluster/node-config/{clusterId}/{hashedConsistentId}";
    /** DR sender remote connections. */
    public static final String CLUSTER_SENDER_REMOTE_CONNECTIONS = "/cluster/{clusterId}/dr/sender/remote-connections";
    /** Cluster list. */
    public static final String CLUSTER_LIST = "/cluster/list";
    /** Connectors list. */
    public static final String CONNECTOR_LIST = "/connector/list";
    /** Cluster list. */
    public static final String GG9_CLUSTER_LIST = "/gg9/cluster/list";
    /** Cluster save. */
    public static final String CLUSTER_SAVE = "/cluster/{clusterId}";
    /** Cluster GG9 state. */
    public static final String CLUSTER_GG9_CONNECTION = "/cluster/gg9/connection/{clusterId}";
    /** Cluster GG9 info. */
    public static final String CLUSTER_GG9_INFO = "/cluster/gg9/info/{clusterId}";
    /** Action. */
    public static final String CONNECTOR_ACTION_REQUEST = "/cluster/action/request";
    /** Action response. */
    public static final String CONNECTOR_ACTION_RESPONSE = "/cluster/gg9/action/response";
    /** System vent on GG9 action response. */
    public static final String SYSTEM_CONNECTOR_ACTION_RESPONSE = "/system/cluster/gg9/action/response";
    /** Tracing configuration. */
    public static final String TRACING_CFG = "/trace/configuration/{clusterId}";
    /** Tracing notification. */
    public static final String TRACING_NOTIFICATION = "/trace/notification/{clusterId}/{filterId}";
    /** Span adding. */
    public static final String TRACING_SPAN_ADD = "/trace/spans/{clusterId}/add";
    /** Cluster actions. */
    public static final String CLUSTER_ACTION = "/cluster/action/{clusterId}";
    /** Query history export. */
    public static final String EXPORT_QUERY = "/queries/exports/clusters/{clusterId}";
    /** Cluster GG9 SQL query. */
    public static final String GG9_SQL_QUERY = "/cluster/gg9/{clusterId}/sql/query/{queryId}";
    /** Cluster GG9 SQL cursor page. */
    public static final String GG9_SQL_CURSOR_PAGE = "/cluster/gg9/{clusterId}/sql/cursor/{cursorId}/page";
    /** Cluster actions by status. */
    public static final String CLUSTER_ACTION_BY_STATUS = "/cluster/action/{clusterId}/status/{status}";
    /** Cluster actions: task response dest. */
    public static final String CLUSTER_ACTION_TASK_RESPONSE_DEST = "/cluster/action/task/{clusterId}";
    /** Cluster actions: task response by id. */
    public static final String CLUSTER_ACTION_TASK_RESPONSE_BY_ID = "/cluster/action/task/{clusterId}/{responseId}";
    /** Cluster actions: job response dest. */
    public static final String CLUSTER_ACTION_JOB_RESPONSE_DEST = "/cluster/action/job/{clusterId}";
    /** Cluster actions: job response by id. */
    public static final String CLUSTER_ACTION_JOB_RESPONSE_BY_ID = "/cluster/action/job/{clusterId}/{responseId}";
    /** Agent cluster actions. */
    public static final String AGENT_CLUSTER_ACTION = "/agent/cluster/action/{clusterId}";
    /** GG9 cluster global partition states. */
    public static final String GLOBAL_PARTITION_STATES = "/cluster/gg9/global/partition/states/{clusterId}";
    /** GG9 cluster local partition states. */
    public static final String LOCAL_PARTITION_STATES = "/cluster/gg9/local/partition/states/{clusterId}";
    /** GG9 cluster zones. */
    public static final String CLUSTER_ZONES = "/cluster/gg9/zones/{clusterId}";
    /** GG9 cluster table infos. */
    public static final String CLUSTER_TABLE_INFOS = "/cluster/gg9/tables/{clusterId}";
    /** Metric infos. */
    public static final String CLUSTER_METRIC_INFOS = "/cluster/gg9/metric/infos/{clusterId}";
    /** Caches info. */
    public static final String CLUSTER_CACHES_INFO = "/cluster/caches/{clusterId}";
    /** Caches meta for SQL schema. */
    public static final String CLUSTER_CACHES_SQL_META = "/cluster/caches/sql-meta/{clusterId}";
    /** GG9 snapshot operation. */
    public static final String CLUSTER_GG9_SNAPSHOT_OPERATIONS = "/cluster/gg9/snapshot/operations/{clusterId}";
    /** GG9 snapshots. */
    public static final String CLUSTER_GG9_SNAPSHOTS = "/cluster/gg9/snapshots/{clusterId}";
    /** Snapshots. */
    public static final String CLUSTER_SNAPSHOTS = "/cluster/snapshots/{clusterId}";
    /** Snapshot schedules. */
    public static final String CLUSTER_SNAPSHOT_SCHEDULES = "/cluster/snapshot-schedules/{clusterId}";
    /** Agent cluster snapshot operation. */
    public static final String AGENT_CLUSTER_SNAPSHOT_OPERATION = "/agent/cluster/snapshot-operation/{clusterId}";
    /** Snapshot operations count. */
    public static final String SNAPSHOT_OPERATION_COUNT = "/snapshots/{clusterId}/snapshot-operations";
    /** Snapshot operation. */
    public static final String SNAPSHOT_OPERATION = "/snapshots/{clusterId}/snapshot-operations/{operationId}";
    /** Cluster query export status. */
    public static final String CLUSTER_QUERY_EXPORT_STATUS = "/cluster/{clusterId}/queries/exports/status";
    /** License info. */
    public static final String LICENSE_INFO = "/admin/license-info";
    /** License status. */
    public static final String LICENSE_STATUS = "/license-status";
    /** Request token for cluster. */
    public static final String GET_CLUSTER_TOKEN = "/agent/cluster/{clusterId}/token";
    /** Cluster alerts configuration. */
    public static final String CLUSTER_ALERTS_CONFIGURATION = "/cluster/alerts/{clusterId}";
    /** Team list. */
    public static final String TEAM_LIST = "/teams";
    /** Compute task adding. */
    public static final String TASK_SESSION_ADD = "/compute/tasks/{clusterId}/add";
    /** Compute tasks count. */
    public static final String COMPUTE_TASKS_COUNT = "/compute/{clusterId}/task-sessions";
    /** Task session by id. */
    public static final String TASK_SESSION_BY_ID = "/compute/{clusterId}/task-sessions/{sessionId}";
    /** Running queries adding. */
    public static final String RUNNING_QUERIES_ADD = "/query/running-queries/{clusterId}/add";
    /** Events adding. */
    public static final String EVENTS_ADD = "/event/{clusterId}/add";
    /** Sql query session by id. */
    public static final String RUNNING_QUERY_BY_ID = "/cluster/gg9/{clusterId}/running-queries/{queryId}";
    /** Sql query sessions count. */
    public static final String RUNNING_QUERY_COUNT = "/cluster/gg9/{clusterId}/running-queries";
    /** Query session by id. */
    public static final String QUERY_SESSION_BY_ID = "/query/{clusterId}/running-queries/{globalQueryId}";
    /** Query sessions count. */
    public static final String QUERY_SESSIONS_COUNT = "/query/{clusterId}/running-queries";
    /** Subscription billing info. */
    public static final String SUBSCRIPTION_BILLING_INFO = "/billing/subscription";
    /** Request for saved compute sessions. */
    public static final String AGENT_PULL_TASK_SESSION = "/agent/compute/{clusterId}/pull/tasks";
    /** System task response. */
    public static final String SYSTEM_ACTION_TASK_RESPONSE = "/system/actions/task";
    /** System job response. */
    public static final String SYSTEM_ACTION_JOB_RESPONSE = "/system/actions/job";
    /** In-application notification. */
    public static final String IN_APP_NOTIFICATION = "/notifications";
    /** GG9 cluster deployment units. */
    public static final String CLUSTER_DEPLOYMENT_UNITS = "/cluster/gg9/{clusterId}/deployment/units";
    /** GG9 uploaded artifacts in GMC repository. */
    public static final String UPLOADED_ARTIFACTS = "/deployment/{clusterId}/uploaded-artifacts";
    /** GG9 workspace groups. */
    public static final String WORKSPACE_GROUPS = "/workspace/groups";
    /** Replications. */
    public static final String REPLICATIONS = "/cluster/gg9/{clusterId}/dcr/replications";
    /** Event count. */
    public static final String EVENT_COUNT = "/cluster/gg9/{clusterId}/events/count";

    /** Pathes variables url part. */
    private static final String PATH_VARIABLE_PART_PTRN = "\\{.+?}";

    /**
     * @param ptrn    Pattern to convert.
     * @param args Arguments for interpolating variables in template.
     * @return Interpolated format.
     */
    public static String withTopicPrefix(String ptrn, Object... args) {
        return TOPIC_PREFIX + withArguments(ptrn, args);
    }

    /**
     * @param ptrn    Pattern to convert.
     * @param args Arguments for interpolating variables in template.
     * @return Interpolated format.
     */
    public static String withUserPrefix(String ptrn, Object... args) {
        return USER_PREFIX + withTopicPrefix(ptrn, args);
    }

    public static String withAppPrefix(String ptrn, Object... args) {
        return APP_PREFIX + withArguments(ptrn, args);
    }

    /**
     * @param ptrn    Pattern to convert.
     * @param args Arguments for interpolating variables in template.
     * @return Interpolated format.
     */
    public static String withAgentPrefix(String ptrn, Object... args) {
        return withTopicPrefix(AGENT_PREFIX +  ptrn, args);
    }

    public static String fromConnector(String ptrn, Object... args) {
        return withAppPrefix(CONNECTOR_PREFIX + ptrn, args);
    }

    public static String toConnectorWithSessionToken(String ptrn, Object... args) {
        return withTopicPrefix(CONNECTOR_PREFIX + ptrn + CONNECTOR_SESSION_SUFFIX, args);
    }

    /**
     * @param ptrn    Pattern to convert.
     * @param args Arguments for interpolating variables in template.
     * @return Interpolated format.
     */
    public static String withArguments(String ptrn, Object... args) {
        for (Object arg: args) {
            ptrn = ptrn.replaceFirst(PATH_VARIABLE_PART_PTRN, arg.toString());
        }

        return ptrn;
    }
}
