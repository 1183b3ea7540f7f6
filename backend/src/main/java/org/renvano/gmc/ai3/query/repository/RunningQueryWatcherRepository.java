/*
 * Spring Data repository for running-query watchers, kept in a separate Ignite cache and keyed
 * like running queries.
 */
package org.renvano.gmc.ai3.query.repository;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.ai3.query.dto.RunningQueryKey;
import org.renvano.gmc.ai3.query.dto.RunningQueryWatcher;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(igniteInstance = "USERS_IGNITE", cacheName = "RunningQueryWatcherCache")
public interface RunningQueryWatcherRepository extends GccRepository<RunningQueryWatcher, RunningQueryKey> {
    /**
     * Derived query that removes every watcher stored under the given subscription id.
     */
    void deleteBySubscriptionId(String subscriptionId);
}
