/*
 * Migration step that adds userName and basicAuthenticationToken VARCHAR columns to the
 * Ignite3Connection table with SQL, but only once Ignite3ConnectionCache is found.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds Ignite3Connection fields.
 */
@Component
@Slf4j
public class Version20241230 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20241230(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        // The check uses the cache name, not the table name; when the cache is absent the step
        // logs a warning and returns without running any SQL.
        if (tableNotExists(ignite, "Ignite3ConnectionCache")) {
            log.warn("Ignite3ConnectionCache does not exist, skip migration");

            return;
        }

        // IF NOT EXISTS lets the step rerun without error; an IgniteSQLException is caught and
        // logged only at debug level, so up() returns normally, and a failure on the first
        // statement leaves the second column unadded.
        try {
            executeSql("ALTER TABLE Ignite3Connection ADD COLUMN IF NOT EXISTS userName VARCHAR");
            executeSql("ALTER TABLE Ignite3Connection ADD COLUMN IF NOT EXISTS basicAuthenticationToken VARCHAR");
        }
        catch (IgniteSQLException ex) {
            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Enrich Ignite3Connection with fields.";
    }
}
