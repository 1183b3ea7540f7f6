/*
 * Migration step that adds a UUID connectorId column and a VARCHAR connectorName column to
 * Ignite3ClusterInfo, and skips the work when Ignite3ClusterInfoCache is absent.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds connectorId and connectorName to Ignite3ClusterInfo.
 */
@Component
@Slf4j
public class Version20250118 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20250118(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        if (tableNotExists(ignite, "Ignite3ClusterInfoCache")) {
            log.warn("Ignite3ClusterInfoCache does not exist, skip migration");

            return;
        }

        try {
            // Existing rows get null in both columns because nothing fills them. IF NOT EXISTS
            // lets a rerun pass. If the first statement throws, connectorName is not added and
            // up() still returns normally.
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS connectorId UUID");
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS connectorName VARCHAR");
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
        return "Add connectorId and connectorName to Ignite3ClusterInfo.";
    }
}
