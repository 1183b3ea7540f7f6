/*
 * At startup, pairs each configured cache that has a valid row limit with its SQL table name,
 * stored upper-cased together with the cache proxy and the limit. A scheduled, lock-guarded job
 * then trims all such tables at once on a dedicated executor. It deletes the oldest rows, ordered
 * by the timestamp field, in batches until the size falls to the target or a time budget runs out.
 * isTableAtCapacity lets callers ask whether a table has reached its full count in strict mode.
 * init must run first, because limitedTables is filled only there.
 */
package org.renvano.gmc.springdata.limit;

import jakarta.annotation.PostConstruct;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.lang.GridFunc;
import org.apache.ignite.lang.IgniteBiTuple;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.renvano.gmc.utils.EachCallLogging;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.ObjectUtils.allNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@Component
@RequiredArgsConstructor
public class GccTableSizeLimiterService {

    private final GccRepositoryProperties gccRepoProps;

    @Qualifier("tableSizeLimiterExecutor")
    private final ThreadPoolTaskExecutor executor;

    private final Set<GccProxy> ignites;

    @Value("${control.repositories.limit.batch-size:5000}")
    public final int batchSize;

    @Value("${control.repositories.limit.iteration-timeout:300000}")
    public final int iterationTimeout;

    @Value("${control.repositories.limit.strict-mode.enabled:true}")
    private boolean strictLimitMode;

    /**
     * Fraction of the configured count that strict-mode cleanup trims down to. For example, a
     * count of 10000 and 0.8 give a target of 8000 rows.
     */
    @Value("${control.repositories.limit.strict-mode.cleanUpCheckpointPercent:0.8}")
    private double cleanUpCheckpointPercent;

    /**
     * Keyed by upper-cased table name. It is filled once in init and afterwards read only through
     * the unmodifiable view from limitedTables().
     */
    private final Map<String, IgniteBiTuple<GccCacheProxy, GccRepositoryConfiguration.Limit>> limitedTables = new HashMap<>();

    @PostConstruct
    public void init() {
        // When two proxies report the same cache name, the merge function keeps the first proxy
        // that was seen.
        Map<String, GccProxy> caches = ignites.stream()
            .flatMap(ignite -> ignite.cacheNames().stream().map(cacheName -> new AbstractMap.SimpleEntry<>(cacheName, ignite)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> oldVal));
        gccRepoProps.getConfigurations().entrySet().stream()
            .filter(e -> isLimitConfigured(e.getValue().getLimit()))
            .filter(e -> caches.containsKey(e.getKey()))
            .forEach(e -> {
                String cacheName = e.getKey();
                GccProxy ignite = caches.get(cacheName);
                // Caches with no resolvable SQL table are skipped, so they are never trimmed or
                // checked for capacity.
                Optional<String> tableName = ignite.getTableName(cacheName);
                if (tableName.isEmpty())
                    return;
                limitedTables.put(tableName.get().toUpperCase(), new IgniteBiTuple<>(ignite.cache(cacheName), e.getValue().getLimit()));
            });
    }

    @Scheduled(fixedDelayString = "${control.repositories.delete-exceeded-records.interval-millis:10000}")
    @SchedulerLock(name = "deleteExpiredMetrics", lockAtMostFor = "${control.repositories.delete-exceeded-records.lock-at-most-for:30m}")
    @EachCallLogging
    public void deleteExceededRecords() {
        // Each table is cleaned in its own task. Errors are caught and logged inside the task, so
        // one failing table does not affect the others.
        CompletableFuture<?>[] futs = limitedTables().entrySet().stream()
            .map(entry -> CompletableFuture.runAsync(() -> {
                String table = entry.getKey();
                IgniteBiTuple<GccCacheProxy, GccRepositoryConfiguration.Limit> tuple = entry.getValue();
                try {
                    cleanUpTable(table, tuple.get1(), tuple.get2());
                } catch (Throwable e) {
                    log.error("Failed to clean table [name={}]", table, e);
                }
            }, executor))
            .toArray(CompletableFuture[]::new);

        // Blocks until every table task finishes, so the fixed delay and the scheduler lock cover
        // the whole cleanup.
        CompletableFuture.allOf(futs).join();
    }

    private void cleanUpTable(String tableName, GccCacheProxy<Object, Object> cache, GccRepositoryConfiguration.Limit limitCfg) {
        Long countLimit = limitCfg.getCount();
        int cacheSize = cache.size();
        // Worked case: count 10000, percent 0.8, size 10500. The target becomes 8000, so deleteCnt
        // is 2500.
        if (strictLimitMode)
            countLimit = (long) (countLimit * cleanUpCheckpointPercent);
        long deleteCnt = cacheSize - countLimit;
        // Time budget in milliseconds, 300000 by default. A loop pass that has already started
        // still completes after the deadline.
        long finishTime = System.currentTimeMillis() + getIterationTimeout();
        while (deleteCnt > 0 && System.currentTimeMillis() < finishTime) {
            // Caps each pass at batchSize. With 12000 rows to delete and a batch of 5000, the
            // passes delete 5000, 5000 and 2000.
            long limit = deleteCnt >= batchSize ? batchSize : deleteCnt;

            // Ascending order on the timestamp field selects the oldest keys first. Table and
            // field names are formatted into the SQL, and only the row limit is bound as an
            // argument.
            final Set<?> deleteCandidates = cache
                .query(
                    new SqlFieldsQuery(
                        String.format("SELECT _KEY FROM %1$s ORDER BY %2$s LIMIT ?", tableName, limitCfg.getTimestampField())
                    ).setArgs(limit)
                )
                .getAll().stream()
                .map(GridFunc::first)
                .collect(Collectors.toSet());
            cache.removeAll(deleteCandidates);
            // Subtracts the requested amount, not the number actually removed, so the loop stops
            // after at most ceil(initial/batch) passes.
            deleteCnt -= limit;

            if (log.isDebugEnabled())
                log.debug("Table records are expired [tableName ={}, count={}]", tableName, deleteCandidates.size());
        }
    }

    public Map<String, IgniteBiTuple<GccCacheProxy, GccRepositoryConfiguration.Limit>> limitedTables() {
        return Collections.unmodifiableMap(limitedTables);
    }

    public long getIterationTimeout() {
        return iterationTimeout;
    }

    /**
     * A limit counts only with a positive count and a non-blank timestamp field.
     */
    public boolean isLimitConfigured(GccRepositoryConfiguration.Limit limitCfg) {
        return limitCfg != null
            && allNotNull(limitCfg, limitCfg.getTimestampField(), limitCfg.getCount())
            && limitCfg.getCount() > 0
            && isNotBlank(limitCfg.getTimestampField());
    }

    public boolean isTableAtCapacity(String tableName) {
        // With strict mode off, or for tables that have no limit, the result is always false.
        if (!strictLimitMode) {
            return false;
        }
        Map<String, IgniteBiTuple<GccCacheProxy, GccRepositoryConfiguration.Limit>> limitedTables = limitedTables();
        String normalizedTableName = tableName.toUpperCase();
        if (!limitedTables.containsKey(normalizedTableName)) {
            return false;
        }
        IgniteBiTuple<GccCacheProxy, GccRepositoryConfiguration.Limit> tuple = limitedTables.get(normalizedTableName);
        GccCacheProxy cache = tuple.get1();
        GccRepositoryConfiguration.Limit limit = tuple.get2();
        // Compares against the full count, not the reduced cleanup target. For example, count
        // 10000 and size 10000 give true.
        return cache.size() >= limit.getCount();
    }

}
