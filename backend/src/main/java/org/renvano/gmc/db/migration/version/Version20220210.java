/*
 * Adds a locked BOOLEAN column to Account and an index on it through the users Ignite client.
 * Neither statement uses IF NOT EXISTS, so on a second run the ADD COLUMN throws
 * IgniteSQLException, which is caught and logged as already executed.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Migration of Account cache. */
@Slf4j
@Component
public class Version20220210 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220210(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update users.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            // Existing accounts get null rather than false in locked, because neither a default
            // nor an update is applied.
            executeSql("ALTER TABLE Account ADD COLUMN locked BOOLEAN;");
            executeSql("CREATE INDEX account_locked_idx ON Account (locked)");
        }
        catch (IgniteSQLException ex) {
            // If only the index creation failed, the column stays added and the migration still
            // logs itself as skipped.
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }
}
