/*
 * Describes an edit to a stored SQL query: the text, named parameters, default schema, the node to
 * route it to, and flags for distributed joins, fixed join order and lazy execution. The Bean
 * Validation constraints on the fields are checked only when a validator runs on the object.
 * Setters return this so calls can be chained. The create request extends this class to add an id.
 */
package org.renvano.gmc.web.model.query.sql;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.QueryUpdateRequest;

/**
 * Passes its own type to QueryUpdateRequest as the type argument; subclasses keep that argument,
 * so chained setters they inherit still return SqlQueryUpdateRequest.
 */
public class SqlQueryUpdateRequest extends QueryUpdateRequest<SqlQueryUpdateRequest> {

    /**
     * Query string.
     */
    @NotNull
    @Size(max = 10000, message = "{err.too-long-sql-query}")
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

    public SqlQueryUpdateRequest setQuery(String qry) {
        this.qry = qry;

        return this;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Keeps the caller's map reference as is, so later changes to that map show through
     * getParameters.
     */
    public SqlQueryUpdateRequest setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;

        return this;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public SqlQueryUpdateRequest setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;

        return this;
    }

    public String getSelectedNodeConsistentId() {
        return selectedNodeConsistentId;
    }

    public SqlQueryUpdateRequest setSelectedNodeConsistentId(String selectedNodeConsistentId) {
        this.selectedNodeConsistentId = selectedNodeConsistentId;

        return this;
    }

    public boolean isDistributedJoins() {
        return distributedJoins;
    }

    public SqlQueryUpdateRequest setDistributedJoins(boolean distributedJoins) {
        this.distributedJoins = distributedJoins;

        return this;
    }

    public boolean isEnforceJoinOrder() {
        return enforceJoinOrder;
    }

    public SqlQueryUpdateRequest setEnforceJoinOrder(boolean enforceJoinOrder) {
        this.enforceJoinOrder = enforceJoinOrder;

        return this;
    }

    public boolean isLazy() {
        return lazy;
    }

    public SqlQueryUpdateRequest setLazy(boolean lazy) {
        this.lazy = lazy;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SqlQueryUpdateRequest.class, this);
    }
}
