package org.renvano.gmc.dto.query;

import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Sql query model.
 *
 */
public class SqlQuery extends Query<SqlQuery> {
    /** SQL Query. */
    private String query;

    /** Parameters. */
    private Map<String, Object> parameters;

    /** Default schema. */
    private String defaultSchema;

    /** Selected node consistentId. */
    private String selectedNodeConsistentId;

    /** Distributed joins. */
    private boolean distributedJoins;

    /** Enforce join order. */
    private boolean enforceJoinOrder;

    /** Lazy result set. */
    private boolean lazy;

    /**
     * Get SQL Query.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Set SQL Query.
     *
     * @param qry SQL Query.
     */
    public SqlQuery setQuery(String qry) {
        this.query = qry;
        return this;
    }

    /**
     * Get parameters.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Set parameters.
     *
     * @param parameters New parameters.
     */
    public SqlQuery setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * Get Default schema.
     */
    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * Set Default schema.
     *
     * @param defaultSchema Default schema for query.
     */
    public SqlQuery setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
        return this;
    }

    /**
     * @return Selected node consistentId.
     */
    public String getSelectedNodeConsistentId() {
        return selectedNodeConsistentId;
    }

    /**
     * @param selectedNodeConsistentId Selected node consistentId.
     * @return {@code this} for chaining.
     */
    public SqlQuery setSelectedNodeConsistentId(String selectedNodeConsistentId) {
        this.selectedNodeConsistentId = selectedNodeConsistentId;
        return this;
    }

    /**
     * @return Distributed joins flag.
     */
    public boolean isDistributedJoins() {
        return distributedJoins;
    }

    /**
     * @param distributedJoins Distributed joins flag.
     * @return {@code this} for chaining.
     */
    public SqlQuery setDistributedJoins(boolean distributedJoins) {
        this.distributedJoins = distributedJoins;
        return this;
    }

    /**
     * @return Enforce join order flag.
     */
    public boolean isEnforceJoinOrder() {
        return enforceJoinOrder;
    }

    /**
     * @param enforceJoinOrder Enforce join order flag.
     * @return {@code this} for chaining.
     */
    public SqlQuery setEnforceJoinOrder(boolean enforceJoinOrder) {
        this.enforceJoinOrder = enforceJoinOrder;
        return this;
    }

    /**
     * @return Lazy result set flag.
     */
    public boolean isLazy() {
        return lazy;
    }

    /**
     * @param lazy Lazy result set flag.
     * @return {@code this} for chaining.
     */
    public SqlQuery setLazy(boolean lazy) {
        this.lazy = lazy;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SqlQuery.class, this, super.toString());
    }
}
