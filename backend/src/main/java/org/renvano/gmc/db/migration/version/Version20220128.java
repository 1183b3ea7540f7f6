/*
 * Moves TaskSession values from the createBy column to a new createdBy column, then drops createBy
 * and indexes createdBy. Before any SQL runs, it builds a TaskSession binary object that holds
 * only an id and never stores it, so that the type is registered in binary metadata; any failure
 * there is ignored. An IgniteSQLException from the SQL steps stops the remaining steps and is
 * logged as an already executed migration.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.dto.compute.TaskSession;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Version20220128 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220128(@Qualifier("COMPUTE_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update task sessions.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            // Need to call this to register default type in a binary metadata.
            try {
                // The built object is discarded; only the side effect of registering the
                // TaskSession type in binary metadata is needed.
                ignite.binary().builder(TaskSession.class.getName())
                    .setField("id", IgniteUuid.randomUuid())
                    .build();
            }
            catch (Exception ignored) {}

            executeSql("ALTER TABLE TaskSession ADD COLUMN createdBy VARCHAR;");
            // The copy has to run before the drop on the next line, otherwise the createBy values
            // would be lost.
            executeSql("UPDATE TaskSession SET createdBy = createBy WHERE createBy IS NOT NULL;");
            executeSql("ALTER TABLE TaskSession DROP COLUMN createBy;");
            // IF NOT EXISTS lets this step pass when the index is already present, but the earlier
            // ADD COLUMN has no such guard.
            executeSql("CREATE INDEX IF NOT EXISTS task_session_createdBy ON TaskSession (createdBy);");
        }
        catch (IgniteSQLException ex) {
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }
}
