package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migration to add the affinity key to TeamMember for supporting an optimal join with Team.
 */
@Component
public class Version20230306 extends CacheSchemaMigration {
    /**
     * @param userIgnite Cluster connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    protected Version20230306(@Qualifier("USERS_IGNITE") GccProxy userIgnite, GccCacheProxyFactory cacheProvider) {
        super(userIgnite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        tableMigration(ignite, "TeamMember");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add the affinity key to TeamMember for supporting an optimal join with Team.";
    }
}
