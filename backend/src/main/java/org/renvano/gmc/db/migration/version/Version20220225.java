/*
 * Removes anonymous accounts and drops the anonymous and becameRegularAt columns from Account.
 * After the SQL drops, it scans AccountCache in binary form. For each account whose binary
 * anonymous field is true, it revokes that account's personal team from each of the team's
 * clusters, removes the account from its teams, deletes the personal team and removes the account
 * entry. Every other account is rewritten without the anonymous field through a
 * BufferedCacheWriter that orders keys naturally. An IgniteSQLException, such as from a column
 * drop on a rerun, ends the migration with an info log.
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
import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Migration of Account cache and deleting anonymous users. */
@Slf4j
@Component
public class Version20220225 extends AbstractMigration {
    /** Team service. */
    private final TeamService teamSrvc;

    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /**
     * @param ignite Ignite client.
     * @param teamSrvc Team service.
     * @param clusterSrvc Cluster service.
     */
    protected Version20220225(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        TeamService teamSrvc,
        ClusterService clusterSrvc
    ) {
        super(ignite);
        this.teamSrvc = teamSrvc;
        this.clusterSrvc = clusterSrvc;
    }

    /** {@inheritDoc}*/
    @Override public void up() {
        try {
            // The scan below still reads the anonymous field from the stored binary values after
            // this column is dropped, and then strips that field from the accounts it keeps.
            executeSql("ALTER TABLE Account DROP COLUMN anonymous;");
            executeSql("ALTER TABLE Account DROP COLUMN becameRegularAt;");

            // The keep-binary view returns values as BinaryObject, so fields can be read and
            // removed without deserializing every account.
            GccCacheProxy<UUID, BinaryObject> cache = ignite.<UUID, BinaryObject>cache("AccountCache").withKeepBinary();

            // The cursor and the writer are both closed when the block ends; kept accounts go
            // through the writer, while anonymous ones are removed from the cache directly during
            // the scan.
            try (
                QueryCursor<Cache.Entry<UUID, BinaryObject>> cur = cache.query(new ScanQuery<>());
                BufferedCacheWriter<UUID, BinaryObject> buf = new BufferedCacheWriter<>(cache, Comparator.naturalOrder())
            ) {
                for (Cache.Entry<UUID, BinaryObject> entry : cur) {
                     if (isAnonymous(entry)) {
                         UUID accId = entry.getKey();
                         // Only anonymous accounts are deserialized to Account, to get the
                         // personal team id and to pass the account to revokeFromTeam.
                         Account acc = entry.getValue().deserialize();

                         // Clusters are revoked from the personal team before deleteTeam runs on
                         // it a few lines below.
                         for (UUID clusterId : clusterSrvc.getTeamClusters(acc.getPersonalTeamId()))
                             clusterSrvc.revokeFromTeam(acc.getPersonalTeamId(), clusterId, acc);

                         teamSrvc.deleteAccountFromTeams(accId);

                         teamSrvc.deleteTeam(acc.getPersonalTeamId());

                         // The removal goes straight to the cache, not through the buffered
                         // writer.
                         cache.remove(accId);
                    }
                    else
                         buf.put(clearAnonymous(entry));
                }
            }
        }
        catch (IgniteSQLException ex) {
            log.info("Migration was already executed, skipping");

            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /** Remove anonymous field from account binary object. */
    private Map.Entry<UUID, BinaryObject> clearAnonymous(Cache.Entry<UUID, BinaryObject> oldEntry) {
        BinaryObject val = oldEntry.getValue();

        // Builds a copy of the binary value without the anonymous field and pairs it with the
        // original key through Utils.entry.
        return Utils.entry(oldEntry.getKey(), val.toBuilder().removeField("anonymous").build());
    }

    /** Gets anonymous field from binary object. */
    private boolean isAnonymous(Cache.Entry<UUID, BinaryObject> oldEntry) {
        // The field value is returned as the boolean result through auto-unboxing.
        return oldEntry.getValue().field("anonymous");
    }

    /** {@inheritDoc}*/
    @Override public String description() {
        return "Removing anonymous user.";
    }
}
