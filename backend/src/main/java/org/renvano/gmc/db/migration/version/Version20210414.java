/*
 * Replaces each trace's per-scope span-id sets with per-scope span counts. First it ensures an
 * index on `Span.traceId`. It then scans TraceCache in binary form and skips entries that no
 * longer have `groupedSpanIds`. For each remaining entry it counts the ids per scope and rebuilds
 * a typed `Trace` from the stored fields plus those counts. It writes the result through a
 * buffered writer over the typed view of the same cache.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.tracing.Trace;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migration to update {@link Trace} objects.
 * Replaces grouped span ids with span counts per scope.
 */
@Component
public class Version20210414 extends AbstractMigration {
    /** Grouped span ids field name. */
    static final String GROUPED_SPAN_IDS_FIELD = "groupedSpanIds";

    /** Class logger. */
    private static final Logger log = LoggerFactory.getLogger(Version20210414.class);

    /**
     * Default constructor.
     *
     * @param ignite The ignite client.
     */
    protected Version20210414(@Qualifier("TRACES_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // `IF NOT EXISTS` keeps this step harmless when the migration runs again.
        executeSql("CREATE INDEX IF NOT EXISTS span_trace_id_idx ON Span (traceId);");

        // The same cache is opened twice. The binary view reads the old field by name, and the
        // typed view receives rebuilt `Trace` objects.
        GccCacheProxy<String, BinaryObject> binaryCache = binaryCache("TraceCache");
        GccCacheProxy<String, Trace> cache = ignite.cache("TraceCache");

        try (QueryCursor<Cache.Entry<String, BinaryObject>> cur = binaryCache.query(new ScanQuery<>());
             BufferedCacheWriter<String, Trace> buf = new BufferedCacheWriter<>(log, cache, Comparator.naturalOrder())) {
            for (Cache.Entry<String, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();

                // Already-converted traces lack this field, so a repeated scan leaves them alone.
                if (!val.hasField(GROUPED_SPAN_IDS_FIELD)) {
                    continue;
                }

                // Each map value holds the span ids for one scope. Depending on how it was stored,
                // it can come back as a `Set` or as a still-binary object.
                Map<String, Object> groupedSpanIds = val.field(GROUPED_SPAN_IDS_FIELD);
                Map<String, Integer> scopeSpanCounts = new HashMap<>(groupedSpanIds.size());

                groupedSpanIds.forEach((scope, spanIds) -> {
                    int size = 0;

                    // For example, a scope mapped to a set of three ids gives 3. Any value that is
                    // neither a `Set` nor a `BinaryObject`, including null, is counted as 0.
                    if (spanIds instanceof Set)
                        size = ((Set<?>)spanIds).size();
                    else if (spanIds instanceof BinaryObject) {
                        // A binary value has to be deserialized before its size can be read. It is
                        // assumed to be a `Set`, and a different type fails the cast.
                        Set<?> ids = ((BinaryObject)spanIds).deserialize();

                        size = ids.size();
                    }

                    scopeSpanCounts.put(scope, size);
                });

                // Arguments are passed by position and read by field name, so they must stay in
                // the `Trace` constructor's order. The computed `scopeSpanCounts` takes the place
                // of the grouped ids.
                Trace trace = new Trace(
                        val.<String>field("id"),
                        val.<String>field("name"),
                        val.<String>field("scope"),
                        val.<Long>field("startTs"),
                        val.<Long>field("endTs"),
                        val.<Long>field("duration"),
                        val.<UUID>field("clusterId"),
                        val.<Boolean>field("completed"),
                        val.<Integer>field("spanCount"),
                        scopeSpanCounts,
                        val.<Map<String, String>>field("details")
                );

                buf.put(entry.getKey(), trace);
            }
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update trace objects.";
    }
}
