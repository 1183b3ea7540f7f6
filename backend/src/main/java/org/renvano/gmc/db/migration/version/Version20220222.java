/*
 * Empties GccSessionCache on the users Ignite client, first logging how many entries it held.
 * There is no error handling, so an exception from size() or clear() propagates out of up().
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Migration of web session cache. */
@Slf4j
@Component
public class Version20220222 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220222(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc}*/
    @Override public void up() {
        // Object key and value types are enough because the entries are only counted and cleared,
        // never read.
        GccCacheProxy<Object, Object> cache = ignite.cache("GccSessionCache");

        // The size is read before the clear; entries added between the two calls are cleared but
        // not counted.
        log.info("Number of sessions to clear: " + cache.size());
        cache.clear();
    }

    /** {@inheritDoc}*/
    @Override public String description() {
        return "Clear non compatible sessions.";
    }
}
