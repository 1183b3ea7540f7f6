/*
 * Migration step that adds an act VARCHAR column to ActionRequest and an index named
 * action_request_act_idx over it, only when ActionRequestCache exists.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds column act to ActionRequest table.
 */
@Component
@Slf4j
public class Version20250515 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20250515(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        if (!ignite.cacheNames().contains("ActionRequestCache")) {
            log.warn("ActionRequestCache does not exist, skip migration");

            return;
        }

        // ADD COLUMN has no IF NOT EXISTS, unlike the other steps. If it throws, the CREATE INDEX
        // after it is never reached, and the exception is logged at warn level.
        try {
            // New column for ActionRequest table.
            executeSql("ALTER TABLE ActionRequest ADD COLUMN act VARCHAR;");

            // Index over new column.
            executeSql("CREATE INDEX IF NOT EXISTS action_request_act_idx ON ActionRequest (act);");
        }
        catch (IgniteSQLException ex) {
            log.warn("The migration was skipped due the following exception.", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Add column act to ActionRequest table";
    }
}
