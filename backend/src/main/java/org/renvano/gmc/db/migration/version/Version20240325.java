/*
 * Adds an index on startedAt to the QuerySession table. It goes through the COMPUTE_IGNITE proxy
 * rather than the accounts database, and it skips the work when that cache is missing.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240325.
 */
@Component
public class Version20240325 extends AbstractMigration {
    /**
     * @param compute Compute instance.
     */
    protected Version20240325(@Qualifier("COMPUTE_IGNITE") GccProxy compute) {
        super(compute);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> qryCache = ignite.cache(cacheName("QuerySession"));

        // INLINE_SIZE sets how many bytes of each indexed value are kept directly in the index
        // pages. IF NOT EXISTS keeps a rerun from failing.
        if (qryCache != null)
            executeSql("CREATE INDEX IF NOT EXISTS query_session_started_at ON QuerySession (startedAt) " +
                "INLINE_SIZE 88;");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add index startedAt index to query sessions.";
    }
}
