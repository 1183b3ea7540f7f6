package org.renvano.gmc.web.mapper;

import java.time.Clock;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import org.renvano.gmc.dto.feature.config.FeatureConfiguration;
import org.renvano.gmc.dto.feature.config.FeatureConfigurationRequest;
import org.renvano.gmc.dto.feature.config.FeatureNames;
import org.renvano.gmc.dto.feature.config.FeatureToggleRequest;
import org.renvano.gmc.dto.feature.config.WebFeatureConfigurationParams;
import org.springframework.stereotype.Component;

/**
 * Cluster feature configuration mapper.
 */
@Component
@RequiredArgsConstructor
public class FeatureConfigurationMapper {
    /** Clock. */
    private final Clock clock;

    /**
     * @param req Request of the UI.
     * @return Feature configuration parameters.
     */
    public WebFeatureConfigurationParams fromWebDto(FeatureConfigurationRequest req) {
        return WebFeatureConfigurationParams.builder()
            .metricsEnabled(req.getMetricsEnabled())
            .tracesEnabled(req.getTracesEnabled())
            .computeEnabled(req.getComputeEnabled())
            .runningQueriesEnabled(req.getRunningQueriesEnabled())
            .build();
    }

    /**
     * @param params Requested changes, {@code null} values keep the latest ones.
     * @param latest Latest configuration or {@code null}.
     * @param clusterId Cluster id.
     * @param accId Id of the account that changes the configuration.
     * @return New configuration.
     */
    public FeatureConfiguration map(WebFeatureConfigurationParams params, FeatureConfiguration latest, UUID clusterId,
        UUID accId) {
        return FeatureConfiguration.builder()
            .clusterId(clusterId)
            .metricsEnabled(value(params.getMetricsEnabled(), latest != null && latest.isMetricsEnabled()))
            .tracingEnabled(value(params.getTracesEnabled(), latest != null && latest.isTracingEnabled()))
            .computeEnabled(value(params.getComputeEnabled(), latest != null && latest.isComputeEnabled()))
            .runningQueriesEnabled(value(params.getRunningQueriesEnabled(), latest != null && latest.isRunningQueriesEnabled()))
            .setBy(accId)
            .setAt(clock.millis())
            .build();
    }

    /**
     * @param feature Feature.
     * @param enabled Whether the feature is enabled.
     * @return Request to the agent.
     */
    public FeatureToggleRequest toAgentFeatureRequest(FeatureNames feature, BooleanSupplier enabled) {
        FeatureToggleRequest req = new FeatureToggleRequest().setEnabled(enabled.getAsBoolean());

        req.setFeature(feature.getValue());

        return req;
    }

    /**
     * @param val Requested value.
     * @param dflt Current value.
     * @return Requested value if set, else the current one.
     */
    private static boolean value(Boolean val, boolean dflt) {
        return val != null ? val : dflt;
    }
}
