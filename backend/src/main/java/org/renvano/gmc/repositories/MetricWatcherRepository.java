/*
 * Ignite-backed repository for metric watchers in MetricWatcherCache, keyed by string, with a
 * derived query listing every watcher of one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.metric.MetricWatcher;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "MetricWatcherCache", igniteInstance = "USERS_IGNITE")
public interface MetricWatcherRepository extends GccRepository<MetricWatcher, String> {
    List<MetricWatcher> findAllByClusterId(UUID clusterId);
}
