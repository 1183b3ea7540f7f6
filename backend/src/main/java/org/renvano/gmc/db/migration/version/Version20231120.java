/*
 * A migration step that adds four columns to the ScanQuery table: nodeConsistentId, partition,
 * keyFilterRegex and valueFilterRegex. It runs only when the table's cache exists.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Add fields to ScanQueryCache.
 */
@Component
public class Version20231120 extends AbstractMigration {
    /** Constructor. */
    protected Version20231120(GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> scanQryCache = ignite.cache(cacheName("ScanQuery"));

        // When the lookup returns null, none of the statements run.
        if (scanQryCache != null) {
            // Each column is added by its own statement with IF NOT EXISTS, so a column that is
            // already there is skipped without error and a rerun is harmless.
            executeSql("ALTER TABLE ScanQuery ADD COLUMN IF NOT EXISTS " +
                    "nodeConsistentId VARCHAR;");

            executeSql("ALTER TABLE ScanQuery ADD COLUMN IF NOT EXISTS " +
                    "partition INTEGER;");

            executeSql("ALTER TABLE ScanQuery ADD COLUMN IF NOT EXISTS " +
                    "keyFilterRegex VARCHAR;");

            executeSql("ALTER TABLE ScanQuery ADD COLUMN IF NOT EXISTS " +
                    "valueFilterRegex VARCHAR;");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add fields to ScanQueryCache.";
    }
}
