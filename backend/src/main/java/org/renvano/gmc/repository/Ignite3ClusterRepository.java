/*
 * Apache Ignite Spring Data repository of Ignite3 cluster info by id. It offers lookups by tag,
 * REST URL and connector, and queries for connected clusters. Default methods turn a null
 * connector id into the matching IS NULL query, because an equality query cannot match a null
 * column.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Spring data repository for remote Ignite3 cluster
 */
@RepositoryConfig(
    cacheName = "Ignite3ClusterInfoCache",
    igniteInstance = "USERS_IGNITE"
)
public interface Ignite3ClusterRepository extends GccRepository<Ignite3ClusterInfo, UUID> {
    public default Ignite3ClusterInfo findByClusterId(UUID clusterId) {
        return findById(clusterId)
            .orElseThrow(() -> new EntityNotFoundException(
                GmcMessageSource.message("err.cluster-not-found-by-id", clusterId)));
    }

    Optional<Ignite3ClusterInfo> findByTag(String tag);

    /**
     * Returns only the ids of clusters flagged as connected.
     */
    @Query("SELECT id FROM Ignite3ClusterInfo WHERE connected = true")
    List<UUID> findAllConnected();

    /**
     * Connected clusters whose lastSeen is below the cutoff.
     */
    List<Ignite3ClusterInfo> findAllByLastSeenLessThanAndConnectedIsTrue(long lastSeen);

    /**
     * A null connector id selects clusters with no connector.
     */
    public default List<Ignite3ClusterInfo> findClustersByConnectorId(UUID connectorId) {
        return connectorId != null ? findAllByConnectorId(connectorId) : findAllByConnectorIdIsNull();
    }

    public List<Ignite3ClusterInfo> findAllByConnectorIdIsNull();

    public List<Ignite3ClusterInfo> findAllByConnectorId(UUID connectorId);

    /**
     * Finds the cluster with this REST URL under the given connector, or among clusters with no
     * connector when the id is null.
     */
    public default Optional<Ignite3ClusterInfo> findConnectorByRestUrlAndConnectorId(String restUrl, UUID connectorId) {
        return connectorId != null ? findByRestUrlAndConnectorId(restUrl, connectorId) : findByRestUrlAndConnectorIdIsNull(restUrl);
    }

    public Optional<Ignite3ClusterInfo> findByRestUrlAndConnectorId(String restUrl, UUID connectorId);

    public Optional<Ignite3ClusterInfo> findByRestUrlAndConnectorIdIsNull(String restUrl);
}
