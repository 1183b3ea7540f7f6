/*
 * Migration that, when the Ignite3ClusterInfo cache exists, alters its table through SQL to add a
 * boolean connected column and drop two old columns.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * - Add the connected column to Ignite3ClusterInfo and drop the isActive and isPersistenceEnabled columns
 */
@Slf4j
@Component
public class Version20240902 extends AbstractMigration {

    public Version20240902(GccProxy ignite) {
        super(ignite);
    }

    @Override
    public void up() {
        // Without the cache there is no table to alter, so the migration returns after only a
        // warning.
        if (!ignite.cacheNames().contains("Ignite3ClusterInfo")) {
            log.warn("Ignite3ClusterInfoCache does not exist, skip migration");
            return;
        }

        try {
            // Statements run in order; if one throws IgniteSQLException the later ones are not
            // attempted, e.g. a failing ADD skips both drops.
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN connected BOOLEAN");
            executeSql("ALTER TABLE Ignite3ClusterInfo DROP COLUMN isActive");
            executeSql("ALTER TABLE Ignite3ClusterInfo DROP COLUMN isPersistenceEnabled");
        }
        catch (IgniteSQLException ex) {
            // The exception is logged only when debug is enabled, so up returns normally either
            // way.
            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String description() {
        return "Migrate old Ignite3ClusterInfo entries.";
    }
}
