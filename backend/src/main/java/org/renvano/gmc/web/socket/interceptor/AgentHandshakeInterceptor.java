/*
 * Screens agent websocket handshakes and turns them away before a session opens. Checks run in a
 * fixed order: shutdown state, required headers, an existing BLOCK ban, the recent reconnect
 * count, the agent version, and last the cluster secret. Each rejection logs a warning, sets a
 * response status and returns false. The one exception is a rejection during shutdown, which sets
 * no status. A reconnect flood also records a new BLOCK ban, so that later attempts stop at the
 * cheaper ban check. The volatile running flag is written by the context-close listener and read
 * by handshake threads.
 */
package org.renvano.gmc.web.socket.interceptor;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.cluster.service.ClusterSecretValidator;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.config.RateLimitProperties;
import org.renvano.gmc.dto.ratelimiter.ClusterBanType;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

import static org.renvano.gmc.dto.ratelimiter.ClusterBanType.BLOCK;

/** Agent handshake interceptor. */
@Component
@RequiredArgsConstructor
@SuppressWarnings({"NullableProblems", "unused"})
@Slf4j
public class AgentHandshakeInterceptor implements HandshakeInterceptor, ApplicationListener<ContextClosedEvent> {
    /** Default supported version of ignite web agent. */
    public static final String DEFAULT_SUPPORTED_VERSIONS = Stream.of(
            "1.0.2"
    ).collect(Collectors.joining());

    /** Header name for agent version. */
    private static final String AGENT_VER_HEADER = "Agent-Version";

    /** Header name for cluster id info. */
    private static final String CLUSTER_ID_HEADER = "Cluster-Id";

    /** Header name for cluster secret info. */
    private static final String CLUSTER_SECRET_HEADER = "Cluster-Secret";

    /** Set of supported versions. */
    @Value("${control.agent.supported.versions:#{T(org.renvano.gmc.web.socket.interceptor.AgentHandshakeInterceptor)"
            + ".DEFAULT_SUPPORTED_VERSIONS}}")
    private final Set<String> supportedVers;

    /** Secret validator. */
    private final ClusterSecretValidator secretValidator;

    /** Session keeper for agent. */
    private final WebsocketRateSessionService rateSesSvc;

    /** Service to work with sessions. */
    private final ClusterSessionService clusterSesSrvc;

    /** Rate limit properties. */
    private final RateLimitProperties rateLimitProps;

    /** Clock. */
    private final Clock clock;

    /** Indicate that context is not closed yet. */
    private volatile boolean running = true;

    /** {@inheritDoc} */
    @Override public boolean beforeHandshake(ServerHttpRequest req, ServerHttpResponse res, WebSocketHandler wsHnd,
             Map<String, Object> attrs) {
        // Once the context is closing, new agents are refused without a status, because their
        // sessions could not be served.
        if (!running)
            return false;

        UUID clusterId = Utils.toUUID(req.getHeaders().getFirst(CLUSTER_ID_HEADER));
        String clusterSecret = req.getHeaders().getFirst(CLUSTER_SECRET_HEADER);

        // Both headers are required. The parsed cluster id is logged so that a request missing
        // only the secret can still be traced to its cluster.
        if (clusterId == null || clusterSecret == null) {
            log.warn("Detected connection from agent with invalid headers [clusterId={}]",
                    clusterId);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        // An existing ban is checked before sessions are counted, so a blocked agent is refused
        // without querying the session service. A ban type other than BLOCK lets the handshake
        // continue.
        Optional<ClusterBanType> type = rateSesSvc.getBanType(clusterId);

        // Check if agent is banned, then don't try to set up session and stop handshaking.
        if (type.isPresent() && type.get() == BLOCK) {
            log.warn("Detected connection from agent banned due to exceeding rate limit [clusterId={}, "
                            + "expireBanTime={}]", clusterId,
                    rateSesSvc.getExpireBanTime(clusterId));

            res.setStatusCode(HttpStatus.TOO_MANY_REQUESTS);

            return false;
        }

        // Counts this cluster's sessions within the configured reconnect period.
        long sesCnt = clusterSesSrvc.getSessionCount(clusterId, rateLimitProps.getReconnectRateLimitPeriod());

        // Reaching the limit is enough to trigger this branch. With a limit of 5 and 5 sessions
        // already in the period, this attempt is rejected and banned.
        if (sesCnt >= rateLimitProps.getReconnectRateLimitCount()) {
            log.warn("Detected connection from agent banned due to exceeding reconnect rate limit [clusterId={}]",
                    clusterId);

            // Max keeps any ban that already ends later. With now = 1000 ms and a 60000 ms
            // duration the new expiry is 61000, but an existing expiry of 90000 stays 90000.
            long banExpireTime = Math.max(clock.millis() + rateLimitProps.getReconnectBanDuration().toMillis(),
                    rateSesSvc.getExpireBanTime(clusterId));

            rateSesSvc.setExpireBanTime(clusterId, banExpireTime, BLOCK);

            res.setStatusCode(HttpStatus.TOO_MANY_REQUESTS);

            return false;
        }

        // A missing header yields null here, and null is then looked up in the supported set like
        // any other version.
        String agentVer = req.getHeaders().getFirst(AGENT_VER_HEADER);

        if (!supportedVers.contains(agentVer)) {
            log.warn("Detected connection from agent with unsupported version [clusterId={}, version={}]",
                    clusterId, agentVer);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        // The secret is checked against the cluster id. A mismatch means the request claims a
        // cluster it cannot prove, and it is logged as spoofed.
        if (!secretValidator.validateSecret(clusterId, clusterSecret)) {
            log.warn("Detected connection from agent with spoofed clusterId [clusterId={}, version={}]",
                    clusterId, agentVer);

            res.setStatusCode(HttpStatus.BAD_REQUEST);

            return false;
        }

        // Accepting leaves the handshake attributes untouched.
        return true;
    }

    /** {@inheritDoc} */
    @Override public void afterHandshake(ServerHttpRequest req, ServerHttpResponse res,
             WebSocketHandler wsHnd, Exception e) {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(ContextClosedEvent evt) {
        // Only ever switched off. Because the field is volatile, handshake threads see the change
        // at once.
        running = false;
    }
}
