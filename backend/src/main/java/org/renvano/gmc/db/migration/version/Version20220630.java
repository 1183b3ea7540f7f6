/*
 * Drops ShedLockCache on the users Ignite client and creates it again through
 * GccCacheProxyFactory, so the cache starts empty with the configuration the factory applies. The
 * destroy has to come first, because getOrCreateCache on its own would keep the existing cache.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Recreates the ShedLock cache. */
@Slf4j
@Component
public class Version20220630 extends AbstractMigration {
    /** Cache factory. */
    private final GccCacheProxyFactory cacheProvider;

    /**
     * @param ignite Ignite client.
     * @param cacheProvider Cache factory.
     */
    protected Version20220630(@Qualifier("USERS_IGNITE") GccProxy ignite, GccCacheProxyFactory cacheProvider) {
        super(ignite);

        this.cacheProvider = cacheProvider;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Nothing is caught here, so an exception from the destroy or the create propagates out of
        // up().
        ignite.destroyCache("ShedLockCache");

        cacheProvider.getOrCreateCache(ignite, "ShedLockCache");
    }

    /** {@inheritDoc}*/
    @Override public String description() {
        return "Recreate Shedlock cache.";
    }
}
