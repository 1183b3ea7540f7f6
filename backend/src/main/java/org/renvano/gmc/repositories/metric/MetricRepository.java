/*
 * Stores metric samples for each cluster in its own Ignite cache and reads them back as time
 * series. The cache is named by a fixed prefix plus the cluster id, and its SQL table name is that
 * cache name with the hyphens removed. Writes go through getOrCreateCache, which keeps cache
 * proxies in a concurrent map; reads use the same map but only look up caches that already exist.
 * Cleanup finds caches by their names, then destroys a cache or trims it, first by age and then by
 * row count, using SQL on its table. When a cache-stopped error appears, the proxy kept for that
 * cluster is dropped so the next access looks it up again.
 */
package org.renvano.gmc.repositories.metric;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.processors.cache.CacheStoppedException;
import org.apache.ignite.internal.util.typedef.X;
import org.renvano.gmc.config.MetricCacheProperties;
import org.renvano.gmc.config.MetricConfiguration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricClusterKey;
import org.renvano.gmc.dto.metric.MetricValue;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.metric.service.MetricLookup;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.renvano.gmc.utils.MetricUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

import static java.lang.Math.max;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.ignite.internal.util.typedef.F.isEmpty;

@Repository
@Slf4j
@RequiredArgsConstructor
public class MetricRepository {
    public static final String METRIC_CACHE_PREFIX = "MetricClusterCache-";
    public static final String METRIC_CACHE_GROUP = "MetricCacheGroup";
    /**
     * Orders keys by timestamp, with ties broken by metric id; it is handed to the
     * BufferedCacheWriter in tryToWriteMetrics.
     */
    public static final Comparator<MetricClusterKey> METRIC_KEY_COMP = Comparator
        .comparing(MetricClusterKey::getTs)
        .thenComparing(MetricClusterKey::getMetricId);

    /**
     * Used as the row LIMIT of each delete batch in removeMetricsByCount and removeMetricsByTs.
     */
    @Value("${control.metric.delete-batch-size:5000}")
    public final int deleteBatchSize;

    /**
     * When true, getOrCreateCache passes METRIC_CACHE_GROUP as the cache_group parameter for new
     * caches.
     */
    @Value("${control.metric.cacheGroup.enabled:false}")
    public final boolean cacheGroupEnabled;

    @Qualifier("METRICS_IGNITE")
    private final GccProxy ignite;

    private final MetricConfiguration metricCfg;
    private final MetricLookup metricLookup;
    private final MetricCacheProperties metricCacheProps;
    private final GccCacheProxyFactory gccCacheProxyFactory;

    /**
     * Proxies kept per cluster id, filled by getOrCreateCache and readMetric; an entry is removed
     * on a cache-stopped error or when cleanup destroys that cache.
     */
    private final Map<UUID, GccCacheProxy<MetricClusterKey, MetricValue>> caches = new ConcurrentHashMap<>();

    public static String getMetricCacheName(UUID clusterId) {
        return METRIC_CACHE_PREFIX + clusterId;
    }

    public static String getMetricTableName(UUID clusterId) {
        return getMetricTableName(getMetricCacheName(clusterId));
    }

    /**
     * Removes every hyphen, both the one after the prefix and those inside the UUID, so cluster
     * 123e4567-e89b-12d3-a456-426614174000 maps to
     * MetricClusterCache123e4567e89b12d3a456426614174000.
     */
    public static String getMetricTableName(String cacheName) {
        return cacheName.replace("-", "");
    }

    /**
     * Reverses getMetricCacheName; UUID.fromString throws IllegalArgumentException if the text
     * after the prefix is not a UUID.
     */
    public static UUID getMetricClusterId(String cacheName) {
        return UUID.fromString(cacheName.substring(METRIC_CACHE_PREFIX.length()));
    }

