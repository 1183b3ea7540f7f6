/*
 * Ignite-backed repository for compute watchers in ComputeWatcherCache, keyed by
 * ComputeWatcherKey; besides the inherited operations it declares a derived delete of every
 * watcher with a given subscription id.
 */
package org.renvano.gmc.repositories;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.compute.ComputeWatcher;
import org.renvano.gmc.dto.compute.ComputeWatcherKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ComputeWatcherCache", igniteInstance = "USERS_IGNITE")
public interface ComputeWatcherRepository extends GccRepository<ComputeWatcher, ComputeWatcherKey> {
    void deleteBySubscriptionId(String subscriptionId);
}
