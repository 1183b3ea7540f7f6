/*
 * Hands the Ignite3Connection table to resetTable. It uses the accounts database proxy and the
 * cache factory held by the parent class.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240908.
 */
@Slf4j
@Component
public class Version20240908 extends CacheSchemaMigration {
    /**
     * @param ignite Accounts database interface.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    public Version20240908(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The ignite argument is the USERS_IGNITE proxy given to the parent constructor, so the
        // reset applies to the accounts database copy of Ignite3Connection.
        resetTable(ignite, cacheProxyFactory, "Ignite3Connection");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Ignite3Connection migration.";
    }
}