    /**
     * Builds a new map from the live cache names on every call and neither reads nor updates the
     * caches field.
     */
    public Map<UUID, GccCacheProxy<MetricClusterKey, MetricValue>> collectMetricCaches() {
        return ignite.cacheNames().stream()
            .filter(cacheName -> cacheName.startsWith(METRIC_CACHE_PREFIX))
            .collect(toMap(MetricRepository::getMetricClusterId, ignite::cache));
    }

    public void saveMetrics(UUID clusterId, Collection<Metric> metrics) {
        // Returning early means an empty batch never creates a cache.
        if (metrics.isEmpty())
            return;

        try {
            tryToWriteMetrics(clusterId, metrics);
        } catch (IllegalStateException e) {
            // A stopped cache leaves a dead proxy in the map; dropping it lets the retry create or
            // find a fresh one. The retry runs once, so a second failure propagates, and any other
            // IllegalStateException is rethrown.
            if (isCacheStopped(e)) {
                caches.remove(clusterId);
                tryToWriteMetrics(clusterId, metrics);
            }
            else
                throw e;
        }
    }

    private void tryToWriteMetrics(UUID clusterId, Collection<Metric> metrics) {
        GccCacheProxy<MetricClusterKey, MetricValue> cache = getOrCreateCache(clusterId);

        try (BufferedCacheWriter<MetricClusterKey, MetricValue> writer = new BufferedCacheWriter<>(cache, METRIC_KEY_COMP)) {
            for (Metric m : metrics) {
                // Any metric that is not a HistogramMetric is cast to SimpleMetric, so a different
                // subtype would throw ClassCastException.
                MetricValue val = m instanceof HistogramMetric
                    ? new MetricValue(m.getTimestamp(), m.getId()).setHistValuesByBounds(((HistogramMetric)m).getValues())
                    : new MetricValue(m.getTimestamp(), m.getId()).setSimpleValues(((SimpleMetric)m).getValues());

                writer.put(new MetricClusterKey(m.getTimestamp(), m.getId()), val);
            }
        }
    }

    /**
     * Metric ids are handled in ascending order, and each id's points come in ascending timestamp
     * order, so the result is grouped by id.
     */
    public List<Metric> metrics(UUID clusterId, Set<Long> metricIds, String condition,
        Long fromTs, Long toTs, Integer maxDataPoints) {
        return metricIds.stream().sorted()
            .flatMap(metricId -> metrics(clusterId, metricId, condition, fromTs, toTs, maxDataPoints))
            .collect(toList());
    }

    private Stream<Metric> metrics(UUID clusterId, long metricId, String condition,
        Long fromTs, Long toTs, Integer maxDataPoints) {
        // Spreads the range over maxDataPoints, for example 60000 ms over 10 points gives 6000 ms.
        // A maxDataPoints of zero throws ArithmeticException.
        long rawInterval = (toTs - fromTs) / maxDataPoints;
        rawInterval = MetricUtils.normalizeTs(rawInterval, metricCfg.getMetricCollector().getPullInterval());

        // The step is never finer than the collector's pull interval, since finer slots would fall
        // between stored samples.
        long interval = max(rawInterval, metricCfg.getMetricCollector().getPullInterval().toMillis());
        fromTs = MetricUtils.normalizeTs(fromTs, metricCfg.getMetricCollector().getPullInterval());
        // Counts both ends: a 60000 ms range with a 6000 ms step yields 11 slots.
        long maxSize = ((toTs - fromTs) / interval) + 1;

        Predicate<String> matcher = metricLookup.matcher(clusterId, condition);

        // The stream is lazy and does one cache get per slot; slots with no stored value, or whose
        // values all fail the matcher, are filtered out.
        return LongStream.iterate(fromTs, ts -> ts + interval)
            .limit(maxSize)
            .boxed()
            .map(ts -> {
                MetricValue metric = readMetric(clusterId, new MetricClusterKey(ts, metricId));

                if (metric == null)
                    return null;

                // Simple values are checked before histogram values, so a value holding both is
                // returned as a SimpleMetric.
                if (metric.getSimpleValues() != null) {
                    Map<String, Number> values = metric.getSimpleValues().entrySet().stream()
                        .filter(entry -> matcher.test(entry.getKey()))
                        .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

                    // A slot whose keys all fail the matcher is dropped rather than returned with
                    // an empty map.
                    if (isEmpty(values))
                        return null;

                    return new SimpleMetric(metricId, ts, values);
                }

                if (metric.getHistValues() != null) {
                    Map<String, Map<Long, Number>> values = metric.getHistValues().entrySet().stream()
                        .filter(entry -> matcher.test(entry.getKey()))
                        .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

                    if (isEmpty(values))
                        return null;

                    return new HistogramMetric(metricId, ts, values);
                }

                // Reached only when a stored value holds neither simple nor histogram values.
                throw new IllegalStateException("Unknown metric class [className=" + metric.getClass().getName() + "]");
            })
            .filter(Objects::nonNull);
    }

