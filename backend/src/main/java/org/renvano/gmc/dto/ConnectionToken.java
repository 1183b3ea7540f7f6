package org.renvano.gmc.dto;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Connection token of a cluster.
 */
public class ConnectionToken {
    /** Token. */
    protected String token;

    /** Cluster id. */
    private UUID clusterId;

    /**
     * @return Token.
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token Token.
     * @return {@code this} to chain call.
     */
    public ConnectionToken setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * @return Cluster id.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * @param clusterId Cluster id.
     * @return {@code this} to chain call.
     */
    public ConnectionToken setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ConnectionToken.class, this);
    }
}
