/*
 * Rebuilds the ClusterSession cache on the users Ignite proxy so that its keys become
 * ClusterSessionId objects while the stored values stay as they were.
 */
package org.renvano.gmc.db.migration.version;

import javax.cache.Cache;

import org.renvano.gmc.dto.ClusterSessionId;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recreates ClusterSession table with {@link ClusterSessionId} keys.
 */

@Component
public class Version20241111 extends CacheSchemaMigration {
    /**
     * @param userIgnite GccProxy
     * @param cacheProxyFactory Cache proxy factory
     */
    protected Version20241111(
        @Qualifier("USERS_IGNITE") GccProxy userIgnite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(userIgnite, cacheProxyFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        // The new key is built from each entry's value, not from its old key, by passing
        // copyToNewType the id and clusterId names; Cache.Entry::getValue carries each value over
        // unchanged.
        tableMigration(
            ignite,
            "ClusterSession",
            entry -> copyToNewType(ClusterSessionId.class, "id", "clusterId").apply(entry.getValue()),
            Cache.Entry::getValue
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        // Human-readable label for this migration step.
        return "Recreate ClusterSession table.";
    }
}
