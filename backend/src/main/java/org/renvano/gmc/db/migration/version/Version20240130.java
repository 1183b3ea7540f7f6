/*
 * Hands the SnapshotOperationInfo table to resetTable. It uses the accounts database proxy and the
 * cache factory that the parent constructor stores.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240130.
 *
 */
@Component
public class Version20240130 extends CacheSchemaMigration {
    /**
     * @param ignite Accounts database interface.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    protected Version20240130(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        // The USERS_IGNITE qualifier picks the accounts database proxy bean, so the inherited
        // ignite field used in up() points at that database and not at another Ignite client.
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        resetTable(ignite, cacheProxyFactory, "SnapshotOperationInfo");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate Snapshot Operation to add new fields and apply ttl.";
    }
}
