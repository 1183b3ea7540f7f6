/*
 * A migration step that empties the ShedLockCache on the users grid, removing every entry it holds
 * while leaving the cache itself in place.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Clean up all shedlocks.
 */
@Component
public class Version20230426 extends AbstractMigration {
    /** Constructor. */
    protected Version20230426(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> shedlockCache = ignite.cache("ShedLockCache");

        // When the lookup yields null there is nothing to clear, and the step ends without error;
        // otherwise clear() removes all entries.
        if (shedlockCache != null)
            shedlockCache.clear();
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Clean up all shedlocks.";
    }
}
