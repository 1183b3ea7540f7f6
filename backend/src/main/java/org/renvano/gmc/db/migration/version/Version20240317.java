/*
 * Runs tableMigration on the ClusterSession table using only the table name. Unlike the Account
 * migration, it supplies no key or value mapping functions.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Recreate cluster session table.
 *
 */
public class Version20240317 extends CacheSchemaMigration {
    /**
     * @param ignite Ignite instance.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    protected Version20240317(@Qualifier("USERS_IGNITE") GccProxy ignite, GccCacheProxyFactory cacheProxyFactory) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The inherited ignite field holds the USERS_IGNITE proxy passed to the constructor, so
        // the ClusterSession table is taken from the accounts database.
        tableMigration(ignite, "ClusterSession");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate Cluster Session table.";
    }
}
