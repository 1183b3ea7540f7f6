/*
 * Migration whose up() drops six QuerySession indexes on the compute grid and, if the QuerySession
 * cache is found there, adds a clusterId index and a composite index with the newest start first.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Drop unused indexes and create some required.
 */
@Component
public class Version20230401 extends AbstractMigration {
    /** Target Ignite to drop and create indexes. */
    private final GccProxy computeIgnite;

    /** Constructor. */
    protected Version20230401(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        @Qualifier("COMPUTE_IGNITE") GccProxy computeIgnite
    ) {
        // The users grid goes to the base class, while every statement in up() runs on the compute
        // grid.
        super(ignite);

        this.computeIgnite = computeIgnite;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // IF EXISTS lets each drop pass on a grid where the index was never made, so the migration
        // can run again.
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_query;");
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_query_type;");
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_schema_name;");
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_started_at;");
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_duration;");
        executeSql(computeIgnite, "DROP INDEX IF EXISTS query_session_status;");

        GccCacheProxy<Object, Object> qryCache = computeIgnite.cache(cacheName("QuerySession"));

        // A null cache means there is no QuerySession table to index, so only the drops take
        // effect.
        if (qryCache != null) {
            executeSql(computeIgnite, "CREATE INDEX IF NOT EXISTS query_session_cluster_id" +
                " ON QuerySession (clusterId);");

            // Within this index, sessions with equal startedAt are ordered by globalQueryId
            // ascending.
            executeSql(computeIgnite, "CREATE INDEX IF NOT EXISTS query_session_started_at_desc_global_query_id" +
                " ON QuerySession (startedAt DESC, globalQueryId ASC) INLINE_SIZE 73;");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Drop unused indexes and create required.";
    }
}
