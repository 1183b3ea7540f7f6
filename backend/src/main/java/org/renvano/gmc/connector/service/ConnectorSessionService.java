/*
 * Keeps one stored session record per connector, keyed by connector name and account, and drives
 * its lifecycle from the connector's WebSocket events. openSession creates the record or revives
 * one that is ended or has timed out, tryProlongSession refreshes its heartbeat, and closeSession
 * stamps an end time. Each write goes through the repository's saveOrUpdate with a function that
 * gets the stored record (null if none), so every decision is taken again on the stored value. A
 * session counts as active while its endTimestamp is 0 and its last heartbeat is younger than
 * HEARTBEAT_TIMEOUT milliseconds. The lookup methods read the same records by account, by id or
 * for the embedded connector.
 */
package org.renvano.gmc.connector.service;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.connector.dto.ConnectorSession;
import org.renvano.gmc.connector.dto.ConnectorSessionId;
import org.renvano.gmc.repository.ConnectorSessionRepository;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static java.util.UUID.randomUUID;

@Service
@AllArgsConstructor
public class ConnectorSessionService {

    /** A time after which we assume the connector as dead if it does not send heartbeat. */
    public static final long HEARTBEAT_TIMEOUT = 20_000;


    /**
     * Store of session records; lookups go by WebSocket session id, by record id or by account,
     * and writes go by name and account.
     */
    private final ConnectorSessionRepository repo;

    /**
     * Source of every timestamp written or compared here, all in epoch milliseconds.
     */
    private final Clock clock;


    public ConnectorSession openSession(
        String sesId,
        String name,
        UUID accountId,
        String sessionToken
    ) {
        // A single clock reading is used for every field this call writes, so start time and
        // heartbeat are equal on a new or revived record.
        long now = clock.millis();

        return repo.saveOrUpdate(
            new ConnectorSessionId(name, accountId),
            ses -> {
                // No record for this name and account yet: build one with a fresh random id, both
                // start and heartbeat set to now, and end 0 for open.
                if (ses == null) {
                    return ConnectorSession.builder()
                        .wsSessionId(sesId)
                        .id(randomUUID())
                        .name(name)
                        .accountId(accountId)
                        .sessionToken(sessionToken)
                        .lastHeartbeat(now)
                        .startTimestamp(now)
                        .endTimestamp(0)
                        .build();
                }

                //An alive session is kept as is.
                if (ses.getEndTimestamp() == 0 && ses.getLastHeartbeat() > now - HEARTBEAT_TIMEOUT)
                    return ses;

                // The record has ended or has had no heartbeat for 20 000 ms, e.g. last heartbeat
                // 30 000 with now 50 000. It is reopened with the new WebSocket id and token and
                // fresh timestamps, and toBuilder keeps its id, name and account.
                return ses.toBuilder()
                    .wsSessionId(sesId)
                    .sessionToken(sessionToken)
                    .startTimestamp(now)
                    .lastHeartbeat(now)
                    .endTimestamp(0)
                    .build();
            }
        );
    }

    /**
     * Ends the session bound to this WebSocket id. An unknown id or a record that has already
     * ended leaves the store untouched.
     */
    public void closeSession(String sesId) {
        long now = clock.millis();

        Optional<ConnectorSession> optSes = repo.findByWsSessionId(sesId);
        if (optSes.isEmpty())
            return;

        ConnectorSession ses = optSes.get();
        if (ses.getEndTimestamp() != 0)
            return;

        repo.saveOrUpdate(
            new ConnectorSessionId(ses.getName(), ses.getAccountId()),
            old -> {
                // The update function runs on the stored record, which may differ from the one
                // read above.
                if (old == null)
                    return null;

                //A session started after this close request is not closed.
                if (old.getStartTimestamp() > now)
                    return old;

                // Only endTimestamp changes, which drops the record from getAllActiveSessions.
                return old.toBuilder().endTimestamp(now).build();
            }
        );
    }

    /**
     * Returns true only when this call wrote a new heartbeat. It returns false for an unknown id,
     * an ended session, or a heartbeat under 10 000 ms old.
     */
    public boolean tryProlongSession(String sesId) {
        long now = clock.millis();

        Optional<ConnectorSession> optSes = repo.findByWsSessionId(sesId);

        if (optSes.isEmpty())
            return false;

        ConnectorSession ses = optSes.get();
        // This check runs before any write, so a heartbeat that is still fresh costs only a read.
        if (lastHeartbeatIsFresh(ses, now))
            return false;

        ConnectorSession updated = repo.saveOrUpdate(
            new ConnectorSessionId(ses.getName(), ses.getAccountId()),
            old -> {
                if (old == null)
                    return null;

                // The check runs again on the stored record, because it may have been ended or
                // refreshed since the read above.
                if (lastHeartbeatIsFresh(old, now))
                    return old;

                return old.toBuilder().lastHeartbeat(now).build();
            }
        );

        // This is true only if the stored heartbeat equals this call's clock reading, meaning the
        // function above wrote it instead of returning the old record.
        return updated.getLastHeartbeat() == now;
    }


    public List<ConnectorSession> getAllActiveSessions(UUID accountId) {
        // Example: at 100 000 the cutoff is 80 000, so a connector whose last heartbeat was 80 000
        // or older, or whose end time is set, is left out.
        long activeLastHeartbeat = clock.millis() - HEARTBEAT_TIMEOUT;
        return repo.findAllByAccountIdAndLastHeartbeatGreaterThanAndEndTimestamp(accountId, activeLastHeartbeat, 0L);
    }

    /**
     * @param connectorId if null, then embedded connector session token will be returned.
     */
    public String getSessionToken(UUID connectorId) {
        // A null id means the embedded connector, found by its fixed account id. Any other id is
        // looked up as the record id, and a missing record raises ConnectorException.
        Optional<ConnectorSession> optSes = connectorId == null ?
            repo.findByAccountId(ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID)
            : repo.findById(connectorId);

        if (optSes.isEmpty())
            throw new ConnectorException("Connector not found[id={" + connectorId + "}]");

        return optSes.get().getSessionToken();
    }

    /**
     * Looks a connector up by the same name and account key that openSession writes under.
     */
    public ConnectorSession getConnectorSession(UUID accountId, String name) {
        return repo.findById(new ConnectorSessionId(name, accountId)).orElseThrow(
            () -> new IllegalArgumentException(
                format("Connector not found [accountId=%s, name=%s]", accountId, name)
            )
        );
    }

    /**
     * @param connectorId if null, then embedded connector session will be returned.
     */
    public ConnectorSession getConnectorSession(UUID connectorId) {
        // With no id, the embedded connector's record is looked up by its fixed account id.
        if (connectorId == null) {
            return repo.findByAccountId(ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID).orElseThrow(
                () -> new IllegalArgumentException("Embedded connector not found")
            );
        }

        return repo.findById(connectorId).orElseThrow(
            () -> new IllegalArgumentException(
                format("Connector not found[connectorId=%s]", connectorId)
            )
        );
    }

    /**
     * Half the timeout is the refresh threshold. With a heartbeat at 1 000, now 10 500 still
     * counts as fresh (11 000 > 10 500), while 12 000 does not. Ended sessions always count as
     * fresh, so no heartbeat is written for them.
     */
    private boolean lastHeartbeatIsFresh(ConnectorSession ses, long now) {
        return ses.getEndTimestamp() != 0 || ses.getLastHeartbeat() + (HEARTBEAT_TIMEOUT / 2) > now;
    }
}
