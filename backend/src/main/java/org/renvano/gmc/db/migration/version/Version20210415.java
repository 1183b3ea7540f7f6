/*
 * Adds a `createdAt` field to each account in AccountCache that lacks one. It scans the cache in
 * binary form, rebuilds only the entries missing the field, and writes them back through a
 * buffered writer keyed in natural UUID order.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.UUID;

import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The migration updates all account objects by adding the {@code createdAt} field if it's absent.
 */
@Component
public class Version20210415 extends AbstractMigration {
    /** Class logger. */
    private static final Logger log = LoggerFactory.getLogger(Version20210415.class);

    /**
     * Default constructor.
     *
     * @param ignite The ignite client.
     */
    protected Version20210415(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<UUID, BinaryObject> accCache = binaryCache("AccountCache");

        // The time is read once before the scan, so every account migrated in one run gets the
        // same value.
        long createdAt = System.currentTimeMillis();

        try (QueryCursor<Cache.Entry<UUID, BinaryObject>> cur = accCache.query(new ScanQuery<>());
             BufferedCacheWriter<UUID, BinaryObject> buf = new BufferedCacheWriter<>(log, accCache, Comparator.naturalOrder())) {
            for (Cache.Entry<UUID, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();

                // Existing `createdAt` values are kept, which also makes a repeated run write
                // nothing.
                if (val.hasField("createdAt"))
                    continue;

                // The builder copies all other fields of the entry unchanged and only adds the new
                // one.
                BinaryObject newVal = val.toBuilder()
                        .setField("createdAt", createdAt)
                        .build();

                buf.put(entry.getKey(), newVal);
            }
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update account objects.";
    }
}
