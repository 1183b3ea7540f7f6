/*
 * Migration step that adds a LONG runningQueriesDuration column to Ignite3ClusterInfo, then sets
 * it to 0 wherever it is null, only when Ignite3ClusterInfoCache is present.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds runningQueriesDuration field to Ignite3ClusterInfo.
 */
@Component
@Slf4j
public class Version20250213 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20250213(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        // The presence check reads the proxy's cache names directly rather than calling
        // tableNotExists.
        if (!ignite.cacheNames().contains("Ignite3ClusterInfoCache")) {
            log.warn("Ignite3ClusterInfoCache does not exist, skip migration");

            return;
        }

        // The column is declared NOT NULL, and the follow-up UPDATE writes 0 into any row still
        // holding null, such as rows stored before the column existed; it must run second because
        // it names the new column.
        try {
            // Add new field
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS runningQueriesDuration LONG NOT NULL;");

            // Update existing entities
            executeSql("UPDATE Ignite3ClusterInfo SET runningQueriesDuration = 0 WHERE runningQueriesDuration is NULL;");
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
        return "Add runningQueriesDuration field to Ignite3ClusterInfo.";
    }
}
