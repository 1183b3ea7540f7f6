/*
 * Saves a cluster's feature switches and spreads the change. The submitted parameters are combined
 * with the latest stored configuration, and the result is persisted under its cluster and set
 * time. An account-level event is published, and each of the four feature flags is pushed to the
 * cluster's agent topic if the cluster is online. The in-memory provider is updated last. Reads go
 * straight to the repository's latest entry.
 */
package org.renvano.gmc.services.feature.config;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.dto.feature.config.FeatureConfiguration;
import org.renvano.gmc.dto.feature.config.FeatureConfigurationId;
import org.renvano.gmc.dto.feature.config.WebFeatureConfigurationParams;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.FeatureConfigurationRepository;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.web.mapper.FeatureConfigurationMapper;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.dto.feature.config.FeatureNames.COMPUTE;
import static org.renvano.gmc.dto.feature.config.FeatureNames.METRICS;
import static org.renvano.gmc.dto.feature.config.FeatureNames.RUNNING_QUERIES;
import static org.renvano.gmc.dto.feature.config.FeatureNames.TRACING;
import static org.renvano.gmc.event.ActivityEventType.ACCOUNT_CLUSTERS_CHANGED;
import static org.renvano.gmc.utils.Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE;

@Service
@RequiredArgsConstructor
public class FeatureConfigurationService {
    private final FeatureConfigurationRepository featureConfigurationRepo;
    private final FeatureConfigurationMapper featureConfigurationMapper;

    private final ClusterSessionService clusterSesSrvc;

    private final InMemoryFeatureConfigurationProvider featureConfigurationProvider;

    private final SimpMessagingTemplate template;

    private final EventPublisher evtPublisher;

    /**
     * An offline cluster gets no agent messages here; its new state is held only in the repository
     * and the in-memory cache.
     */
    public FeatureConfiguration apply(WebFeatureConfigurationParams params, UUID clusterId, UUID accId) {
        FeatureConfiguration latest = featureConfigurationRepo.getLatest(clusterId);

        // The mapper receives the previous configuration alongside the params to build the new
        // one.
        FeatureConfiguration cfg = featureConfigurationMapper.map(params, latest, clusterId, accId);

        // The key pairs the cluster id with the new configuration's set time, so stored entries
        // for one cluster are told apart by when they were set.
        FeatureConfiguration savedCfg = featureConfigurationRepo.save(new FeatureConfigurationId(clusterId, cfg.getSetAt()), cfg);

        evtPublisher.publish(new Event(ACCOUNT_CLUSTERS_CHANGED, accId));

        if (clusterSesSrvc.isClusterOnline(clusterId)) {
            // Each feature goes out as its own message on this one per-cluster topic, with its
            // flag read from the saved configuration through a method reference.
            String topic = StompDestinationPatterns.withTopicPrefix("/agent/feature/{clusterId}", clusterId);

            template.convertAndSend(topic,
                featureConfigurationMapper.toAgentFeatureRequest(TRACING, savedCfg::isTracingEnabled),
                HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);

            template.convertAndSend(topic,
                featureConfigurationMapper.toAgentFeatureRequest(METRICS, savedCfg::isMetricsEnabled),
                HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);

            template.convertAndSend(topic,
                featureConfigurationMapper.toAgentFeatureRequest(COMPUTE, savedCfg::isComputeEnabled),
                HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);

            template.convertAndSend(topic,
                featureConfigurationMapper.toAgentFeatureRequest(RUNNING_QUERIES, savedCfg::isRunningQueriesEnabled),
                HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
        }

        // The cache is updated only after the save, so isAvailable checks for this cluster reflect
        // what was persisted.
        featureConfigurationProvider.apply(savedCfg);

        return cfg;
    }

    public FeatureConfiguration get(UUID clusterId) {
        return featureConfigurationRepo.getLatest(clusterId);
    }
}
