package org.renvano.gmc.repositories.metric;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.metric.MetricDescriptionKey;
import org.renvano.gmc.dto.metric.MetricDescriptionValue;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;

/**
 * Repository to access for entity {@link MetricDescriptionValue} by Ignite Spring.
 */
@RepositoryConfig(cacheName = "MetricDescriptionValueCache", igniteInstance = "METRICS_IGNITE")
public interface MetricDescriptionRepository extends GccRepository<MetricDescriptionValue, MetricDescriptionKey>,
    QuerydslPredicateExecutor<MetricDescriptionValue> {
    /** @return List of all metric descriptions for given cluster ID. */
    List<MetricDescriptionValue> findByClusterId(UUID clusterId);

    /** @return List metric descriptions ids for given cluster ID. */
    @Query(value = "SELECT metricId FROM MetricDescriptionValue WHERE clusterId = $1")
    List<Long> findMetricIdsByClusterId(UUID clusterId);
}
