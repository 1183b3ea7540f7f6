/*
 * A migration step that adds a banType column to the WebsocketRateSessionState table and then sets
 * it to LIMIT on every existing row.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Add WebsocketRateSessionState.banType column.
 */
@Component
public class Version20230825 extends AbstractMigration {

    /** Constructor. */
    protected Version20230825(GccProxy ignite) {
        // The grid carries no qualifier, so Spring resolves the injected GccProxy by type alone.
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> sesStateCache = ignite.cache(cacheName("WebsocketRateSessionState"));

        // The two statements run only when the cache lookup finds the cache; the ALTER must come
        // first because the UPDATE writes the new column.
        if (sesStateCache != null) {
            executeSql("ALTER TABLE " + "WebsocketRateSessionState" +
                " ADD COLUMN IF NOT EXISTS banType varchar;");

            // All existing bans are just limits.
            executeSql("UPDATE " + "WebsocketRateSessionState" +
                " SET banType = 'LIMIT';");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add WebsocketRateSessionState.banType column.";
    }
}
