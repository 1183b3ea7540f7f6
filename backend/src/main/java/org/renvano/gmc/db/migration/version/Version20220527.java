/*
 * Rebuilds selected trace and span indices whose inline size differs from the configured one. For
 * each named index it finds the creation script among the cache's repository init scripts and
 * parses INLINE_SIZE from it. It then reads the current INLINE_SIZE from SYS.INDEXES on the traces
 * Ignite client and, when the two differ, drops the index and runs the script again. Indices
 * without a script, or without a positive parsed size, are left unchanged; the users client passed
 * to the superclass is not used by up().
 */
package org.renvano.gmc.db.migration.version;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Update old indices with a new inline size. */
@Slf4j
@Component
public class Version20220527 extends AbstractMigration {
    /** Extracts the inline size from an index creation script. */
    private static final Pattern INLINE_SIZE_REGEXP =
        Pattern.compile(".+INLINE_SIZE\\s+(\\d+)\\s*;", Pattern.CASE_INSENSITIVE);

    /** Repository properties of the GMC. */
    private final GccRepositoryProperties gccRepoProps;

    /** Tracer ignite. */
    private final GccProxy tracesIgnite;

    /**
     * @param ignite Ignite client.
     * @param tracesIgnite Ignite client of traces.
     * @param gccRepoProps Repository properties.
     */
    public Version20220527(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        @Qualifier("TRACES_IGNITE") GccProxy tracesIgnite,
        GccRepositoryProperties gccRepoProps
    ) {
        super(ignite);
        this.tracesIgnite = tracesIgnite;
        this.gccRepoProps = gccRepoProps;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Each index is handled by its own call, in this order; none of the calls is wrapped in a
        // try here.
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_start_ts_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_end_ts_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_duration_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_cluster_id_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_completed_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_span_count_idx");
        updateIndexInlineSize(tracesIgnite, "TraceCache", "trace_scope_idx");
        updateIndexInlineSize(tracesIgnite, "SpanCache", "span_node_consistent_id_idx");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Updates indices inline size with configured values.";
    }

    /** Updates an index with a new inline size. */
    private void updateIndexInlineSize(GccProxy ignite, String cacheName, String idxName) {
        final String idxScript = getIndexScript(cacheName, idxName);

        // When no creation script mentions the index, nothing is compared or rebuilt.
        if (!F.isEmpty(idxScript)) {
            // extractInlineSize returns -1 when the script has no matching INLINE_SIZE clause, so
            // the check below skips such scripts.
            final int expectedInlineSize = extractInlineSize(idxScript);

            if (expectedInlineSize > 0) {
                // The name is upper-cased to match how Ignite lists unquoted index names in
                // SYS.INDEXES.
                final String upperCaseIdxName = idxName.toUpperCase();

                // The index name is concatenated into the query; it comes only from the fixed
                // names passed in by up().
                final List<List<?>> lists = executeSqlWithResult(
                    ignite,
                    "select INLINE_SIZE from SYS.INDEXES where INDEX_NAME = '" + upperCaseIdxName + '\'');

                // This takes the first column of the first row; when no rows come back it is null,
                // so inlineSizeInt becomes 0 and differs from any positive expected size, and the
                // index is then created from the script.
                final Object inlineSize = F.first(F.first(lists));
                final int inlineSizeInt = inlineSize instanceof Number ? ((Number)inlineSize).intValue() : 0;

                // For example, a script with INLINE_SIZE 64 and a reported size of 10 leads to a
                // drop and recreate, while a reported size of 64 leaves the index as it is.
                if (inlineSizeInt != expectedInlineSize) {
                    log.info(
                        "Recreate the index with new inline size [cache={}, index={}, size={}]",
                        cacheName, idxName, expectedInlineSize);

                    // IF EXISTS lets the drop pass when the index is missing, so the script below
                    // still runs.
                    executeSql(ignite, "DROP INDEX IF EXISTS " + upperCaseIdxName + ';');
                    executeSql(ignite, idxScript);
                }
            }
        }
    }

    /** Returns sql-script that creates the index. */
    private String getIndexScript(String cacheName, String idxName) {
        // A missing configuration or an empty init script list for the cache yields null, which
        // the caller treats as no index to update.
        final GccRepositoryConfiguration cfg = gccRepoProps.configuration(cacheName);

        if (cfg == null || F.isEmpty(cfg.getInitScript()))
            return null;

        // Filter a creation script for the required index.
        return cfg.getInitScript().stream()
            .filter(s -> s.matches("(?i).+\\s" + idxName + "\\s.+"))
            .findFirst()
            .orElse(null);
    }

    /** Extracts a configured inline size from the creation script of the index. */
    private int extractInlineSize(String idxScript) {
        // -1 stays as the result when the pattern does not match or parsing fails; the caller
        // treats any value that is not positive as no configured size.
        final AtomicInteger s = new AtomicInteger(-1);

        // Integer.parseInt throws NumberFormatException for digits beyond the int range, such as
        // 3000000000; the exception goes to the empty handler given as the second argument and s
        // keeps -1.
        ExceptionUtils.doSafe(() -> {
            final Matcher matcher = INLINE_SIZE_REGEXP.matcher(idxScript);

            // matches() must cover the whole script, and '.' does not match line breaks, so the
            // script must be on one line and end with the number followed by a semicolon; for
            // example, "CREATE INDEX x ON T (a) INLINE_SIZE 64;" gives 64, while a script without
            // the trailing semicolon gives -1.
            if (matcher.matches()) {
                final String size = matcher.group(1);

                if (!F.isEmpty(size))
                    s.set(Integer.parseInt(size));
            }
        }, e -> {});

        return s.get();
    }
}