    /**
     * An exceedLimit of zero destroys every metric cache, a negative exceedLimit skips trimming by
     * count, and a ttl of zero or less skips trimming by age. A failure in one cache is logged and
     * the loop moves on to the next.
     */
    public void deleteExpiredMetrics(long exceedLimit, long ttl) {
        for (Map.Entry<UUID, GccCacheProxy<MetricClusterKey, MetricValue>> entry : collectMetricCaches().entrySet()) {
            long startTime = System.currentTimeMillis();

            UUID clusterId = entry.getKey();

            try {
                GccCacheProxy<MetricClusterKey, MetricValue> cache = entry.getValue();

                int cacheSize = cache.size();
                // Empty caches are destroyed outright, and the map entry is removed first so no
                // proxy for the destroyed cache stays in the map.
                if (cacheSize == 0 || exceedLimit == 0) {
                    caches.remove(clusterId);
                    ignite.destroyCache(cache.getName());
                    continue;
                }

                if (ttl > 0) {
                    long removeTs = System.currentTimeMillis() - ttl;

                    // If no row is at or after the cutoff, all data has expired, so one destroy
                    // replaces deleting row by row.
                    if (deleteCache(cache, removeTs)) {
                        log.info("Deleting metric cache for cluster [id={}]", clusterId);

                        caches.remove(clusterId);
                        ignite.destroyCache(cache.getName());
                        continue;
                    }

                    removeMetricsByTs(cache, removeTs);
                }

                // The size is read again after the age trim, so for example 12000 rows with a
                // limit of 10000 removes the 2000 oldest; a negative difference removes nothing.
                if (exceedLimit > 0)
                    removeMetricsByCount(cache, cache.size() - exceedLimit);

                if (log.isDebugEnabled())
                    log.debug("Deleted expired metrics for cluster [id={}] in {} ms", clusterId, System.currentTimeMillis() - startTime);
            }
            catch (Exception e) {
                log.error("Failed to cleanup cache for cluster [id={}]", clusterId, e);
            }
        }
    }

    // True when the cache holds no metrics at or after the given timestamp.
    private boolean deleteCache(GccCacheProxy<MetricClusterKey, MetricValue> cache, long ts) {
        String tableName = getMetricTableName(cache.getName());

        // LIMIT 1 is enough because only whether any row exists matters.
        return ignite.query(
            new SqlFieldsQuery(String.format("SELECT ts FROM %1$s WHERE TS >= ? LIMIT 1", tableName))
                .setArgs(ts))
            .getAll()
            .isEmpty();
    }

