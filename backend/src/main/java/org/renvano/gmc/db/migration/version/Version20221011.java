/*
 * Runs the inherited tableMigration helper on the ClusterTopology table as the only step, passing
 * just the connection proxy and the table name.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Convert cache to persistent.
 */
@Component
public class Version20221011 extends CacheSchemaMigration {
    /** {@inheritDoc} */
    @Override public String description() {
        return "Convert the ClusterTopologyCache to persistent cache";
    }

    /**
     * @param mngIgnite Cluster connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    protected Version20221011(@Qualifier("USERS_IGNITE") GccProxy mngIgnite,
        GccCacheProxyFactory cacheProvider) {
        super(mngIgnite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // This overload gets no key or value mapper, so whatever rebuilding it does is decided
        // entirely inside CacheSchemaMigration.
        tableMigration(ignite, "ClusterTopology");
    }
}
