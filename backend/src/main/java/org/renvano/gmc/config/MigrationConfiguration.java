/*
 * Creates the migration service bean after the three Ignite beans named in DependsOn, then decides
 * at startup what to do with pending migrations. If the service reports pending ones and the
 * auto-migrate property is on, they run at once and a banner suggests turning the property off. If
 * the property is off, a warning banner explains how to enable it, and startup fails unless the
 * shutdown flag is false. With nothing pending, only a reminder is logged if auto-migrate is still
 * enabled.
 */
package org.renvano.gmc.config;

import java.util.List;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.MigrationFailedException;
import org.renvano.gmc.repositories.MigrationRepository;
import org.renvano.gmc.services.MigrationService;
import org.renvano.gmc.utils.Banner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Configurations for database migration
 */
@Configuration
public class MigrationConfiguration {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(MigrationConfiguration.class);

    /** Flag that signals that control center should be shutdown if pending migrations exist. */
    @Value("${control.shutdown.if-not-migrated: true}")
    private boolean shutdown;

    /**
     * @param props Configuration with repositories settings.
     * @param repo Migration repo.
     * @param migrations Migrations used for internal storage.
     */
    @Bean
    @DependsOn({"USERS_IGNITE", "METRICS_IGNITE", "TRACES_IGNITE"})
    public MigrationService migrationService(GccRepositoryProperties props,
        MigrationRepository repo,
        List<AbstractMigration> migrations) {

        MigrationService srvc = new MigrationService(repo, migrations);

        boolean migrationsEnabled = props.isAutoMigrateEnabled();

        if (srvc.hasMigrations()) {
            if (migrationsEnabled) {
                // This runs inside bean creation, so any exception thrown here propagates and
                // stops the application context from starting.
                srvc.migrateToLatestVersion();

                new Banner().add("Control Center has been updated.")
                    .add("Consider disabling automatic migrations by setting the following property:")
                    .add("control.repositories.auto-migrate-enabled=false")
                    .info(log);
            }
            else {
                new Banner().add("Migration of the Control Center internal data storage is required.")
                    .add("Create a backup copy of the Control Center data storage.")
                    .add("Enable migrations by setting the following property:")
                    .add("control.repositories.auto-migrate-enabled=true")
                    .add("Restart Control Center.")
                    .warn(log);

                // The flag defaults to true, so by default pending migrations with auto-migrate
                // disabled make bean creation fail and abort startup. Setting
                // control.shutdown.if-not-migrated=false lets the application start without
                // migrating.
                if (shutdown)
                    throw new MigrationFailedException("Unable to start Control Center without data storage migration.");
            }
        }
        else if (migrationsEnabled) {
            // Nothing is pending but auto-migrate is still on, so this only warns and the service
            // is still created.
            log.warn("Consider disabling automatic migrations by setting the following property: control.repositories.auto-migrate-enabled=false");
        }

        // Reached in every case except the shutdown throw.
        return srvc;
    }
}
