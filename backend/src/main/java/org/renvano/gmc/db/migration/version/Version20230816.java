/*
 * A migration step that recreates the AttachedCluster table on the users grid by calling the base
 * class's tableMigration, with no key or value mapping.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recreate AttachedCluster table.
 */
@Component
public class Version20230816 extends CacheSchemaMigration {
    /** Constructor. */
    protected Version20230816(
        @Qualifier("USERS_IGNITE") GccProxy userIgnite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(userIgnite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Here ignite is the users grid that the constructor passed to super.
        tableMigration(ignite, "AttachedCluster");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate AttachedCluster table.";
    }
}
