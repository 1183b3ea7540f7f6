/*
 * Apache Ignite Spring Data repository of DR sender remote connections, stored in
 * DrSenderRemoteConnectionCache, with a finder by cluster id.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.dr.DrSenderRemoteConnection;
import org.renvano.gmc.dto.dr.DrSenderRemoteConnectionId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "DrSenderRemoteConnectionCache", igniteInstance = "USERS_IGNITE")
public interface DrSenderRemoteConnectionRepository extends
    GccRepository<DrSenderRemoteConnection, DrSenderRemoteConnectionId> {

    /**
     * @param clusterId Cluster id.
     *
     * @return List of remote connections.
     */
    List<DrSenderRemoteConnection> findByClusterId(UUID clusterId);
}
