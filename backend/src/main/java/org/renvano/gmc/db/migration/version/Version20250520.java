package org.renvano.gmc.db.migration.version;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.dto.cluster.ClusterAccountDto;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.services.alert.PredefinedAlertTemplates;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Adds predefined field to Alert, removes teamId and creates predefined alerts for existing clusters
 * whose clusterId equals teamId.
 */
@Slf4j
@Component
public class Version20250520 extends AbstractMigration {
    /**
     * Alert templates
     */
    private final PredefinedAlertTemplates templates;

    /**
     * @param ignite GccProxy
     * @param templates Alert templates
     */
    public Version20250520(GccProxy ignite, PredefinedAlertTemplates templates) {
        super(ignite);

        this.templates = templates;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void up() {
        if (!ignite.cacheNames().contains("AlertCache")) {
            log.warn("AlertCache does not exist, skip migration");

            return;
        }

        try {
            // Add new field - predefined.
            executeSql("ALTER TABLE Alert ADD COLUMN IF NOT EXISTS predefined BOOLEAN;");
            executeSql("UPDATE Alert SET predefined = false WHERE predefined is NULL;");

            // Removed field - teamId.
            executeSql("DROP INDEX IF EXISTS alert_team_id_idx;");
            executeSql("ALTER TABLE Alert DROP COLUMN IF EXISTS teamId;");

            // Get attached clusters whose clusterId equals teamId.
            List<UUID> clusterIds = executeSqlWithResult(
                ignite,
                "SELECT clusterId FROM AttachedCluster WHERE clusterId = teamId"
            ).stream().map(row -> (UUID)row.get(0)).toList();

            // Create alert for already existed and attached clusters.
            for (UUID clusterId : clusterIds) {
                templates.onClusterEvent(new Event(
                        ClusterEventType.CLUSTER_ATTACHED,
                        new ClusterAccountDto(clusterId, null))
                );
            }
        }
        catch (IgniteSQLException ex) {
            log.warn("The migration was skipped due the following exception.", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public String description() {
        return "Created predefined alerts for existing clusters";
    }
}
