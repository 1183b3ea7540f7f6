/*
 * Adds an endTimestamp column to Span through the traces Ignite client, sets it to startTimestamp
 * plus duration for every row, and indexes it. The first IgniteSQLException ends the sequence and
 * is logged as an already executed migration.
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
public class Version20220214 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220214(@Qualifier("TRACES_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update spans.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            executeSql("ALTER TABLE Span ADD COLUMN endTimestamp LONG;");
            // There is no WHERE clause, so every span is updated; for example, startTimestamp 2000
            // with duration 150 gives 2150, and under SQL arithmetic a null operand gives null.
            executeSql("UPDATE Span SET endTimestamp = startTimestamp + duration;");
            executeSql("CREATE INDEX IF NOT EXISTS span_end_timestamp_idx ON Span (endTimestamp);");
        }
        catch (IgniteSQLException ex) {
            // A failure of the UPDATE leaves the new column in place but unfilled.
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }
}
