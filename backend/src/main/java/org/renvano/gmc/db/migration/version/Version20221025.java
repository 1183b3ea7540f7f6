/*
 * Destroys the cache resolved from the short name GccSession, which drops every session stored in
 * it, but only when that cache exists.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migrate outdated sessions.
 */
@Component
@Slf4j
public class Version20221025 extends AbstractMigration {
    /**
     * @param usersIgnite Cluster connection proxy.
     */
    protected Version20221025(@Qualifier("USERS_IGNITE") GccProxy usersIgnite) {
        super(usersIgnite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate outdated Spring sessions.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        String sesCacheName = cacheName("GccSession");
        // Because of the null check, destroyCache is only called for a cache that the proxy
        // actually returned.
        if (ignite.cache(sesCacheName) != null)
            ignite.destroyCache(sesCacheName);
    }
}
