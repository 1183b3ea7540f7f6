/*
 * Empties and then drops the IgniteSessionCache cache when it exists. After the migration, no
 * stored user session survives.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Clean sessions.
 *
 */
@Component
public class Version20240604 extends AbstractMigration {
    /**
     * @param ignite Ignite instance.
     */
    public Version20240604(GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        String sesCacheName = "IgniteSessionCache";

        // The cache name is used as given, without cacheName(), and a null result means there is
        // nothing to clean.
        GccCacheProxy<Object, Object> sesCache = ignite.cache(sesCacheName);

        if (sesCache != null) {
            // Entries are cleared before the cache itself is destroyed, so the data is gone even
            // if the destroy call fails.
            sesCache.clear();

            ignite.destroyCache(sesCacheName);
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Cleaning user sessions.";
    }
}
