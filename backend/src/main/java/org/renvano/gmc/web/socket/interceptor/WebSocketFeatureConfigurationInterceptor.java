package org.renvano.gmc.web.socket.interceptor;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.feature.config.FeatureNames;
import org.renvano.gmc.service.SessionClusterMapping;
import org.renvano.gmc.services.feature.config.InMemoryFeatureConfigurationProvider;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

import static org.renvano.gmc.common.StompDestinationPatterns.METRICS_ADD;
import static org.renvano.gmc.common.StompDestinationPatterns.RUNNING_QUERIES_ADD;
import static org.renvano.gmc.common.StompDestinationPatterns.TASK_SESSION_ADD;
import static org.renvano.gmc.common.StompDestinationPatterns.TRACING_SPAN_ADD;

/**
 * Drops the data a cluster sends for a feature that is disabled in the cluster's feature configuration.
 */
@Component
@RequiredArgsConstructor
public class WebSocketFeatureConfigurationInterceptor implements ChannelInterceptor {
    /** Destinations (under any prefix) of the data of each feature. */
    private static final Map<String, FeatureNames> FEATURE_DESTINATIONS = Map.of(
        "/**" + TRACING_SPAN_ADD, FeatureNames.TRACING,
        "/**" + METRICS_ADD, FeatureNames.METRICS,
        "/**" + TASK_SESSION_ADD, FeatureNames.COMPUTE,
        "/**" + RUNNING_QUERIES_ADD, FeatureNames.RUNNING_QUERIES
    );

    /** Path matcher. */
    private final PathMatcher matcher = new AntPathMatcher();

    /** Feature configuration provider. */
    private final InMemoryFeatureConfigurationProvider featureCfgProvider;

    /** Clusters connected through each session. */
    private final SessionClusterMapping sesClusterMapping;

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.wrap(msg);

        String dest = accessor.getDestination();
        String sesId = accessor.getSessionId();

        // Only sessions of connected clusters have a feature configuration.
        if (accessor.getMessageType() != SimpMessageType.MESSAGE || dest == null || sesId == null
            || !sesClusterMapping.containsKey(sesId))
            return msg;

        // Every feature pattern is checked, and one matching pattern whose feature is unavailable
        // is enough to drop the frame. For example, a destination ending in the metrics add
        // suffix, from a cluster session with metrics disabled, returns null. The same destination
        // with metrics enabled falls through to the return below, as does a destination that
        // matches no pattern.
        for (Map.Entry<String, FeatureNames> e : FEATURE_DESTINATIONS.entrySet()) {
            if (matcher.match(e.getKey(), dest) && !featureCfgProvider.isAvailable(e.getValue(), sesId))
                return null;
        }

        return msg;
    }
}
