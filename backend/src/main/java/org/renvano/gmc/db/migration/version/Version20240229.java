/*
 * Creates a composite index on the status and startedAt columns of the SnapshotOperationInfo table
 * on the accounts database. Nothing runs when that cache does not exist.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240229.
 */
@Component
public class Version20240229 extends CacheSchemaMigration {
    /**
     * @param ignite Ignite instance.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    protected Version20240229(@Qualifier("USERS_IGNITE") GccProxy ignite, GccCacheProxyFactory cacheProxyFactory) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> snpOpInfoCache = ignite.cache(cacheName("SnapshotOperationInfo"));

        // A null proxy means the table is absent, so creating an index on it is skipped.
        if (snpOpInfoCache != null) {
            // Column order matters: the index serves lookups that filter on status and then range
            // or sort on startedAt. IF NOT EXISTS makes a repeated run a no-op.
            executeSql("CREATE INDEX IF NOT EXISTS snapshot_operation_status_started_at " +
                "ON SnapshotOperationInfo (status, startedAt);");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add index to Snapshot Operations table.";
    }
}
