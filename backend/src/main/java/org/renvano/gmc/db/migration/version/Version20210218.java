/*
 * Migrates attached clusters from account ownership to team ownership, then creates a personal
 * team for each account. up() first probes whether the AttachedCluster table already has a teamId
 * column. If it does not, each entry is converted into a temporary cache, the table is dropped,
 * and the converted entries are copied back into a recreated AttachedClusterCache. Both copies go
 * through BufferedCacheWriter instances that receive KEY_COMP, which orders keys by clusterId and
 * then teamId. The keepTmpCache flag decides whether the finally block destroys the temporary
 * cache.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.repository.AccountsRepository;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The migrations for the attached cluster teams support.
 */
@Slf4j
@Component
public class Version20210218 extends AbstractMigration {
    /** Comparator for cache keys.*/
    private static final Comparator<BinaryObject> KEY_COMP = Comparator.comparing((BinaryObject o) -> o.<UUID>field("clusterId"))
            .thenComparing((BinaryObject o) -> o.<UUID>field("teamId"));

    /** The teams service. */
    private final TeamService teamSrvc;

    /** The accounts repository. */
    private final AccountsRepository accRepo;

    /** Resources repositories configuration. */
    private final GccRepositoryProperties repoProps;

    /**
     * Creates migration.
     *
     * @param ignite The current ignite.
     * @param teamSrvc The teams service.
     * @param accRepo The accounts repository.
     * @param repoProps The repository configuration.
     */
    protected Version20210218(@Qualifier("USERS_IGNITE") GccProxy ignite,
                              TeamService teamSrvc,
                              AccountsRepository accRepo,
                              GccRepositoryProperties repoProps) {
        super(ignite);

        this.teamSrvc = teamSrvc;
        this.accRepo = accRepo;
        this.repoProps = repoProps;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        migrateAttachedClusters();
        createPersonalTeams();
    }

    /** Rebuilds the AttachedCluster table with team ids in place of account ids. */
    private void migrateAttachedClusters() {
        // A queryable teamId column means an earlier run already rebuilt the table, so the copy is
        // skipped and up() goes straight to creating personal teams.
        if (isCacheAlreadyUpToDate()) {
            log.warn("AttachedCluster is already up to date, skipped");
            return;
        }

        GccCacheProxy<BinaryObject, BinaryObject> cache = ignite.<BinaryObject, BinaryObject>cache("AttachedClusterCache")
                .withKeepBinary();
        String tmpCacheName = "TmpAttachedClusterCache";
        GccCacheProxy<BinaryObject, BinaryObject> tmpCache = ignite.<BinaryObject, BinaryObject>getOrCreateCache(tmpCacheName)
                .withKeepBinary();
        // While this is false, a failure during the first copy destroys the partial temporary
        // cache, because the original table is still intact. Between the drop and the end of the
        // copy-back it is true, so the converted entries survive as the only copy of the data.
        boolean keepTmpCache = false;

        try {
            try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = cache.query(new ScanQuery<>());
                 BufferedCacheWriter<BinaryObject, BinaryObject> buf = new BufferedCacheWriter<>(tmpCache, KEY_COMP)) {
                for (Cache.Entry<BinaryObject, BinaryObject> entry : cur)
                    buf.put(buildNewEntry(entry));
            }

            // Transition.
            keepTmpCache = true;
            // After this drop the source data exists only in tmpCache, which is why keepTmpCache
            // was set just before it.
            executeSql(ignite, "DROP TABLE AttachedCluster;");

            // The proxy taken before the drop is not reused; the cache is looked up again by the
            // same name through getOrCreateCache.
            cache = ignite.<BinaryObject, BinaryObject>getOrCreateCache("AttachedClusterCache").withKeepBinary();

            // Entries go back unchanged, since the accountId-to-teamId rewrite already happened in
            // the first pass.
            try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = tmpCache.query(new ScanQuery<>());
                 BufferedCacheWriter<BinaryObject, BinaryObject> buf = new BufferedCacheWriter<>(log, cache, KEY_COMP)) {
                for (Cache.Entry<BinaryObject, BinaryObject> entry : cur)
                    buf.put(entry.getKey(), entry.getValue());
            }

            // The flag is cleared only after every entry has been copied back, so the finally
            // block then destroys the temporary cache.
            keepTmpCache = false;
        }
        finally {
            if (!keepTmpCache)
                ignite.destroyCache(tmpCacheName);
        }
    }

    /** Creates a personal team for every account. */
    private void createPersonalTeams() {
        // createPersonalTeam is called once for each account returned by findAll(), with no
        // filtering.
        for (Account acc: accRepo.findAll())
            teamSrvc.createPersonalTeam(acc);
    }

    /** {@inheritDoc} */
    @Override public Runnable getOnSuccessMigrationAction() {
        return () -> {
            // IF EXISTS makes this a no-op when no TmpAttachedCluster table is present.
            executeSql("DROP TABLE IF EXISTS TmpAttachedCluster;");
        };
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update AttachedCluster cache to use teams.";
    }

    /** @return {@code true} if the cache is already updated to the newest structure. */
    private boolean isCacheAlreadyUpToDate() {
        try {
            // On the old schema this query throws because the column is absent, and the exception
            // becomes false. Any other failure, such as a missing table, is also reported as
            // false.
            executeSql("SELECT teamId FROM AttachedCluster;");

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * @param oldEntry The old cache entry.
     * @return New entry.
     */
    private Map.Entry<BinaryObject, BinaryObject> buildNewEntry(Cache.Entry<BinaryObject, BinaryObject> oldEntry) {
        // The value is read from the key only and then written into both key and value. For
        // example, key {clusterId=C, accountId=A} becomes {clusterId=C, teamId=A}, and the value's
        // accountId is likewise replaced by teamId=A, so the old account id becomes the team id.
        Object accId = oldEntry.getKey().field("accountId");

        return Utils.entry(
                oldEntry.getKey().toBuilder()
                        .removeField("accountId")
                        .setField("teamId", accId)
                        .build(),
                oldEntry.getValue().toBuilder()
                        .removeField("accountId")
                        .setField("teamId", accId)
                        .build()
        );
    }
}
