/*
 * Adds a BOOLEAN column named encryptionEnabled to the CacheInfo table with a single SQL
 * statement.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Update cache info.
 * Add a column encryptionEnabled.
 */
@Component
public class Version20230314 extends AbstractMigration {
    /**
     * @param ignite Cluster connection proxy.
     */
    protected Version20230314(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The statement gives no DEFAULT clause, so under standard SQL, rows that already exist
        // hold NULL in the new column.
        executeSql("ALTER TABLE CacheInfo ADD COLUMN encryptionEnabled BOOLEAN;");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update cache info.";
    }
}
