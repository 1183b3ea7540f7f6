/*
 * Copies a QueryInfo into a flat record tagged with the owning cluster's UUID, and normalises the
 * duration and the query type on the way in. Lombok @Data with chained accessors supplies getters,
 * setters returning this, equals and hashCode. The @QueryEntity annotation lets Querydsl generate
 * a query type for filtering on these fields. toString is routed through Ignite's S helper instead
 * of Lombok's version.
 */
package org.renvano.gmc.query.dto;

import static org.renvano.gmc.query.dto.QueryInfoStatus.CANCELED;
import static org.renvano.gmc.query.dto.QueryInfoStatus.FAILED;
import static org.renvano.gmc.query.dto.QueryInfoStatus.FINISHED;
import static org.renvano.gmc.query.dto.QueryInfoType.SQL;
import static org.renvano.gmc.query.dto.QueryInfoType.SQL_FIELDS;

import com.querydsl.core.annotations.QueryEntity;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

@QueryEntity
@Data
@Accessors(chain = true)
public class QuerySession {
    /**
     * Statuses after which a query is over; the constructor reads this set to decide whether a
     * missing or zero duration must be raised.
     */
    public static final Set<QueryInfoStatus> TERMINAL_STATES = Set.of(FINISHED, FAILED, CANCELED);

    private long id;
    private String globalQueryId;
    private UUID clusterId;
    private String query;
    private QueryInfoType queryType;
    private String schemaName;
    private long startedAt;
    @Nullable private Long duration;
    private boolean cancellable;
    private boolean local;
    private boolean enforceJoinOrder;
    private boolean lazy;
    private boolean distributedJoins;
    private UUID nodeId;
    private QueryInfoStatus status;
    @Nullable private String failedReason;
    @Nullable private String stacktrace;
    private String queryInitiatorId;

    public QuerySession(final UUID clusterId, final QueryInfo meta) {
        id = meta.getId();
        globalQueryId = meta.getGlobalQueryId();
        this.clusterId = clusterId;
        query = meta.getQuery();
        schemaName = meta.getSchemaName();
        startedAt = meta.getStartedAt();
        // Example: a FAILED query reporting null or 0 gets 1, while a RUNNING or other
        // non-terminal query keeps whatever was reported, null included.
        final Long duration = meta.getDuration();
        // A query in a terminal state always gets a non-zero duration.
        this.duration = TERMINAL_STATES.contains(meta.getStatus()) && (duration == null || duration == 0) ? Long.valueOf(1L) : duration;
        cancellable = meta.isCancellable();
        local = meta.isLocal();
        enforceJoinOrder = meta.isEnforceJoinOrder();
        lazy = meta.isLazy();
        distributedJoins = meta.isDistributedJoins();
        nodeId = meta.getNodeId();
        status = meta.getStatus();
        failedReason = meta.getFailedReason();
        stacktrace = meta.getStacktrace();
        queryInitiatorId = meta.getQueryInitiatorId();
        // isValidEnum is false for a null or unrecognised name, so valueOf is reached only with a
        // valid constant and cannot throw; anything else becomes UNKNOWN.
        final QueryInfoType type = EnumUtils.isValidEnum(QueryInfoType.class, meta.getQueryType()) ?
            QueryInfoType.valueOf(meta.getQueryType()) : QueryInfoType.UNKNOWN;
        // Plain SQL queries are reported as SQL fields queries.
        queryType = type == SQL ? SQL_FIELDS : type;
    }

    @Override
    public String toString() {
        return S.toString(QuerySession.class, this);
    }
}
