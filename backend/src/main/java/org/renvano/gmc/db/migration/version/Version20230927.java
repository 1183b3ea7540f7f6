/*
 * A migration step that adds a (status, startedAt) index to the QuerySession table on the traces
 * grid, but only when that table's cache exists.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Add index to optimize long running queries handling.
 */
@Component
public class Version20230927 extends AbstractMigration {
    /** Constructor. */
    protected Version20230927(@Qualifier("TRACES_IGNITE") GccProxy traceIgnite) {
        super(traceIgnite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> qryCache = ignite.cache(cacheName("QuerySession"));

        if (qryCache != null) {
            // IF NOT EXISTS makes a rerun harmless; INLINE_SIZE 88 keeps up to 88 bytes of each
            // key inline in the index pages.
            executeSql("CREATE INDEX IF NOT EXISTS query_session_status_started_at" +
                " ON QuerySession (status, startedAt) INLINE_SIZE 88;");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add index to optimize long running queries handling.";
    }
}
