/*
 * Migration step that adds connection columns to Ignite3ClusterInfo, copies each matching
 * Ignite3Connection row's values into them by id, then drops Ignite3Connection. The order is
 * required: the columns must exist before the UPDATE fills them, and the source table is dropped
 * only after the copy. Any IgniteSQLException stops the remaining statements and is logged only at
 * debug level.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds Ignite3ClusterInfo connection info fields.
 */
@Component
@Slf4j
public class Version20241231 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20241231(GccProxy ignite) {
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
            // New columns for Ignite3ClusterInfo table.
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS restUrl VARCHAR");
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS clientAddresses OTHER");
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS clientTlsEnabled BOOLEAN");
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS userName VARCHAR");
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS basicAuthenticationToken VARCHAR");

            // Migrate Ignite3Connection data into Ignite3ClusterInfo table.
            if (tableNotExists(ignite, "Ignite3ConnectionCache")) {
                log.warn("Ignite3ConnectionCache does not exist, skip migration");

                return;
            }
            executeSql(
                "UPDATE Ignite3ClusterInfo i SET " +
                "  restUrl = (SELECT CONCAT(c.protocol, '://', c.host, ':', c.port) FROM Ignite3Connection c WHERE c.id = i.id), " +
                "  clientAddresses = (SELECT c.clientAddresses FROM Ignite3Connection c WHERE c.id = i.id), " +
                "  clientTlsEnabled = (SELECT c.clientTlsEnabled FROM Ignite3Connection c WHERE c.id = i.id), " +
                "  userName = (SELECT c.userName FROM Ignite3Connection c WHERE c.id = i.id), " +
                "  basicAuthenticationToken = (SELECT c.basicAuthenticationToken FROM Ignite3Connection c WHERE c.id = i.id) " +
                "WHERE i.id IN (SELECT c.id FROM Ignite3Connection c)"
            );
            // Remove Ignite3Connection table.
            executeSql(ignite, "DROP TABLE IF EXISTS Ignite3Connection;");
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
        return "Enrich Ignite3ClusterInfoCache with connection info fields.";
    }
}
