/*
 * Holds a stored SQL query as returned to callers: the query text, its named parameters, the
 * default schema, the target node and three execution flags. Each setter stores its argument and
 * returns this, so a response can be filled in one chained expression. The class passes its own
 * type as the type argument of QueryResponse.
 */
package org.renvano.gmc.web.model.query.sql;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.QueryResponse;

/**
 * Unlike the update request, the query text here has only a not-null constraint and no length
 * limit.
 */
public class SqlQueryResponse extends QueryResponse<SqlQueryResponse> {

    /**
     * Query string.
     */
    @NotNull
    private String qry;

    /**
     * Query parameters.
     */
    private Map<String, Object> parameters;

    /**
     * Query default schema.
     */
    private String defaultSchema;

    /**
     * Cluster node consistent id to route query to.
     */
    private String selectedNodeConsistentId;

    /**
     * Whether distributed joins should be enabled for this query.
     */
    private boolean distributedJoins;

    /**
     * Enforce join order of tables in the query.
     */
    private boolean enforceJoinOrder;

    /**
     * Whether lazy query execution should be enabled for this query.
     */
    private boolean lazy;

    public String getQuery() {
        return qry;
    }

    /**
     * The not-null rule is not enforced by this setter; it only applies when a Bean Validation
     * validator is run on the object.
     */
    public SqlQueryResponse setQuery(String qry) {
        this.qry = qry;

        return this;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Stores the given map reference without copying, and accepts null because the field has no
     * constraint.
     */
    public SqlQueryResponse setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;

        return this;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public SqlQueryResponse setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;

        return this;
    }

    public String getSelectedNodeConsistentId() {
        return selectedNodeConsistentId;
    }

    public SqlQueryResponse setSelectedNodeConsistentId(String selectedNodeConsistentId) {
        this.selectedNodeConsistentId = selectedNodeConsistentId;

        return this;
    }

    public boolean isDistributedJoins() {
        return distributedJoins;
    }

    /**
     * The boolean options default to false until set, so a response built without these calls
     * reports every flag as off.
     */
    public SqlQueryResponse setDistributedJoins(boolean distributedJoins) {
        this.distributedJoins = distributedJoins;

        return this;
    }

    public boolean isEnforceJoinOrder() {
        return enforceJoinOrder;
    }

    public SqlQueryResponse setEnforceJoinOrder(boolean enforceJoinOrder) {
        this.enforceJoinOrder = enforceJoinOrder;

        return this;
    }

    public boolean isLazy() {
        return lazy;
    }

    public SqlQueryResponse setLazy(boolean lazy) {
        this.lazy = lazy;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SqlQueryResponse.class, this);
    }
}
