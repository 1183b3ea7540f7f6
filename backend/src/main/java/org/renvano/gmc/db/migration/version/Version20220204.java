/*
 * Adds an indexed teamId UUID column to Alert and recreates clusterId as a fresh UUID column: its
 * index is dropped, the column is dropped and re-added, and the index is created again. Recreating
 * the column discards all existing clusterId values, which become null. An IgniteSQLException at
 * any step skips the rest and is logged as an already executed migration.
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
public class Version20220204 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220204(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update alerts.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            executeSql("ALTER TABLE Alert ADD COLUMN teamId UUID;");
            // There is no IF NOT EXISTS here, so on a rerun this statement, or the ADD COLUMN
            // before it, throws and all later steps are skipped.
            executeSql("CREATE INDEX alert_team_id_idx ON Alert (teamId);");
            // The index on clusterId is removed before the column it covers is dropped on the next
            // line.
            executeSql("DROP INDEX IF EXISTS alert_cluster_id_idx;");
            executeSql("ALTER TABLE Alert DROP COLUMN clusterId;");
            executeSql("ALTER TABLE Alert ADD COLUMN clusterId UUID;");
            executeSql("CREATE INDEX alert_cluster_id_idx ON Alert (clusterId)");
        }
        catch (IgniteSQLException ex) {
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }
}
