/*
 * Adds a runningQueriesEnabled flag column to the FeatureConfiguration SQL table on the accounts
 * database and turns it on for every existing row. The migration does anything only when the
 * FeatureConfiguration cache is found.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20231210.
 *
 */
@Component
public class Version20231210 extends CacheSchemaMigration {
    /**
     * @param ignite Ignite instance.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    protected Version20231210(@Qualifier("USERS_IGNITE") GccProxy ignite, GccCacheProxyFactory cacheProxyFactory) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> featureConfigurationCache = ignite
            .cache(cacheName("FeatureConfiguration"));

        // A null proxy means the cache was never created, so both statements are skipped rather
        // than failing on a missing table.
        if (featureConfigurationCache != null) {
            // IF NOT EXISTS lets this statement succeed when the column is already there, for
            // example after a partial earlier run.
            executeSql("ALTER TABLE FeatureConfiguration ADD COLUMN IF NOT EXISTS runningQueriesEnabled BOOLEAN;");

            // Enable this option for all existing accounts.
            executeSql("UPDATE FeatureConfiguration SET runningQueriesEnabled = true;");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add runningQueriesEnabled to FeatureConfiguration.";
    }
}
