/*
 * Applies data storage migrations at startup while holding the distributed lock named
 * migration-lock. Migrations are split into one-shot and repeatable groups, each sorted by simple
 * class name. One-shot ones are recorded in the migration repository under that name and run only
 * if absent, while repeatable ones run on every start and are never recorded. Actions returned by
 * successful migrations run only after their whole group succeeds. With auto-migration off,
 * pending one-shot migrations produce a warning banner and, by default, a startup failure.
 */
package org.renvano.gmc.services;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.core.LockProvider;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.MigrationFailedException;
import org.renvano.gmc.distributed.lock.service.IgniteLockRegistry;
import org.renvano.gmc.distributed.lock.service.LockRegistry;
import org.renvano.gmc.dto.Migration;
import org.renvano.gmc.repositories.MigrationRepository;
import org.renvano.gmc.utils.Banner;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import static java.util.Comparator.comparing;
import static java.util.function.Function.identity;
import static org.renvano.gmc.utils.ExceptionUtils.doSafe;

/**
 * A service that applies data storage migrations.
 */
@Service
@DependsOn({"USERS_IGNITE", "METRICS_IGNITE", "TRACES_IGNITE", "COMPUTE_IGNITE"})
@Slf4j
@RequiredArgsConstructor
public class MigrationService {

    @Configuration
    public static class LockConfiguration {
        public static final String MIGRATION_LOCK_NAME = "MigrationDistributedLock";
        public static final String LOCK_NAME = "migration-lock";

        /**
         * @param lockProvider Lock provider.
         */
        @Bean(name = MIGRATION_LOCK_NAME)
        public LockRegistry distributedLock(LockProvider lockProvider) {
            return new IgniteLockRegistry(lockProvider, Duration.ofMinutes(45), Duration.ofSeconds(10));
        }
    }

    @Qualifier(LockConfiguration.MIGRATION_LOCK_NAME)
    private final LockRegistry lockRegistry;
    private final MigrationRepository migrationRepo;
    private final GccRepositoryProperties gccRepoProps;
    private final List<AbstractMigration> migrations;
    // Defaults to true, so a pending one-shot migration with auto-migration disabled aborts
    // startup unless this property is set to false.
    @Value("${control.shutdown.if-not-migrated:true}")
    private boolean shutdown;

    @PostConstruct
    public void migrate() {
        Lock migrationLock = lockRegistry.obtain(LockConfiguration.LOCK_NAME);

        log.info("Checking for migrations.");

        // Blocks until the lock is held, and the finally block releases it even when a migration
        // throws MigrationFailedException.
        migrationLock.lock();

        try {
            // One-shot migrations go first, then repeatable ones; a failure in the first call
            // leaves the try block, so the repeatable group is not run.
            migrateRepoMigrations(filterAndSort(migrations, false));
            migrateRepeatableMigrations(filterAndSort(migrations, true));

            log.info("Migration finished");
        }
        finally {
            migrationLock.unlock();
        }
    }

