package org.renvano.gmc.query.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class QueryInfo {
    /**
     * Node-local query id that is unique within one node. Can not be null.
     */
    private long id;
    /**
     * Global query id that is unique within one cluster. Can no be null
     */
    private String globalQueryId;
    /**
     * Query message. Can not be null;
     */
    private String query;

    /**
     * Query type {@link QueryType}. Can not be null
     */
    private String queryType;
    /**
     * Schema name. Can not be null
     */
    private String schemaName;
    /**
     * Start time in milliseconds. Can not be null
     */
    private long startedAt;
    /**
     * Duration in milliseconds. Can be null if query is running.
     */
    @Nullable
    private Long duration;
    /**
     * A value indicating whether the query can be cancelled.
     */
    private boolean cancellable;
    /**
     * True if query is execute locally.
     */
    private boolean local;
    /**
     * True if query enforce join order of fields. Can not be null.
     * See {@link org.apache.ignite.cache.query.SqlFieldsQuery#setEnforceJoinOrder}.
     */
    private boolean enforceJoinOrder;
    /**
     * <tt>True</tt> if query is lazy.
     * <p>
     * Flag makes sense only for {@link SqlFieldsQuery}.
     *
     * @see SqlFieldsQuery#setLazy(boolean)
     */
    private boolean lazy;
    /**
     * <tt>True</tt> if query allows distributed joins.
     * <p>
     * Flag makes sense only for {@link SqlQuery}.
     *
     * @see SqlQuery#setDistributedJoins(boolean)
     */
    private boolean distributedJoins;

    /**
     * ID of node where the query is initiated. Can not be null
     */
    private UUID nodeId;

    /**
     * Status. Can not be null
     */
    private QueryInfoStatus status;

    /**
     * Text failed reason. If query execution failed, stores reason. Can be null
     */
    @Nullable
    private String failedReason;

    /**
     * Stacktrace. Can be null if no error was not raised
     */
    @Nullable
    private String stacktrace;

    /**
     * Query initiator ID.
     */
    private String queryInitiatorId;

    @Override
    public String toString() {
        return S.toString(QueryInfo.class, this);
    }
}