    /**
     * Delete metrics in cache by limit.
     *
     * @param cache Metric cache.
     * @param count Number of old metrics to remove.
     */
    public void removeMetricsByCount(GccCacheProxy<MetricClusterKey, MetricValue> cache, long count) {
        String tableName = getMetricTableName(cache.getName());

        // Splits the count into batches, for example 12000 with a batch size of 5000 gives 5000,
        // 5000 and 2000.
        for(; count > 0; count -= deleteBatchSize) {
            long deleteLimit = count >= deleteBatchSize ? deleteBatchSize : count;

            // Ordering by TS makes each batch take the oldest rows still left after the previous
            // removeAll.
            List<List<?>> deleteCandidates = ignite.query(
                new SqlFieldsQuery(String.format("SELECT ts, metricId FROM %1$s ORDER BY TS LIMIT ?",tableName))
                .setArgs(deleteLimit))
                .getAll();

            // Columns 0 and 1 follow the SELECT order, ts then metricId; casting through Number
            // accepts any numeric type the SQL engine returns.
            cache.removeAll(deleteCandidates.stream()
                .map(list -> new MetricClusterKey(((Number)list.get(0)).longValue(), ((Number)list.get(1)).longValue()))
                .collect(toSet()));
        }
    }

    /**
     * Delete metrics in cache by timestamp.
     *
     * @param cache Metric cache.
     * @param ts Timestamp to remove old metrics.
     */
    private void removeMetricsByTs(GccCacheProxy<MetricClusterKey, MetricValue> cache, long ts) {
        String tableName = getMetricTableName(cache.getName());

        List<List<?>> deleteCandidates;

        // Queries and removes batches of up to deleteBatchSize rows older than ts, returning once
        // a query finds none.
        do {
            deleteCandidates = ignite.query(
                new SqlFieldsQuery(String.format("SELECT ts, metricId FROM %1$s WHERE TS < ? LIMIT ?", tableName))
                .setArgs(ts, deleteBatchSize))
                .getAll();

            if (deleteCandidates.isEmpty())
                return;

            cache.removeAll(deleteCandidates.stream()
                .map(list -> new MetricClusterKey(((Number)list.get(0)).longValue(), ((Number)list.get(1)).longValue()))
                .collect(toSet()));
        }
        while (true);
    }

    private MetricValue readMetric(UUID clusterId, MetricClusterKey key) {
        try {
            // If ignite.cache returns null, computeIfAbsent stores nothing, so a later read tries
            // the lookup again.
            GccCacheProxy<MetricClusterKey, MetricValue> cache = caches.computeIfAbsent(clusterId, id -> ignite.cache(getMetricCacheName(id)));

            if (cache == null)
                return null;

            return cache.get(key);
        }
        catch (IllegalStateException e) {
            // Any IllegalStateException turns into a missing point; only a stopped cache also
            // clears the proxy kept for the cluster.
            if (isCacheStopped(e))
                caches.remove(clusterId);

            return null;
        }
    }

    public GccCacheProxy<MetricClusterKey, MetricValue> getOrCreateCache(UUID clusterId) {
        // computeIfAbsent runs this creation code only when no proxy is mapped, so concurrent
        // writers for one cluster share a single proxy.
        return caches.computeIfAbsent(clusterId, id -> {
            String cacheName = MetricRepository.getMetricCacheName(id);
            String tableName = MetricRepository.getMetricTableName(id);

            GccRepositoryConfiguration gccRepoConfiguration = new GccRepositoryConfiguration();
            // The template is filled with the hyphen-free table name, the same name the cleanup
            // queries use.
            gccRepoConfiguration.setInitScript(List.of(format(metricCacheProps.getInitScriptTemplate(), tableName)));

            Map<String, String> extraParams = cacheGroupEnabled ? Map.of("cache_group", METRIC_CACHE_GROUP) : Map.of();

            return gccCacheProxyFactory.getOrCreateCache(ignite, cacheName, gccRepoConfiguration, extraParams);
        });
    }
    
    private boolean isCacheStopped(Exception e) {
        // Searches the whole cause chain, so a CacheStoppedException wrapped at any depth counts.
        return X.cause(e, CacheStoppedException.class) != null;
    }
}
