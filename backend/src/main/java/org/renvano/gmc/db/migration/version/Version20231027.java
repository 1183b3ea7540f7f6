/*
 * A migration step that adds a type column to ResourceMetadata and an index on (type, createdAt),
 * but only when the table's cache exists.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Add field type to ResourceMetadata and index to search old resources.
 */
@Component
public class Version20231027 extends AbstractMigration {
    /** Constructor. */
    protected Version20231027(GccProxy ignite) {
        // The grid carries no qualifier, so Spring injects it by type alone.
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> rsrcMetadataCache = ignite.cache(cacheName("ResourceMetadata"));

        if (rsrcMetadataCache != null) {
            executeSql("ALTER TABLE ResourceMetadata ADD COLUMN IF NOT EXISTS " +
                    "type VARCHAR;");

            // The column is added first because the index names it; both statements use IF NOT
            // EXISTS, so a rerun changes nothing.
            executeSql("CREATE INDEX IF NOT EXISTS resource_metadata_type_created_at_idx" +
                    " ON ResourceMetadata (type, createdAt);");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add field type to ResourceMetadata and index to search old resources.";
    }
}
