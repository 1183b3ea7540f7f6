/*
 * Migration step that calls the inherited resetTable helper for GlobalPartitionStates, with the
 * proxy and cache proxy factory kept by the base class.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Resets GlobalPartitionStates table.
 */
@Slf4j
@Component
public class Version20250123 extends CacheSchemaMigration {
    /**
     * @param ignite GccProxy
     * @param cacheProxyFactory Cache proxy factory
     */
    public Version20250123(
        GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        // No @Qualifier is given, so Spring must resolve the GccProxy by type, unlike the
        // USERS_IGNITE proxy used by the GG9SnapshotInfo steps.
        super(ignite, cacheProxyFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        resetTable(ignite, cacheProxyFactory, "GlobalPartitionStates");
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Reset GlobalPartitionStates table.";
    }
}
