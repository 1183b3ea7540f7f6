/*
 * Adds a duration column to TaskSession through the compute Ignite client, fills it for finished
 * sessions as endedAt minus startedAt, and indexes it. The three statements run in order inside
 * one try, so an IgniteSQLException at any step skips the remaining steps and is logged as an
 * already executed migration.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Version20220117 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220117(@Qualifier("COMPUTE_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update task sessions.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            executeSql("ALTER TABLE TaskSession ADD COLUMN duration LONG;");
            // Rows with a null endedAt keep a null duration; for example, startedAt 1000 and
            // endedAt 4500 give a duration of 3500.
            executeSql("UPDATE TaskSession SET duration = endedAt - startedAt WHERE endedAt IS NOT NULL;");
            executeSql("CREATE INDEX IF NOT EXISTS task_session_duration ON TaskSession (duration);");
        }
        catch (IgniteSQLException ex) {
            // Only IgniteSQLException lands here; the exception itself is logged at debug level
            // only.
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }
}
