package org.renvano.gmc.db.migration;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.internal.IgniteEx;

/**
 * Force re-login in case of structure update
 */
public abstract class ClearSessionsMigration extends AbstractMigration {

    public ClearSessionsMigration(IgniteEx ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        IgniteCache cache = ignite.cache("GccSessionCache");

        cache.clear();
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Cleaning user sessions.";
    }
}
