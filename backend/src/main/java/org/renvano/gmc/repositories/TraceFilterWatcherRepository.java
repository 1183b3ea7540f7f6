/*
 * Ignite-backed repository for trace filter watchers in TraceFilterWatcherCache, keyed by string,
 * with a derived query listing every watcher of one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.tracing.TraceFilterWatcher;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "TraceFilterWatcherCache", igniteInstance = "USERS_IGNITE")
public interface TraceFilterWatcherRepository extends GccRepository<TraceFilterWatcher, String> {
    List<TraceFilterWatcher> findAllByClusterId(UUID clusterId);
}
