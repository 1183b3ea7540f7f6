/*
 * Decides whether an agent's WebSocket handshake may go ahead, using the cluster ID, cluster
 * secret and agent version headers. The checks run in order: ID and secret present, then version
 * in the supported set, then the secret confirmed by the cluster service. Any failed check sets
 * status 400 and returns false, which refuses the handshake. Nothing is written to the handshake
 * attributes, and afterHandshake does nothing.
 */
package org.renvano.gmc.web.socket;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.services.ClusterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Interceptor for Backend to Agent socket connection handshake.
 */
public class AgentHandshakeInterceptor implements HandshakeInterceptor {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(AgentHandshakeInterceptor.class);

    /** HTTP header Agent version. */
    private static final String AGENT_VER_HEADER = "Agent-Version";

    /** HTTP header Cluster ID. */
    private static final String CLUSTER_ID_HEADER = "Cluster-Id";

    /** HTTP header Cluster Secret. */
    private static final String CLUSTER_SECRET_HEADER = "Cluster-Secret";

    /** Supported versions. */
    private final Set<String> supportedVers;

    /** Clusters service. */
    private final ClusterService clusterSrvc;

    /**
     * @param supportedVers Supported versions.
     * @param clusterSrvc Clusters service.
     */
    public AgentHandshakeInterceptor(Set<String> supportedVers, ClusterService clusterSrvc) {
        this.supportedVers = supportedVers;
        this.clusterSrvc = clusterSrvc;
    }

    /** {@inheritDoc} */
    @Override public boolean beforeHandshake(ServerHttpRequest req, ServerHttpResponse res,
                                             WebSocketHandler wsHnd, Map<String, Object> attrs) {
        // The null check below covers both an absent header and any input for which Utils.toUUID
        // returns null.
        UUID clusterId = Utils.toUUID(req.getHeaders().getFirst(CLUSTER_ID_HEADER));

        String clusterSecret = req.getHeaders().getFirst(CLUSTER_SECRET_HEADER);

        if (clusterId == null || clusterSecret == null) {
            // Only the presence of the secret is logged, never its value.
            log.warn("Detected connection from agent with invalid headers [clusterId={}, hasSecret={}]",
                clusterId, clusterSecret != null);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        String agentVer = req.getHeaders().getFirst(AGENT_VER_HEADER);

        // The version is checked before the secret, so an unsupported agent is turned away without
        // a call to the cluster service.
        if (!supportedVers.contains(agentVer)) {
            log.warn("Detected connection from agent with unsupported version [clusterId={}, version={}]",
                clusterId, agentVer);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        // This check runs last, once ID and secret are known to be non-null and the version is
        // supported.
        if (!clusterSrvc.validateSecret(clusterId, clusterSecret)) {
            log.warn("Detected connection from agent with spoofed clusterId [clusterId={}, version={}]",
                clusterId, agentVer);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        // Returning true lets the handshake complete with the attributes unchanged.
        return true;
    }

    /** {@inheritDoc} */
    @Override public void afterHandshake(ServerHttpRequest req, ServerHttpResponse res,
                                         WebSocketHandler wsHnd, Exception ex) {
        // No-op.
    }
}
