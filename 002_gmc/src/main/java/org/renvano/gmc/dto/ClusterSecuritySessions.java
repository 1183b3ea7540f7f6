package org.renvano.gmc.dto;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * Mapping of active web-session to cluster session identificators.
 */
@Component
@SessionScope
public class ClusterSecuritySessions {
    /** Sessions. */
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();

    /**
     * @param clusterId Cluster id.
     * @param sesId Session id.
     */
    public void put(UUID clusterId, String sesId) {
        sessions.put(clusterId, sesId);
    }

    /**
     * @param clusterId Cluster id.
     * @return Session id.
     */
    public String remove(UUID clusterId) {
        return sessions.remove(clusterId);
    }

    /**
     * @param clusterId Cluster id.
     * @return Session id.
     */
    public String sessionId(UUID clusterId) {
        return sessions.get(clusterId);
    }

    @Override public String toString() {
        return S.toString(ClusterSecuritySessions.class, this);
    }
}
