/*
 * A migration step that replaces one QuerySession index on the traces grid with four composite
 * indexes. All four start with clusterId and end with startedAt DESC and globalQueryId; they
 * differ only in which of status and queryType sit in between. The old index is dropped first, and
 * each create is logged before it runs.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Drop old QuerySession index and create more efficient.
 */
@Slf4j
@Component
public class Version20230926 extends AbstractMigration {
    /** Constructor. */
    protected Version20230926(@Qualifier("TRACES_IGNITE") GccProxy traceIgnite) {
        super(traceIgnite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> qryCache = ignite.cache(cacheName("QuerySession"));

        // When the QuerySession cache is absent on the traces grid, none of the statements run.
        if (qryCache != null) {
            executeSql("DROP INDEX IF EXISTS query_session_cluster_id_started_at_desc;");

            log.info("Creating clusterId, startedAt index...");
            // IF NOT EXISTS lets a rerun skip indexes that are already built; INLINE_SIZE 88
            // stores up to 88 bytes of each index key inline in the index pages.
            executeSql("CREATE INDEX IF NOT EXISTS query_session_clusterId_started_at_desc_global_query_id" +
                " ON QuerySession (clusterId ASC, startedAt DESC, globalQueryId ASC) INLINE_SIZE 88;");

            log.info("Creating clusterId, status, startedAt index...");
            executeSql("CREATE INDEX IF NOT EXISTS query_session_clusterId_status_started_at_desc_global_query_id" +
                " ON QuerySession (clusterId ASC, status, startedAt DESC, globalQueryId ASC) INLINE_SIZE 88;");

            log.info("Creating clusterId, queryType, startedAt index...");
            executeSql("CREATE INDEX IF NOT EXISTS query_session_clusterId_queryType_started_at_desc_global_query_id" +
                " ON QuerySession (clusterId ASC, queryType, startedAt DESC, globalQueryId ASC) INLINE_SIZE 88;");

            log.info("Creating  clusterId, status index...");
            // The index name is split over two literals only for length, and they join into one
            // name.
            executeSql("CREATE INDEX IF NOT EXISTS query_session_clusterId_status_queryType_started_at_desc" +
                "_global_query_id" +
                " ON QuerySession (clusterId ASC, status, queryType, startedAt DESC, globalQueryId ASC)" +
                " INLINE_SIZE 88;");
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Drop old QuerySession index and create more efficient.";
    }
}
