package org.renvano.gmc.db.migration;

import java.util.List;

import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;

/**
 * Proposed interface for custom migration
 */
public abstract class AbstractMigration {
    /** Suffix of the cache name of a table. */
    private static final String CACHE_SUFFIX = "Cache";

    /** Ignite proxy the migration works with. */
    protected final GccProxy ignite;

    /** Whether the migration is executed on every start. */
    private final boolean repeatable;

    /**
     * @param ignite Ignite proxy.
     */
    protected AbstractMigration(GccProxy ignite) {
        this(ignite, false);
    }

    /**
     * @param ignite Ignite proxy.
     * @param repeatable Whether the migration is executed on every start.
     */
    protected AbstractMigration(GccProxy ignite, boolean repeatable) {
        this.ignite = ignite;
        this.repeatable = repeatable;
    }

    /**
     * Executes SQL statement and closes all resulting cursors.
     */
    protected void executeSql(String sql, Object... args) {
        executeSql(ignite, sql, args);
    }

    /**
     * Executes SQL statement on the given Ignite and closes the resulting cursor.
     *
     * @param ignite Ignite proxy.
     * @param sql SQL statement.
     * @param args Arguments.
     */
    protected void executeSql(GccProxy ignite, String sql, Object... args) {
        executeSqlWithResult(ignite, sql, args);
    }

    /**
     * Executes SQL statement on the given Ignite.
     *
     * @param ignite Ignite proxy.
     * @param sql SQL statement.
     * @param args Arguments.
     * @return Result rows.
     */
    protected List<List<?>> executeSqlWithResult(GccProxy ignite, String sql, Object... args) {
        SqlFieldsQuery sqlQry = new SqlFieldsQuery(sql);
        sqlQry.setArgs(args);

        return ignite.query(sqlQry).getAll();
    }

    /**
     * @param ignite Ignite proxy.
     * @param cacheName Cache name.
     * @return {@code True} if there is no cache (and table) with the given name.
     */
    protected boolean tableNotExists(GccProxy ignite, String cacheName) {
        return !ignite.cacheNames().contains(cacheName);
    }

    /**
     * @param tblName Table name.
     * @return Name of the cache holding the table.
     */
    protected static String cacheName(String tblName) {
        return tblName + CACHE_SUFFIX;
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
     * @return {@code True} if the migration is executed on every start.
     */
    public boolean isRepeatable() {
        return repeatable;
    }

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
    protected <K, V> GccCacheProxy<K, V> binaryCache(String cacheName) {
        return binaryCache(ignite, cacheName);
    }

    /**
     * @param ignite Ignite instance.
     * @param cacheName Name of cache.
     */
    protected <K, V> GccCacheProxy<K, V> binaryCache(GccProxy ignite, String cacheName) {
        GccCacheProxy<K, V> cache = ignite.cache(cacheName);

        if (cache == null)
            throw new IllegalStateException(String.format("Cache not found [cacheName=%s]", cacheName));

        return cache.withKeepBinary();
    }
}
