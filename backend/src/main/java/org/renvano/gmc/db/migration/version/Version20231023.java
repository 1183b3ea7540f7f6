/*
 * A migration step that moves metrics from per-day caches on the metrics grid, named with an old
 * prefix plus a date, into per-cluster caches supplied by MetricRepository. Caches newer than the
 * TTL window are scanned in binary form. Each entry with numeric values is rebuilt as a
 * MetricClusterKey and MetricValue and written through one buffered writer per cluster. Every old
 * cache, migrated or not, is destroyed afterwards.
 */
package org.renvano.gmc.db.migration.version;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.config.MetricConfiguration;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.metric.MetricClusterKey;
import org.renvano.gmc.dto.metric.MetricValue;
import org.renvano.gmc.repositories.metric.MetricRepository;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Move metrics to the new scheme.
 */
@Slf4j
@Component
public class Version20231023 extends AbstractMigration {
    /** Cache name prefix. */
    public static final String OLD_METRIC_CACHE_PREFIX = "MetricCache-";

    /** Metric-related configuration for checking expiration dates. */
    private final MetricConfiguration metricCfg;

    /** Metric repository to put values using buffer writers. */
    private final MetricRepository repo;

    /** Constructor. */
    protected Version20231023(
        @Qualifier("METRICS_IGNITE") GccProxy metricsIgnite,
        MetricConfiguration metricCfg,
        MetricRepository repo
    ) {
        super(metricsIgnite);
        this.metricCfg = metricCfg;
        this.repo = repo;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Maps each old cache's date to its proxy. The text after the prefix must be an ISO
        // yyyy-MM-dd date, or LocalDate.parse throws and the whole step fails.
        Map<LocalDate, GccCacheProxy<Object, Object>> cacheMetrics = ignite.cacheNames().stream()
                .filter(cacheName -> cacheName.startsWith(OLD_METRIC_CACHE_PREFIX))
                .collect(Collectors.toMap(
                        cacheName -> LocalDate.parse(cacheName.substring(OLD_METRIC_CACHE_PREFIX.length())),
                        ignite::cache
                ));

        long ttlDays = metricCfg.getMetric().getTtl();
        // With a TTL of 7 days, expiredDate is 8 days ago. A cache dated 7 days ago is after it
        // and gets migrated, while one dated 8 days ago is only destroyed.
        LocalDate expiredDate = LocalDate.now().minusDays(ttlDays + 1);

        for (LocalDate cacheDate : cacheMetrics.keySet()) {
            // Keep-binary mode makes the scan return BinaryObject keys and values, which are then
            // read field by field below.
            GccCacheProxy<Object, Object> oldCache = cacheMetrics.get(cacheDate).withKeepBinary();
            if (cacheDate.isAfter(expiredDate)) {
                // One buffered writer per cluster.
                HashMap<UUID, BufferedCacheWriter<MetricClusterKey, MetricValue>> bufWriters = new HashMap<>();
                // The finally block closes every writer opened for this cache, even when the scan
                // throws.
                try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = oldCache.query(new ScanQuery<>())) {
                    for (Cache.Entry<BinaryObject, BinaryObject> entry : cur) {
                        BinaryObject oldKey = entry.getKey();
                        MetricClusterKey newKey = new MetricClusterKey(
                                oldKey.field("ts"),
                                oldKey.field("metricId")
                        );
                        MetricValue newVal = new MetricValue(newKey.getTs(), newKey.getMetricId());
                        BinaryObject oldVal = entry.getValue();
                        // An entry whose values map is null or empty is skipped.
                        Map<?, ?> values = oldVal.field("values");

                        if (values == null || values.values().isEmpty())
                            continue;

                        // Only the first value's type is tested: if it is a Number, the whole map
                        // is kept as simple values; anything else drops the entry.
                        Object firstVal = values.values().stream().findFirst().get();

                        if (firstVal instanceof Number) {
                            newVal.setSimpleValues((Map)values);
                            UUID clusterId = oldKey.field("clusterId");
                            // A cluster's writer is created on that cluster's first entry, over
                            // the cluster's cache from the repository, with METRIC_KEY_COMP as its
                            // comparator.
                            bufWriters.computeIfAbsent(
                                    clusterId,
                                    k -> new BufferedCacheWriter<>(
                                            repo.getOrCreateCache(clusterId),
                                            MetricRepository.METRIC_KEY_COMP
                                    )
                            ).put(newKey, newVal);
                        }
                    }
                } finally {
                    bufWriters.values().forEach(BufferedCacheWriter::close);
                }
            }

            log.info("Finished metric migration for {}", cacheDate);
            // This runs for expired and migrated caches alike, and only after that cache's writers
            // are closed.
            ignite.destroyCache(oldCache.getName());
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Move metrics to the new scheme.";
    }
}
