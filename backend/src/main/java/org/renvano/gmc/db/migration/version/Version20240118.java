/*
 * Rewrites every entry of the Account table on the accounts database through tableMigration. Keys
 * are passed through unchanged, and each value is re-encoded from its Java form.
 */
package org.renvano.gmc.db.migration.version;

import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240118.
 *
 */
@Component
public class Version20240118 extends CacheSchemaMigration {
    /**
     * @param ignite Accounts database interface.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    protected Version20240118(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        tableMigration(
            ignite,
            "Account",
            Cache.Entry::getKey,
            (Cache.Entry<BinaryObject, BinaryObject> entry) ->
                ignite.binary().toBinary(entry.getValue().deserialize())
        );
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate Account table.";
    }
}
