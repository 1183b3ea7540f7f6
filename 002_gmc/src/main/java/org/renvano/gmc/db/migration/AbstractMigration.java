package org.renvano.gmc.db.migration;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.internal.processors.query.GridQueryProcessor;

/**
 * Proposed interface for custom migration
 */
public abstract class AbstractMigration {
    /** qryProcessor */
    protected final GridQueryProcessor qryProc;

    protected final IgniteEx ignite;

    protected AbstractMigration(IgniteEx ignite) {
        this.ignite = ignite;

        qryProc = ignite.context().query();
    }

    /**
     * Executes SQL statement and closes all resulting cursors.
     */
    protected void executeSql(String sql, Object... args) {
        SqlFieldsQuery sqlQry = new SqlFieldsQuery(sql);
        sqlQry.setArgs(args);

        qryProc.querySqlFields(sqlQry, true, false).forEach(QueryCursor::close);
    }

    /**
     * Executes changes to the database.
     */
    public abstract void up();

    /**
     * A human readable description of this migration.
     */
    public abstract String description();

    /**
     * @return Action to be executed in {@link org.renvano.gmc.services.MigrationService} after migration completion
     */
    public Runnable getOnSuccessMigrationAction() {
        return () -> {
        };
    }

    /**
     * @param cacheName Name of cache.
     */
    protected <K, V> IgniteCache<K, V> binaryCache(String cacheName) {
        return binaryCache(ignite, cacheName);
    }

    /**
     * @param ignite Ignite instance.
     * @param cacheName Name of cache.
     */
    protected <K, V> IgniteCache<K, V> binaryCache(IgniteEx ignite, String cacheName) {
        IgniteCache<K, V> cache = ignite.cache(cacheName);

        if (cache == null)
            throw new IllegalStateException(String.format("Cache not found [cacheName=%s]", cacheName));

        return cache.withKeepBinary();
    }
}
