/*
 * Converts stored cluster info into the UI responses. map copies the general fields and asks
 * details for a block that depends on the runtime subtype of the info. For Ignite 2 clusters, the
 * flags the cluster reports are merged with the feature toggles stored for that cluster in
 * FeatureConfigurationService. Ignite 3 details come from the info alone. mapToTokenInfoResponse
 * keeps only the identity fields.
 */
package org.renvano.gmc.web.mapper;

import java.time.Instant;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.feature.config.FeatureConfiguration;
import org.renvano.gmc.services.feature.config.FeatureConfigurationService;
import org.renvano.gmc.web.model.TokenInfoResponse;
import org.renvano.gmc.web.model.cluster.ClusterInfoResponse;
import org.renvano.gmc.web.model.cluster.Ignite2Info;
import org.renvano.gmc.web.model.cluster.Ignite3Info;
import org.renvano.gmc.web.model.cluster.Info;
import org.springframework.stereotype.Component;

/**
 * Cluster info mapper.
 */
@Component
@RequiredArgsConstructor
public class ClusterInfoMapper {
    /** Feature settings of the clusters. */
    private final FeatureConfigurationService featureCfgSrvc;

    /**
     * @param info Cluster info.
     * @return Cluster for the UI.
     */
    public ClusterInfoResponse map(ClusterInfo info) {
        // The info block is null when the cluster is neither an Ignite 2 nor an Ignite 3 subtype
        // (see details).
        return new ClusterInfoResponse()
            .setId(info.getId())
            .setTag(info.getTag())
            .setEdition(info.getEdition())
            .setVersions(info.getVersions())
            .setFeatures(info.getFeatures())
            .setLastSeen(info.getLastSeen())
            .setInfo(details(info));
    }

    /**
     * @param info Cluster info.
     * @return Cluster a connection token leads to.
     */
    public TokenInfoResponse mapToTokenInfoResponse(ClusterInfo info) {
        // Only id, tag and edition are copied, so this path never reads the feature settings.
        return new TokenInfoResponse()
            .setId(info.getId())
            .setTag(info.getTag())
            .setEdition(info.getEdition());
    }

    /**
     * @param info Cluster info.
     * @return Information specific to the Ignite version, {@code null} if unknown.
     */
    private Info details(ClusterInfo info) {
        // The first matching subtype decides the result, so each cluster gets exactly one kind of
        // info block.
        if (info instanceof Ignite2ClusterInfo i2) {
            // The stored toggles are looked up by the cluster id. They supply the tracing,
            // metrics, compute and running-queries enabled flags, and the cluster itself supplies
            // the other flags.
            FeatureConfiguration features = featureCfgSrvc.get(i2.getId());

            // Tracing appears twice on purpose: tracingConfigured is what the cluster reports, and
            // tracingEnabled is the stored toggle, so the two values can differ.
            return new Ignite2Info()
                .setActive(i2.isActive())
                .setServerNodes(i2.getServerNodesCount())
                .setConfiguration(new Ignite2Info.Configuration()
                    .setPersistenceEnabled(i2.isPersistenceEnabled())
                    .setSecure(i2.isSecure())
                    .setSnapshotsEnabled(i2.isSnapshotsEnabled())
                    .setPointInTimeRecoveryEnabled(i2.isPntInTimeRecoveryEnabled())
                    .setTracingConfigured(i2.isTracingEnabled())
                    .setTracingEnabled(features.isTracingEnabled())
                    .setMetricsEnabled(features.isMetricsEnabled())
                    .setComputeEnabled(features.isComputeEnabled())
                    .setRunningQueriesEnabled(features.isRunningQueriesEnabled())
                    .setManagedDeploymentSpiEnabled(i2.isManagedDeploymentSpiEnabled())
                    .setEventDrivenServiceProcessorEnabled(i2.isEventDrivenServiceProcessorEnabled())
                    .setPriorityQueueSpiEnabled(i2.isPriorityQueueSpiEnabled())
                    .setBaselineParameters(i2.getBaselineParameters()));
        }

        // Ignite 3 clusters never consult the feature service. Their monitoring flags come
        // straight from the cluster info.
        if (info instanceof Ignite3ClusterInfo i3) {
            // Running-queries monitoring is false when the event configuration is missing, which
            // avoids a null dereference. The license expiry is in epoch milliseconds and is shown
            // as an ISO date in UTC (0 becomes "1970-01-01"). A null expiry stays null.
            return new Ignite3Info()
                .setSecurityEnabled(i3.getSecurityEnabled())
                .setEncryptionEnabled(i3.getEncryptionEnabled())
                .setMetricsMonitoringEnabled(i3.isMetricsMonitoringEnabled())
                .setRunningQueriesMonitoringEnabled(i3.getEventConfiguration() != null
                    && i3.getEventConfiguration().isRunningQueriesEnabled())
                .setEncryptionActiveProvider(i3.getEncryptionActiveProvider())
                .setLicenseExpirationDate(i3.getLicenseExpirationDate() == null ? null
                    : Instant.ofEpochMilli(i3.getLicenseExpirationDate()).atZone(ZoneOffset.UTC).toLocalDate().toString())
                .setLicenseFeatures(i3.getLicenseFeatures())
                .setConnectorId(i3.getConnectorId())
                .setConnectorName(i3.getConnectorName());
        }

        // Any other subtype yields no version-specific details.
        return null;
    }
}
