/*
 * Migration step that deletes every HealthReport row whose CLUSTERID matches an id in
 * Ignite3ClusterInfo, run only when HealthReportCache exists.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Deletes health reports for Apache Ignite 3.x/RenvaNo 9.x clusters.
 */
@Component
@Slf4j
public class Version20250403 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20250403(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        if (!ignite.cacheNames().contains("HealthReportCache")) {
            log.warn("HealthReportCache does not exist, skip migration");

            return;
        }

        try {
            // Reports for clusters absent from Ignite3ClusterInfo are kept. Only HealthReportCache
            // is checked beforehand, and any IgniteSQLException from this statement is logged only
            // at debug level.
            executeSql("DELETE FROM HealthReport WHERE CLUSTERID IN (SELECT n.id FROM Ignite3ClusterInfo n);");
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
        return "Remove incorrect health reports for Apache Ignite 3.x/RenvaNo 9.x clusters";
    }
}