    /**
     * @param migrations New migrations.
     */
    void migrateRepoMigrations(List<AbstractMigration> migrations) {
        // On an empty repository every one-shot migration is recorded by class name with elapsed
        // time 0 without calling up(), so the filter below finds none of them new.
        if (!F.isEmpty(migrations) && migrationRepo.count() == 0) {
            long now = System.currentTimeMillis();

            for (AbstractMigration migration : migrations) {
                String ver = migration.getClass().getSimpleName();

                migrationRepo.save(ver, new Migration(ver, now, 0));
            }
        }

        // Filter out not applicable migrations.
        migrations = CollectionUtils.mapToList(migrations, onlyNewRepoMigrations(), identity());

        if (gccRepoProps.isAutoMigrateEnabled()) {
            if (!F.isEmpty(migrations)) {
                List<String> migrationNames = CollectionUtils.mapToList(migrations, m -> m.getClass().getSimpleName());

                log.info("Found new migrations: {}", migrationNames);

                // Order is lexical on the simple class name, so classes named M10 and M2 run as
                // M10 then M2, since '1' sorts before '2'. Each migration is saved only after its
                // up() returns, with its start time and elapsed millis, so a later failure leaves
                // the earlier ones recorded.
                List<Runnable> postMigrateActions =
                    migrations.stream()
                        // Run migrations in alphabetical order.
                        .sorted(comparing(m -> m.getClass().getSimpleName()))
                    .map(migration -> {
                        try {
                            String ver = migration.getClass().getSimpleName();

                            log.info("Executing migration: {}, description: {}", ver, migration.description());

                            long now = System.currentTimeMillis();

                            migration.up();

                            long elapsed = System.currentTimeMillis() - now;

                            migrationRepo.save(ver, new Migration(ver, now, elapsed));

                            return migration.getOnSuccessMigrationAction();
                        }
                        catch (Exception ex) {
                            // Any exception in this block aborts the stream, so later migrations
                            // and all collected post-migration actions are skipped.
                            throw new MigrationFailedException("Failed to execute migration: " +
                                migration.getClass().getSimpleName() + ", please restore your DB from backup " +
                                "or manually remove migration changes", ex);
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

                log.info("Executing post-migration actions...");

                // Reached only after every new migration has succeeded and been recorded.
                executePostMigrationActions(postMigrateActions);

                new Banner()
                    .add("Control Center has been updated.")
                    .add("Consider disabling automatic migrations by setting the following property:")
                    .add("control.repositories.auto-migrate-enabled=false")
                    .info(log);
            }
            else {
                log.warn("Consider disabling automatic migrations" +
                    " by setting the following property: control.repositories.auto-migrate-enabled=false");
            }
        }
        else if (!F.isEmpty(migrations)) {
            new Banner()
                .add("Migration of the Control Center data storage is required.")
                .add("Create a backup copy of the Control Center data storage.")
                .add("Enable migrations by setting the following property:")
                .add("control.repositories.auto-migrate-enabled=true")
                .add("Restart Control Center.")
                .warn(log);

            // Throwing here escapes migrate(), which Spring calls as @PostConstruct, so the
            // service bean fails to initialize.
            if (shutdown)
                throw new MigrationFailedException("Unable to start Control Center without data storage migration.");
        }
    }

    /**
     * @param migrations Migrations to apply.
     */
    void migrateRepeatableMigrations(List<AbstractMigration> migrations) {
        // Repeatable migrations are neither checked against nor saved to the repository, so every
        // one runs on each start; the first failure stops the rest and their post-migration
        // actions.
        List<Runnable> postMigrateActions =
                migrations.stream().map(migration -> {
                    try {
                        String ver = migration.getClass().getSimpleName();

                        log.info("Executing migration: {}, description: {}", ver, migration.description());

                        migration.up();

                        return migration.getOnSuccessMigrationAction();
                    }
                    catch (Exception ex) {
                        throw new MigrationFailedException("Failed to execute repeatable migration: " +
                                migration.getClass().getSimpleName(), ex);
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        log.info("Executing post-migration actions...");

        executePostMigrationActions(postMigrateActions);
    }

    /**
     * Execute post migration action.
     */
    private void executePostMigrationActions(List<Runnable> actions) {
        if (!F.isEmpty(actions)) {
            // The whole loop sits in one doSafe call whose handler logs the error; since forEach
            // stops at the first throw, actions after a failing one do not run.
            doSafe(() -> actions.forEach(Runnable::run), ex ->
                log.error("Failed to run post migration action", ex)
            );
        }
    }

    /**
     * @return Predicate that returns only new repo migrations.
     */
    private Predicate<AbstractMigration> onlyNewRepoMigrations() {
        // The repository key is the simple class name, so migration classes with the same simple
        // name in different packages share one record.
        return m -> !m.isRepeatable() && !migrationRepo.existsById(m.getClass().getSimpleName());
    }

    /**
     * @return Filtered and sorted migrations.
     */
    private List<AbstractMigration> filterAndSort(List<AbstractMigration> migrations, boolean repeatable) {
        // Returns a new list of the migrations whose repeatable flag equals the argument, ordered
        // by simple class name.
        return migrations.stream()
                .filter(m -> m.isRepeatable() == repeatable)
                .sorted(comparing(m -> m.getClass().getSimpleName()))
                .collect(Collectors.toList());
    }
}
