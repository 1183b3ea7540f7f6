/*
 * Removes every entry from the IgniteSession cache, if it exists, while keeping the cache itself,
 * so all stored sessions are dropped.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migrate Spring sessions.
 */
@Component
@Slf4j
public class Version20230113 extends AbstractMigration {
    /**
     * @param ignite Cluster connection proxy.
     */
    protected Version20230113(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // cacheName turns the short name into the real cache name, and a null proxy is taken to
        // mean there is nothing to clear.
        GccCacheProxy<Object, Object> ses = ignite.cache(cacheName("IgniteSession"));

        if (ses != null)
            ses.clear();
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate Spring sessions.";
    }
}
