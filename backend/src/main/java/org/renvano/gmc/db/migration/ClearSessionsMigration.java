/*
 * Empties the session cache when run, so stored user sessions are dropped and users must log in
 * again; concrete subclasses inherit this step.
 */
package org.renvano.gmc.db.migration;

import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;

/**
 * Force re-login in case of structure update
 */
public abstract class ClearSessionsMigration extends AbstractMigration {

    public ClearSessionsMigration(GccProxy ignite) {
        // The one-argument constructor passes false for repeatable, so this migration is not
        // marked to run on every start.
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> cache = ignite.cache("GccSessionCache");

        cache.clear();
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Cleaning user sessions.";
    }
}
