/*
 * Adds a NOT NULL `type` column to the Team table through SQL, then rewrites every TeamCache
 * entry. The boolean `personal` field becomes a `TeamType` enum field, and entries that have
 * neither field are removed. Every account is then passed to the team service. If the column
 * already exists, the ALTER throws `IgniteSQLException` and the data steps are skipped. The
 * `personal` column is dropped only by the action returned for after a successful migration.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.UUID;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.repository.AccountsRepository;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The migration to update the Team cache to the case when the team can be global.
 */
@Slf4j
@Component
public class Version20210315 extends AbstractMigration {
    /** The accounts repository. */
    private final AccountsRepository accRepo;

    /** The team service. */
    private final TeamService teamSrvc;

    /**
     * Creates migration.
     *
     * @param ignite The ignite client.
     * @param accRepo The accounts repository.
     * @param teamSrvc The team service.
     */
    protected Version20210315(@Qualifier("USERS_IGNITE") GccProxy ignite, AccountsRepository accRepo,
                              TeamService teamSrvc) {
        super(ignite);

        this.accRepo = accRepo;
        this.teamSrvc = teamSrvc;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        try {
            // This must run first: on a re-run the column already exists, so the ALTER throws and
            // control jumps to the catch below. That leaves already-converted data untouched.
            executeSql("ALTER TABLE Team ADD COLUMN type OTHER NOT NULL");

            GccCacheProxy<UUID, BinaryObject> teamCache = binaryCache("TeamCache");
            // Used only to build the enum value stored in the new `type` field.
            IgniteBinary binary = ignite.binary();

            try (QueryCursor<Cache.Entry<UUID, BinaryObject>> cur = teamCache.query(new ScanQuery<>());
                 BufferedCacheWriter<UUID, BinaryObject> buf = new BufferedCacheWriter<>(log, teamCache, Comparator.naturalOrder())) {
                for (Cache.Entry<UUID, BinaryObject> entry : cur) {
                    try {
                        BinaryObject val = entry.getValue();

                        // Only old-shape entries carry `personal`, for example `personal=true`
                        // becomes PERSONAL and `false` becomes REGULAR. A null `personal` fails on
                        // unboxing and goes to the catch, which removes the entry.
                        if (val.hasField("personal")) {
                            TeamType newType = val.<Boolean>field("personal") ? TeamType.PERSONAL : TeamType.REGULAR;

                            // The enum is built from the class name and constant name, so the
                            // stored value is a binary enum and no `TeamType` deserialization is
                            // needed.
                            BinaryObject newVal = val
                                    .toBuilder()
                                    .removeField("personal")
                                    .setField("type", binary.buildEnum(TeamType.class.getName(), newType.name()))
                                    .build();

                            buf.put(entry.getKey(), newVal);
                        }
                        else if (!val.hasField("type")) {
                            log.info("Broken team object detected: {}", entry.getValue());

                            teamCache.remove(entry.getKey());
                        }
                    }
                    catch (Exception e) {
                        // Any failure while rebuilding an entry removes it straight from the
                        // cache, not through `buf`.
                        log.warn("Failed to update team object: {}", entry.getValue(), e);

                        teamCache.remove(entry.getKey());
                    }
                }
            }

            // Runs after the team scan's writer is closed, so each account is handled once the
            // team entries have been rewritten.
            for (Account acc : accRepo.findAll())
                teamSrvc.updateMemberInGlobalTeam(acc);
        }
        catch (IgniteSQLException ex) {
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /** {@inheritDoc} */
    @Override public Runnable getOnSuccessMigrationAction() {
        // Dropping `personal` is left to this post-success action, so the column is still present
        // while `up` reads the old field.
        return () -> executeSql("ALTER TABLE Team DROP COLUMN personal");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add global team for users.";
    }
}
