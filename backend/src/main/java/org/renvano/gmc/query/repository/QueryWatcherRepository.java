/*
 * Stores QueryWatcher records keyed by the same cluster and global query key as sessions, in the
 * QueryWatcherCache of the USERS_IGNITE instance.
 */
package org.renvano.gmc.query.repository;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.query.dto.QuerySessionKey;
import org.renvano.gmc.query.dto.QueryWatcher;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "QueryWatcherCache", igniteInstance = "USERS_IGNITE")
public interface QueryWatcherRepository extends GccRepository<QueryWatcher, QuerySessionKey> {
    /**
     * Removes every watcher linked to one subscription id.
     */
    void deleteBySubscriptionId(String subscriptionId);
}
