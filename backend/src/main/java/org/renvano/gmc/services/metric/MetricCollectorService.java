/*
 * Collects metrics from online clusters on a repeating pull cycle and feeds them through parsing,
 * alerting, health reporting, subscriber delivery and storage. pullMetrics drives each cycle: it
 * first hands responses buffered since the last cycle to the save pool, then advances curInterval,
 * then asks each eligible cluster's agent or connector for new data and queues topology-derived
 * metrics. Binary replies arrive through processMetrics and wait in the per-cluster buffer until
 * the next cycle, except a cluster's first batch after attachment, which is processed at once.
 * Cluster attach and disconnect events add immediate pulls, topology metrics or offline metrics.
 */
package org.renvano.gmc.services.metric;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.config.MetricConfiguration;
import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.renvano.gmc.dto.cluster.ClusterAccountDto;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.OfflineClusterMetric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.services.alert.TriggerService;
import org.renvano.gmc.services.health.report.HealthReportService;
import org.renvano.gmc.services.metric.parser.BinaryMetricMapper;
import org.renvano.gmc.services.metric.parser.MetricParser;
import org.renvano.gmc.services.metric.parser.MetricResponseV2;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.enricher.MetricEnricherService;
import org.renvano.gmc.utils.FutureUtils;
import org.renvano.gmc.utils.MetricUtils;
import org.renvano.gmc.utils.Utils;
import org.renvano.gmc.web.model.metric.MetricRequest;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * This service collects all Ignite metrics from all online clusters.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MetricCollectorService implements InitializingBean {
    /** AI2.x-based base versions (including null for not collected ones). */
    public static final Set<String> AI2_BASE_VERSIONS = new HashSet<>(Arrays.asList("2x", null));

    /** AI3.x-based base versions. */
    public static final Set<String> AI3_BASE_VERSIONS = Collections.singleton("3x");

    /** */
    private static final String DFLT_PULL_MESSAGE = "pull";

    /** */
    private final SimpMessagingTemplate messagingTemplate;

    /** */
    private final MetricService metricSrvc;

    /** */
    private final TriggerService triggerSrvc;

    /** */
    private final ClusterService clusterSrvc;

    /** */
    private final ConnectorSessionService connectorSesSrvc;

    /** */
    private final ClusterTopologyService clusterTopSrvc;

    /** */
    private final NodeQuotaService nodeQuotaSrvc;

    /** Resolves templates of enabled metrics. */
    private final EnabledMetricResolver enabledMetricResolver;

    /** */
    private final MetricEnricherService metricEnricherService;

    /** */
    private final HealthReportService healthReportSrvc;

    /**
     * Buffer metrics. From multithreaded queue because metric contains an information about time and we must save
     * all metrics collected in the same seconds together.
     */
    private final Map<UUID, Queue<MetricResponseV2>> buf = new ConcurrentHashMap<>();

    /** */
    private final MetricConfiguration metricCfg;

    /** */
    @Qualifier("saveMetricThreadPoolExecutor")
    private final ThreadPoolTaskExecutor executor;

    /** */
    @Qualifier("sendPullToClusterThreadPoolExecutor")
    private final ThreadPoolTaskExecutor pullSenderMetricExecutor;

    /** */
    private final ObjectMapper mapper;

    /** */
    private final Set<UUID> newClusterIds = ConcurrentHashMap.newKeySet();

    /** */
    private final BinaryMetricMapper binaryMetricMapper;

    /** Current metric interval. */
    private volatile long curInterval;

    /** {@inheritDoc} */
    @Override public void afterPropertiesSet() {
        // Seeds the interval at startup so that any work submitted before the first pullMetrics
        // call already carries a timestamp derived from the configured pull interval.
        curInterval = MetricUtils.normalizeTs(System.currentTimeMillis(),
            metricCfg.getMetricCollector().getPullInterval());
    }

    /** Turns metrics as bytes into MetricResponseV2 objects and stores them. */
    public void processMetrics(List<byte[]> responses) {
        // Each body is deserialized on its own, so one bad body is dropped without losing the
        // rest. Survivors are grouped by cluster, so saveMetrics runs once per cluster. For
        // example, two responses from cluster A and one from B give two calls.
        responses.stream()
            .map(body -> {
                try {
                    return binaryMetricMapper.deserializeToMetric(body);
                } catch (Exception e) {
                    // Returning null here and filtering nulls next keeps a parse failure from
                    // aborting the stream.
                    log.error("Failed to parse metrics", e);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.groupingBy(MetricResponseV2::getClusterId))
            .forEach(this::saveMetrics);
    }

    /** */
    private void saveMetrics(UUID clusterId, Collection<MetricResponseV2> metrics) {
        // The remove both tests and clears the marker, so only the first batch after a
        // CLUSTER_ATTACHED event skips the buffer; later batches wait for the next pull cycle.
        if (newClusterIds.remove(clusterId))
            submitToProcess(clusterId, metrics);
        else {
            // The queue is created lazily per cluster. Because submitBufferedResponses removes the
            // whole entry, a response arriving after that removal lands in a fresh queue for the
            // next cycle.
            Queue<MetricResponseV2> clusterBuf = buf.computeIfAbsent(clusterId, v -> new ConcurrentLinkedQueue<>());

            clusterBuf.addAll(metrics);
        }
    }

    /**
     * Schedules task for sending pull message to all open topics.
     */
    public void pullMetrics() {
        /* Detects long-term overload and exit.
         * With this technic data will be gray over period > BACKPRESSURE_THRESHOLD*PULL_INTERVAL
         * in case of crazy load.
         */
        int queueSize = executor.getThreadPoolExecutor().getQueue().size();

        // Under overload the whole cycle is skipped. The buffer is not flushed, curInterval stays
        // put and no pull is sent. For example, with a threshold of 100 and 101 queued save tasks,
        // the method returns here until the queue drains.
        if (queueSize > metricCfg.getMetricCollector().getBackpressureThreshold())
            return;

        // Flushing must come before curInterval changes, because submitToProcess stamps each task
        // with the current value. Buffered replies to the previous pull therefore keep that pull's
        // interval.
        submitBufferedResponses();

        curInterval = MetricUtils.normalizeTs(System.currentTimeMillis(), metricCfg.getMetricCollector().getPullInterval());

        // Only the send tasks are tracked; the metric store tasks queued on the other pool are not
        // awaited.
        Collection<Future<?>> sendFutures = new ArrayList<>();

        for (UUID clusterId : clusterSrvc.attachedOnlineClusterIds()) {
            // Clusters whose node quota is violated get no pull and no topology metrics this
            // cycle.
            if (nodeQuotaSrvc.violated(clusterId))
                continue;

            // A cluster with no known topology is skipped entirely. A TopologySnapshot marks an
            // agent-based cluster; any other topology type is pulled through the connector
            // instead.
            clusterTopSrvc.clusterTopology(clusterId).ifPresent(top0 -> {
                if (top0 instanceof TopologySnapshot) {
                    // submit send data to cluster task
                    sendFutures.add(pullSenderMetricExecutor.submit(() -> sendMetricsPullToAgent(clusterId)));

                    // submit store metric task
                    executor.submit(() -> updateClusterMetrics(clusterId, collectClusterMetrics(curInterval, (TopologySnapshot) top0)));
                }
                else {
                    // Connector clusters get only the pull request here; no topology metrics are
                    // queued for them in this branch.
                    sendFutures.add(pullSenderMetricExecutor.submit(() -> sendMetricsPullToConnector(clusterId)));
                }
            });
        }

        // Blocks the scheduling thread until every pull send finishes. A failure is only logged,
        // so the next cycle still runs.
        try {
            FutureUtils.awaitAll(sendFutures);
        } catch (IgniteCheckedException e) {
            log.error("Failed to get future result.", e);
        }

    }

    /** Moves all metrics from buffer into processing queue. */
    private void submitBufferedResponses() {
        buf.keySet().forEach(clusterId -> {
            // Removing the entry, not clearing it, hands the queue object to the task. New
            // arrivals then go to a new queue and cannot change the collection being processed.
            Queue<MetricResponseV2> responses = buf.remove(clusterId);

            submitToProcess(clusterId, responses);
        });
    }

    /**
     * Tracks changing in cluster list.
     */
    @EventListener
    public void onClusterEvent(Event<?> evt) {
        if (evt.getType() == ClusterEventType.CLUSTER_ATTACHED) {
            UUID clusterId = ((ClusterAccountDto)evt.getSource()).getClusterId();

            // Marks the cluster so its first reply to the immediate pull below is processed
            // without waiting a full cycle.
            newClusterIds.add(clusterId);

            sendMetricsPullToAgent(clusterId);

            // The topology is read synchronously here, and its metrics are built on the save pool
            // with the interval current at run time.
            TopologySnapshot top = clusterTopSrvc.getClusterTopology(clusterId);

            executor.submit(() -> updateClusterMetrics(clusterId, collectClusterMetrics(curInterval, top)));
        }
        else if (evt.getType() == ClusterEventType.CLUSTER_DISCONNECTED) {
            // For this event type, the event source is the cluster UUID itself rather than an
            // account DTO.
            UUID clusterId = (UUID)evt.getSource();

            // Offline metrics are written only for clusters still attached; the pending
            // first-batch marker is dropped so a later reconnect starts clean.
            if (clusterSrvc.isClusterAttached(clusterId)) {
                newClusterIds.remove(clusterId);

                executor.submit(() -> updateClusterMetrics(clusterId, buildOfflineClusterMetrics(clusterId)));
            }
        }
    }

    /**
     * @param clusterId ID of the cluster.
     */
    private void sendMetricsPullToConnector(UUID clusterId) {
        // The connector request carries the current interval and no templates, so no template
        // limit applies on this path.
        MetricRequest req = new MetricRequest(curInterval, Collections.emptyList());

        // The cast relies on this path being used only for clusters whose topology is not a
        // TopologySnapshot.
        Ignite3ClusterInfo info = (Ignite3ClusterInfo)clusterSrvc.findClusterInfo(clusterId);

        String sessionToken = connectorSesSrvc.getSessionToken(info.getConnectorId());

        // The destination embeds the connector's session token, and the message goes out with
        // octet-stream content-type headers.
        messagingTemplate.convertAndSend(StompDestinationPatterns.toConnectorWithSessionToken("/metrics/{clusterId}/pull", clusterId, sessionToken), req, Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
    }

    /**
     * Sends metric pull message to all alive nodes for specified cluster.
     *
     * @param clusterId ID of the cluster.
     */
    private void sendMetricsPullToAgent(UUID clusterId) {
        // Templates are sent only when limiting is enabled; otherwise an empty set asks for
        // everything.
        Set<String> templates = metricCfg.getMetricCollector().isLimitEnabled()
                ? enabledMetricResolver.collectTemplatesForRequest(clusterId, AI2_BASE_VERSIONS)
                : Collections.emptySet();

        // If serialization fails, the plain default message is sent instead of the JSON request.
        String payload = DFLT_PULL_MESSAGE;

        try {
            // Unlike the connector path, this request is stamped with the wall clock rather than
            // curInterval.
            payload = mapper.writeValueAsString(new MetricRequest(System.currentTimeMillis(), templates));
        } catch (JsonProcessingException e) {
            log.warn("Failed to serialize limited metrics pull request [clusterId={}, errorMessage={}]",
                    clusterId, e.getMessage());
        }

        messagingTemplate.convertAndSend(
                StompDestinationPatterns.withAgentPrefix("/metrics/{clusterId}/pull", clusterId),
                payload);
    }

    /**
     * Get consistent snapshot of data captured from topic and pass it on for processing.
     *
     * @param clusterId ID of the cluster.
     * @param metrics Metrics collected for a cluster.
     */
    public void submitToProcess(UUID clusterId, Collection<MetricResponseV2> metrics) {
        // The timestamp is taken from curInterval at submission, which is what lets pullMetrics
        // fix the interval of buffered data by flushing first.
        executor.submit(new SaveMetricTask(clusterId, curInterval, metrics));
    }

    /**
     * Task for saving metrics in database.
     */
    private class SaveMetricTask implements Runnable {
        /** */
        private final UUID clusterId;

        /** */
        private final long ts;

        /** */
        private final Collection<MetricResponseV2> responses;

        /**
         * @param clusterId ID of the cluster.
         * @param ts Timestamp when metric was pulled.
         * @param collectedMetrics Collected Metrics.
         */
        SaveMetricTask(UUID clusterId, long ts, Collection<MetricResponseV2> collectedMetrics) {
            this.clusterId = clusterId;
            this.ts = ts;
            this.responses = collectedMetrics;
        }

        /** */
        @Override public void run() {
            // Any Throwable ends only this batch and is logged, so the save pool thread keeps
            // running and later batches are unaffected.
            try {
                ClusterInfo clusterInfo = clusterSrvc.findClusterInfo(clusterId);

                // The feature flag decides whether template filtering must happen here in the
                // parser.
                boolean limitNotSupported = !clusterSrvc.isFeatureSupported(clusterInfo, "METRICS_COLLECTION_LIMIT");

                // The base-version set follows the cluster edition: AI3-based editions use the 3x
                // templates and all others the 2x set.
                Collection<String> userTemplates = enabledMetricResolver.collectUserTemplates(
                    clusterId,
                    ClusterEdition.AI3_BASED_EDITIONS.contains(clusterInfo.getEdition()) ? AI3_BASE_VERSIONS : AI2_BASE_VERSIONS
                );
                
                // Templates reach the parser only when limiting is on and the cluster lacks
                // METRICS_COLLECTION_LIMIT; otherwise the parser receives an empty set.
                Set<String> requestedTemplates = metricCfg.getMetricCollector().isLimitEnabled() && limitNotSupported
                    ? enabledMetricResolver.buildTemplatesForRequest(userTemplates) 
                    : Collections.emptySet();

                Metrics metrics = new MetricParser(clusterId, ts, responses, requestedTemplates).collectMetrics();

                // Enrichment runs before triggers, health reports and subscribers so all of them
                // see the enriched metrics.
                metricEnricherService.enrich(metrics);

                triggerSrvc.processMetrics(clusterId, clusterInfo.getTag(), metrics.getMetrics());

                healthReportSrvc.buildMetricReports(clusterInfo, metrics.getMetrics());

                metricSrvc.addDescriptions(clusterId, metrics.getMetricDescriptions());

                metricSrvc.sendMetricsToSubscribers(clusterId, metrics.getMetrics());

                // Only storage is narrowed to the store templates; triggers, health reports and
                // subscribers above received every parsed metric.
                Collection<Metric> filteredMetrics = metricCfg.getMetricCollector().isLimitEnabled()
                    ? filterMetrics(metrics, enabledMetricResolver.buildTemplatesToStore(userTemplates))
                    : metrics.getMetrics();

                metricSrvc.save(clusterId, filteredMetrics);
            }
            catch (Throwable e) {
                log.error("Failed to save metrics.", e);
            }
        }
    }

    /**
     * Updates cluster metrics.
     *
     * @param clusterId ID of the cluster.
     * @param clusterMetrics Collected cluster metrics.
     */
    void updateClusterMetrics(UUID clusterId, Collection<Metric> clusterMetrics) {
        // Descriptions are registered before the values are sent and saved, so subscribers and
        // storage can rely on them existing.
        metricSrvc.addDescriptions(clusterId, buildClusterMetricDescriptions(clusterId));

        metricSrvc.sendMetricsToSubscribers(clusterId, clusterMetrics);

        metricSrvc.save(clusterId, clusterMetrics);

        // Cluster info is fetched only to pass its tag to the triggers, which run after the save.
        ClusterInfo clusterInfo = F.first(clusterSrvc.list(Collections.singleton(clusterId)));

        triggerSrvc.processMetrics(clusterId, clusterInfo.getTag(), clusterMetrics);
    }

    /**
     * @param ts Collection time.
     * @param top Current topology.
     */
    private Collection<Metric> collectClusterMetrics(long ts, TopologySnapshot top) {
        // One SimpleMetric is produced per TopologyMetric constant, each computed by its closure
        // from the given snapshot at timestamp ts.
        return Arrays.stream(TopologyMetric.values())
            .map(m -> new SimpleMetric(m.getName(), ts, null, m.getClosure().apply(top)))
            .collect(Collectors.toList());
    }

    /**
     * @param clusterId Cluster ID.
     * @return Collection of metrics when cluster is offline.
     */
    private List<Metric> buildOfflineClusterMetrics(UUID clusterId) {
        // The timestamp is computed fresh instead of using curInterval, so offline values are
        // stamped with the time of the disconnect.
        long ts = MetricUtils.normalizeTs(System.currentTimeMillis(), metricCfg.getMetricCollector().getPullInterval());

        // Mark topology as offline
        TopologySnapshot top = new TopologySnapshot(clusterTopSrvc.getClusterTopology(clusterId), false);

        return Arrays.stream(TopologyMetric.values())
            .map(m -> new OfflineClusterMetric(m.getName(), ts, m.getClosure().apply(top)))
            .collect(Collectors.toList());
    }

    /**
     * @param clusterId Cluster ID.
     * @return Descriptions of the cluster metrics.
     */
    private List<MetricDescription> buildClusterMetricDescriptions(UUID clusterId) {
        // Descriptions are built with the fixed false flag, one per TopologyMetric constant,
        // mirroring the metrics built above.
        return Arrays.stream(TopologyMetric.values())
            .map(m -> new MetricDescription(clusterId, m.getName(), m.getType(), false, m.getDescription()))
            .collect(Collectors.toList());
    }

    /** Keeps only the metrics whose descriptions match one of the given templates. */
    private Collection<Metric> filterMetrics(Metrics metrics, Set<String> metricNames) {
        // Each template is split into tiers once, so each description is compared against
        // pre-split templates.
        List<List<String>> templates = metricNames.stream()
            .map(org.renvano.gmc.common.Utils::splitToTiers)
            .toList();
            
        // Matching works on descriptions, and values are looked up by metric ID. A description
        // with no matching value is dropped by the null filter.
        return metrics.getMetricDescriptions().stream()
            .filter(desc -> templates.stream()
                .anyMatch(templateTiers -> org.renvano.gmc.common.Utils.matchMetricTemplate(desc.getTiers(), templateTiers))
            )
            .map(desc -> metrics.getMetric(desc.getMetricId()))
            .filter(Objects::nonNull)
            .toList();
    }
}
