/*
 * Apache Ignite Spring Data repository of connector session records keyed by name and account.
 * ConnectorSessionService reads them by WebSocket id, record id or account, and queries active
 * ones by heartbeat and end time.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.connector.dto.ConnectorSession;
import org.renvano.gmc.connector.dto.ConnectorSessionId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(
    cacheName = "ConnectorSessionCache",
    igniteInstance = "USERS_IGNITE"
)
public interface ConnectorSessionRepository extends GccRepository<ConnectorSession, ConnectorSessionId> {
    /**
     * A name-based UUID derived from a constant string, so it is the same on every start. The
     * service uses it as the embedded connector's account id.
     */
    public static final UUID EMBEDDED_CONNECTOR_ACCOUNT_ID = UUID.nameUUIDFromBytes("CC_ACCOUNT".getBytes());

    /**
     * Used to find the record behind a WebSocket connection when it closes or sends a heartbeat.
     */
    Optional<ConnectorSession> findByWsSessionId(String wsSessionId);

    Optional<ConnectorSession> findById(UUID id);

    Optional<ConnectorSession> findByAccountId(UUID accountId);

    List<ConnectorSession> findAllByAccountIdAndLastHeartbeatGreaterThanAndEndTimestamp(
        UUID accountId,
        long lastHeartbeat,
        long endTimestamp
    );
}
