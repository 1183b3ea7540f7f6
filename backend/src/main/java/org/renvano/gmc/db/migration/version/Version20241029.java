/*
 * Migration step that passes the GG9SnapshotInfo table name to the inherited tableMigration
 * helper, using the GccProxy bean qualified as USERS_IGNITE; description() supplies the text
 * reported for this step.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recreates GG9SnapshotInfo table.
 */

@Component
public class Version20241029 extends CacheSchemaMigration {
    /**
     * @param userIgnite GccProxy
     * @param cacheProxyFactory Cache proxy factory
     */
    protected Version20241029(
        @Qualifier("USERS_IGNITE") GccProxy userIgnite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        // The proxy goes to the base class, and up() reads it back through the inherited ignite
        // field.
        super(userIgnite, cacheProxyFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        tableMigration(ignite, "GG9SnapshotInfo");
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Recreate GG9SnapshotInfo table.";
    }
}
