/*
 * Migration step that deletes Alert rows whose clusterId is absent from AttachedCluster, then
 * AlertEvent and TriggerContext rows whose alertId no longer matches an Alert.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Cleans up alerts for revoked clusters.
 */
@Slf4j
@Component
public class Version20250514 extends AbstractMigration {
    /**
     * @param ignite GccProxy
     */
    public Version20250514(GccProxy ignite) {
        super(ignite);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        try {
            // The alert delete must run first, so the two later statements also remove the events
            // and trigger contexts of the alerts it just deleted. No cache check comes before
            // these, and failures are logged at warn level.
            executeSql("DELETE FROM Alert WHERE clusterId NOT IN (SELECT DISTINCT clusterId FROM AttachedCluster);");
            executeSql("DELETE FROM AlertEvent WHERE alertId NOT IN (SELECT id FROM Alert);");
            executeSql("DELETE FROM TriggerContext WHERE alertId NOT IN (SELECT id FROM Alert);");
        }
        catch (IgniteSQLException ex) {
            log.warn("The migration was skipped due the following exception.", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Cleanup alerts for revoked clusters";
    }
}
