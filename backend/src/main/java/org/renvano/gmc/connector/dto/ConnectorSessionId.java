package org.renvano.gmc.connector.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;

/** Connector session key: one session per connector name and account. */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class ConnectorSessionId implements Serializable {
    /** Connector name. */
    private final String name;

    /** Account the connector authenticated with. */
    private final UUID accountId;

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ConnectorSessionId.class, this);
    }
}
