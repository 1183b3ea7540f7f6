/*
 * Re-keys the Span table from its old key to a `SpanId` key made of span id and trace id, with
 * trace id as the affinity key. When trace-data migration is enabled, spans are first copied into
 * TmpSpanCache with new keys. The Span table and its indexes are then dropped and recreated with
 * the new schema, and the spans are copied back. The copy-out has to finish before the drop,
 * because the drop removes the old data. When the flag is off, spans are not carried over and
 * TraceCache is cleared instead. Finally the Trace name index is recreated with an inline size of
 * 100.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.Map;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.tracing.SpanId;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The migration changes the {@code Span} table key to {@link SpanId} with the trace id as affinity key.
 */
@Slf4j
@Component
public class Version20211123 extends AbstractMigration {
    /** The key comparator. */
    private final static Comparator<BinaryObject> KEY_COMP = Comparator.comparing((BinaryObject o) -> o.<String>field("spanId"));
    /**
     * Kept for cache lookups after the Span table is recreated.
     */
    private final GccProxy traceIgnite;
    /**
     * Used to build binary `SpanId` keys without needing the key class's instances.
     */
    private final IgniteBinary binary;

    /** By default migrate trace data. */
    @Value("${control.migrations.version20211123.trace-data-migration:true}")
    private boolean traceDataMigration;

    protected Version20211123(@Qualifier("TRACES_IGNITE") GccProxy traceIgnite) {
        super(traceIgnite);
        this.traceIgnite = traceIgnite;
        this.binary = traceIgnite.binary();
    }

    @Override public String description() {
        return "Update span affinity key.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Keep-binary mode lets old keys and values be read without deserializing them into the
        // old or new classes.
        GccCacheProxy<BinaryObject, BinaryObject> oldCache = traceIgnite.<BinaryObject, BinaryObject>cache("SpanCache").withKeepBinary();
        // Get-or-create means an existing temporary cache from an earlier run is reused rather
        // than failing.
        GccCacheProxy<BinaryObject, BinaryObject> tmpCache = traceIgnite.<BinaryObject, BinaryObject>getOrCreateCache("TmpSpanCache").withKeepBinary();

        // Controlled by `control.migrations.version20211123.trace-data-migration`, which defaults
        // to true.
        if (traceDataMigration) {
            log.info("Span data migration to a temporal table has started.");

            // `KEY_COMP` orders the buffered writes by the key's `spanId` field.
            try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = oldCache.query(new ScanQuery<>());
                 BufferedCacheWriter<BinaryObject, BinaryObject> buf = new BufferedCacheWriter<>(tmpCache, KEY_COMP)) {
                for (Cache.Entry<BinaryObject, BinaryObject> entry : cur)
                    buf.put(buildNewSpanEntry(entry));
            }
        }

        // Runs whether or not data was copied. After this, the span data exists only in
        // TmpSpanCache, if it was copied at all.
        recreateSpanTableWithNewSchema();
        log.info("The Span table was recreated.");

        if (traceDataMigration) {
            log.info("Span data migration to new table has started.");

            // The cache is looked up again because the table was recreated, and the earlier
            // `oldCache` handle belongs to the dropped one.
            GccCacheProxy<BinaryObject, BinaryObject> newCache = traceIgnite.<BinaryObject, BinaryObject>cache("SpanCache").withKeepBinary();

            try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = tmpCache.query(new ScanQuery<>());
                 BufferedCacheWriter<BinaryObject, BinaryObject> buf = new BufferedCacheWriter<>(log, newCache, KEY_COMP)) {
                // Entries in the temporary cache are already in the new key and value shape, so
                // they are copied as they are.
                for (Cache.Entry<BinaryObject, BinaryObject> entry : cur)
                    buf.put(entry.getKey(), entry.getValue());
            }

            log.info("Span data was migrated.");
        }

        // Without span migration the recreated Span table starts empty, and the traces are cleared
        // as well.
        if (!traceDataMigration) {
            GccCacheProxy<BinaryObject, BinaryObject> traceCache = traceIgnite.cache("TraceCache");

            traceCache.clear();
        }

        log.info("Updates trace index inline size.");

        // There is no `IF EXISTS` here, so this step needs the index to already exist.
        executeSql("DROP INDEX trace_name_idx;");
        executeSql("CREATE INDEX trace_name_idx ON Trace (name) INLINE_SIZE 100;");
    }

    /** Recreates span cache and indices with the new schema. */
    private void recreateSpanTableWithNewSchema() {
        // The new primary key is `(spanId, traceId)`, and `affinity_key=traceId` places all spans
        // of one trace in the same partition.
        executeSql("DROP TABLE Span;");
        executeSql("CREATE TABLE Span (traceId VARCHAR NOT NULL,clusterId UUID NOT NULL,parentId VARCHAR,spanId VARCHAR " +
                "NOT NULL,name VARCHAR,eventNodeId UUID,stringEventNodeId VARCHAR,eventNodeConsistentId VARCHAR," +
                "nodeConsistentId VARCHAR,startTimestamp LONG,duration LONG,PRIMARY KEY (spanId, traceId)) WITH \"template=partitioned," +
                "atomicity=atomic,key_type=org.renvano.gmc.dto.tracing.SpanId, value_type=org.renvano.gmc.dto.tracing.Span," +
                "cache_name=SpanCache,affinity_key=traceId\";");

        // All indexes are recreated because dropping the table removed them. `INLINE_SIZE 100` is
        // set on the VARCHAR id columns.
        executeSql("CREATE INDEX IF NOT EXISTS span_id_idx ON Span (spanId) INLINE_SIZE 100;");
        executeSql("CREATE INDEX IF NOT EXISTS span_cluster_id_idx ON Span (clusterId);");
        executeSql("CREATE INDEX IF NOT EXISTS span_parent_id_idx ON Span (parentId) INLINE_SIZE 100;");
        executeSql("CREATE INDEX IF NOT EXISTS span_event_node_id_idx ON Span (eventNodeId);");
        executeSql("CREATE INDEX IF NOT EXISTS span_string_event_node_id_idx ON Span (stringEventNodeId);");
        executeSql("CREATE INDEX IF NOT EXISTS span_event_node_consistent_id_idx ON Span (eventNodeConsistentId);");
        executeSql("CREATE INDEX IF NOT EXISTS span_node_consistent_id_idx ON Span (nodeConsistentId);");
        executeSql("CREATE INDEX IF NOT EXISTS span_start_timestamp_idx ON Span (startTimestamp);");
        executeSql("CREATE INDEX IF NOT EXISTS span_trace_id_idx ON Span (traceId) INLINE_SIZE 100;");
    }

    /**
     * Builds new span cache entry with {@link SpanId} key.
     *
     * @param oldEntry The old cache entry.
     * @return New entry.
     */
    private Map.Entry<BinaryObject, BinaryObject> buildNewSpanEntry(Cache.Entry<BinaryObject, BinaryObject> oldEntry) {
        BinaryObject val = oldEntry.getValue();

        // Both key parts are read from the value, so each old value must carry `spanId` and
        // `traceId`.
        String spanId = val.field("spanId");
        String traceId = val.field("traceId");

        // For example, a value with `spanId` "s1" and `traceId` "t1" gets the key
        // `SpanId{spanId=s1, traceId=t1}`.
        BinaryObject spanKey = binary.builder(SpanId.class.getName())
                .setField("spanId", spanId)
                .setField("traceId", traceId)
                    .build();

        // The old `id` field is removed from the value, and the other fields are copied unchanged.
        return Utils.entry(
                spanKey,
                val.toBuilder()
                        .removeField("id")
                        .build()
        );
    }
}
