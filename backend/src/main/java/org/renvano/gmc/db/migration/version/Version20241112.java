/*
 * Migration step that calls the inherited resetTable helper for GG9SnapshotInfo, giving it both
 * the USERS_IGNITE proxy and the cache proxy factory kept by the base constructor.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Resets GG9SnapshotInfo table.
 */
@Slf4j
@Component
public class Version20241112 extends CacheSchemaMigration {
    /**
     * @param ignite GccProxy
     * @param cacheProxyFactory Cache proxy factory
     */
    public Version20241112(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(ignite, cacheProxyFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        // Unlike tableMigration, resetTable also takes cacheProxyFactory, which is why this class
        // takes the factory in its constructor.
        resetTable(ignite, cacheProxyFactory, "GG9SnapshotInfo");
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Reset GG9SnapshotInfo table.";
    }
}
