/*
 * Holds, for each HTTP session, a map from a cluster id to that cluster's own session id. The map
 * is thread-safe, and put replaces any earlier entry for the same cluster.
 */
package org.renvano.gmc.dto;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * Stores pairs for clustered session and cluster native session.
 */
@Component
@SessionScope
public class ClusterSecuritySessions {

    /** Mapping clusterId to native cluster session id. */
    private final Map<Serializable, String> sessions = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys and values, so both arguments must be non-null.
     */
    public void put(Serializable clusterId, String sesId) {
        sessions.put(clusterId, sesId);
    }

    public String remove(Serializable clusterId) {
        return sessions.remove(clusterId);
    }

    /**
     * Returns null when no session id was stored for the cluster.
     */
    public String sessionId(Serializable clusterId) {
        return sessions.get(clusterId);
    }

    @Override public String toString() {
        return S.toString(ClusterSecuritySessions.class, this);
    }
}
