/*
 * Immutable connector session record: Lombok generates getters, equality over every field and a
 * builder whose toBuilder produces modified copies, while toString is delegated to the imported
 * string helper.
 */
package org.renvano.gmc.connector.dto;

import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.ignite.internal.util.tostring.GridToStringExclude;
import org.apache.ignite.internal.util.typedef.internal.S;

/** Connector session data. */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class ConnectorSession {
    private final UUID id;

    private final String name;

    /**
     * When this matches the embedded-connector account ID, the service looks up clusters with a
     * null connector ID instead of this session's id.
     */
    private final UUID accountId;

    private final String wsSessionId;

    @GridToStringExclude
    private final String sessionToken;

    private final long startTimestamp;

    private final long endTimestamp;

    private final long lastHeartbeat;

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ConnectorSession.class, this);
    }
}
