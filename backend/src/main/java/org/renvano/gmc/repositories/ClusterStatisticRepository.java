package org.renvano.gmc.repositories;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ClusterStatistic;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Cluster statistic repository.
 */
@RepositoryConfig(cacheName = "ClusterStatisticCache", igniteInstance = "USERS_IGNITE")
public interface ClusterStatisticRepository extends GccRepository<ClusterStatistic, String> {
    /**
     * Find all cluster statistic in given time interval.
     *
     * NOTE: This is Ignite SQL query. If you change entity below, don`t forget update this query.
     *
     * @param from Start timestamp (inclusive).
     * @param to End timestamp (inclusive).
     * @return Iterable of cluster statistic.
     */
    @Query("SELECT * FROM ClusterStatistic " +
            "WHERE  startTimestamp <= $2 AND  (endTimestamp >= $1 OR endTimestamp = 0) " +
            "ORDER BY startTimestamp, endTimestamp")
    Iterable<ClusterStatistic> findByTimestamp(long from, long to);
}
