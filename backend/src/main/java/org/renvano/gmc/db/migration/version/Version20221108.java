/*
 * Replaces each ';', '@' and ',' in team names in the Team cache with '_', and returns early when
 * the cache is missing or empty. Entries are read in binary form through a scan cursor. Changed
 * records go back through a BufferedCacheWriter that orders keys by their natural order, and
 * try-with-resources closes both. Any failure is rethrown wrapped, with the cache name in the
 * message.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.UUID;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Remove forbidden special characters from team name.
 */
@Component
@Slf4j
public class Version20221108 extends AbstractMigration {
    /**
     * @param usersIgnite Cluster connection proxy.
     */
    protected Version20221108(@Qualifier("USERS_IGNITE") GccProxy usersIgnite) {
        super(usersIgnite, false);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Remove forbidden symbols from team name";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        String cacheName = cacheName("Team");

        if (ignite.cache(cacheName) == null) {
            log.info("Skipped data migration for cache: {}", cacheName);

            return;
        }

        // A binary view is used so that fields can be read and rewritten without deserializing
        // team objects into classes.
        GccCacheProxy<UUID, BinaryObject> cache = binaryCache(ignite, cacheName);

        // An empty cache returns here, before the cursor and the writer are opened.
        if (cache.size() == 0) {
            log.info("Data migration is skipped for empty {} cache.", cacheName);

            return;
        }

        log.info("{} cache data migration is started.", cacheName);

        try (QueryCursor<Cache.Entry<UUID, BinaryObject>> cur = cache.query(new ScanQuery<>());
             BufferedCacheWriter<UUID, BinaryObject> buf = new BufferedCacheWriter<>(cache, Comparator.naturalOrder())) {
            for (Cache.Entry<UUID, BinaryObject> entry: cur) {
                BinaryObject team = entry.getValue();

                // Teams of the type with ordinal 1 are left untouched.
                if (((BinaryObject)team.field("type")).enumOrdinal() == 1)
                    continue;

                String oldName = team.field("name");
                // For example, "a;b@c,d" becomes "a_b_c_d", while a name with none of these
                // characters comes back equal.
                String newName = oldName.replaceAll("[;@,]", "_");

                // Only names that changed are written, and toBuilder keeps every other field of
                // the team as it was.
                if (!oldName.equals(newName))
                    buf.put(entry.getKey(), team.toBuilder().setField("name", newName).build());
            }
        }
        catch (Throwable t) {
            // Whatever failed, whether the scan, a put or closing the writer, surfaces as one
            // RuntimeException that names the cache.
            throw new RuntimeException("Migration failed for the cache: " + cacheName, t);
        }
    }
}
