/*
 * Adds clientAddresses and clientTlsEnabled columns to the Ignite3Connection table. It checks
 * first that the backing cache exists, and a SQL error ends the migration quietly.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Version20241006 - add fields for client configuration view.
 *
 */
@Slf4j
@Component
public class Version20241006 extends AbstractMigration {
    /**
     * @param ignite Ignite instance.
     */
    public Version20241006(GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The existence check is done by tableNotExists on the cache name Ignite3ConnectionCache,
        // while the ALTER statements address the table Ignite3Connection.
        if (tableNotExists(ignite, "Ignite3ConnectionCache")) {
            log.warn("Ignite3ConnectionCache does not exist, skip migration");
            return;
        }

        try {
            // OTHER is the SQL type for an arbitrary Java object, so the addresses value is stored
            // as an object rather than as text. If this statement fails, the TLS column is not
            // added either.
            executeSql("ALTER TABLE Ignite3Connection ADD COLUMN IF NOT EXISTS clientAddresses OTHER");
            executeSql("ALTER TABLE Ignite3Connection ADD COLUMN IF NOT EXISTS clientTlsEnabled BOOLEAN");
        }
        catch (IgniteSQLException ex) {
            // A failure is logged only when debug logging is on, and up() still returns normally.
            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Enrich Ignite3Connection with client configuration fields.";
    }
}
