/*
 * Base for the per-dashboard metric services. It stores and queries metrics through a repository
 * and registers metric descriptions, broadcasting only those newly added. It pushes fresh values
 * over STOMP to the users whose subscriptions ask for them. Subscriptions are mirrored into a
 * per-cluster cache of destinations that is rebuilt on every STOMP session event. save depends on
 * that cache being current, and sends nothing for clusters with no matching subscription.
 */
package org.renvano.gmc.services.metric;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.ClusterMetric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.repositories.metric.MetricDescriptionRepository;
import org.renvano.gmc.repositories.metric.MetricRepository;
import org.renvano.gmc.web.DestinationInfo;
import org.renvano.gmc.web.StompDestinationPatterns;
import org.renvano.gmc.web.mapper.MetricMapper;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.socket.messaging.AbstractSubProtocolEvent;

/**
 * Base metrics service.
 */
public abstract class MetricsService<M extends ClusterMetric> implements SmartApplicationListener {
    /** User registry. */
    private final SimpUserRegistry userRegistry;

    /** Messaging template. */
    private final SimpMessagingTemplate messagingTemplate;

    /** Metrics repository. */
    protected final MetricRepository<?,M> repo;

    /** Descriptions repository. */
    protected final MetricDescriptionRepository descsRepo;

    /** Metric mapper. */
    protected final MetricMapper mapper;

    /** Destination pattern. */
    private String metricTopic;

    /** Metric descriptions destination. */
    private String metricDescriptionsTopic;

    /** Metrics destinations cache. */
    private volatile Map<UUID, Set<DestinationInfo>> metricsDestinationsCache = Collections.emptyMap();

    /**
     * @param userRegistry UserRegistry.
     * @param messagingTemplate MessagingTemplate.
     * @param repo Base repository.
     * @param descsRepo Description repository..
     * @param mapper Metric mapper.
     * @param metricTopic Metric topic.
     * @param metricDescriptionsTopic Metric description topic.
     */
    protected MetricsService(SimpUserRegistry userRegistry,
        SimpMessagingTemplate messagingTemplate,
        MetricRepository<?,M> repo,
        MetricDescriptionRepository descsRepo,
        MetricMapper mapper,
        String metricTopic,
        String metricDescriptionsTopic) {
        // The topic patterns stay fixed per subclass; refreshDestinationsCache and
        // sendNewMetricDescriptionToUsers rely on them being set here.
        this.userRegistry = userRegistry;
        this.messagingTemplate = messagingTemplate;
        this.repo = repo;
        this.descsRepo = descsRepo;
        this.mapper = mapper;
        this.metricTopic = metricTopic;
        this.metricDescriptionsTopic = metricDescriptionsTopic;
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEventType(Class<? extends ApplicationEvent> evtType) {
        // Restricts this listener to STOMP session events such as connect, subscribe, unsubscribe
        // and disconnect.
        return AbstractSubProtocolEvent.class.isAssignableFrom(evtType);
    }

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(ApplicationEvent evt) {
        // The whole cache is rebuilt from the registry on any such event rather than patched.
        refreshDestinationsCache();
    }

    /**
     * @param clusterId Cluster ID.
     * @return Metric descriptions.
     */
    public abstract Collection<MetricDescription> metricDescriptions(UUID clusterId);

    /**
     * @param clusterId Cluster ID.
     * @param metricIds Metric IDs.
     * @param fromTs From.
     * @param toTs To.
     * @param maxDataPoints Points.
     * @return Metrics received from DB.
     */
    public Collection<M> metrics(UUID clusterId, Set<Integer> metricIds,
        Long fromTs, Long toTs, Integer maxDataPoints) {
        // A missing upper bound means up to the current time; fromTs and maxDataPoints pass
        // through as given, including null.
        Long formattedToTs = toTs != null ? toTs : System.currentTimeMillis();

        return repo.metrics(clusterId, metricIds, fromTs, formattedToTs, maxDataPoints);
    }

    /**
     * @param clusterId Cluster ID.
     * @param descriptions Descriptions.
     */
    void addDescriptions(UUID clusterId, Collection<MetricDescription> descriptions) {
        // peek runs per element just before the filter, so each description has its cluster ID set
        // before saveIfAbsent. Only descriptions for which saveIfAbsent returns true are kept.
        List<MetricDescription> newDescriptions = descriptions.stream()
            .peek(d -> d.setClusterId(clusterId))
            .filter(d -> descsRepo.saveIfAbsent(d.getId(), d))
            .collect(Collectors.toList());

        // Only the descriptions kept by the filter are broadcast, so re-saving known descriptions
        // sends nothing.
        sendNewMetricDescriptionToUsers(clusterId, newDescriptions);
    }

    /**
     * @param clusterId Cluster ID.
     * @param descriptions Descriptions.
     */
    void sendNewMetricDescriptionToUsers(UUID clusterId, Collection<MetricDescription> descriptions) {
        // An empty or null collection produces no message at all.
        if (F.isEmpty(descriptions))
            return;

        messagingTemplate.convertAndSend(
            StompDestinationPatterns.withTopicPrefix(metricDescriptionsTopic, clusterId),
            Utils.mapToList(descriptions, mapper::toResponse));
    }

    /**
     * @param clusterId Cluster ID.
     * @param descriptions Descriptions.
     * @param metrics Metrics.
     */
    public void save(UUID clusterId, Collection<MetricDescription> descriptions, Collection<M> metrics) {
        // Descriptions are registered and broadcast before values are stored and pushed, so
        // subscribers receive a description before the values that reference it.
        addDescriptions(clusterId, descriptions);

        repo.saveMetrics(clusterId, metrics);

        sendMetricsToUsers(clusterId, metrics);
    }

    /**
     * @param clusterId Cluster ID.
     * @param metrics Metrics.
     */
    private void sendMetricsToUsers(UUID clusterId, Collection<M> metrics) {
        // The cache is read once into a local reference; a concurrent refresh swaps the map and
        // does not change this set.
        Set<DestinationInfo> destInfos = metricsDestinationsCache.getOrDefault(clusterId, Collections.emptySet());

        if (F.isEmpty(destInfos))
            return;

        // Groups the batch by metric ID so each destination can pick its IDs without rescanning
        // the batch.
        Map<Integer, List<M>> map = metrics.stream()
            .collect(Collectors.groupingBy(ClusterMetric::metricId,
                Collectors.mapping(Function.identity(), Collectors.toList())));

        destInfos.forEach(destInfo -> {
            // Requested IDs with no values in this batch are skipped, e.g. a destination for IDs 1
            // and 2 given values for 1 and 3 receives only metric 1's values.
            List<M> res = destInfo.getMetricIds().stream()
                .map(map::get)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

            // A destination whose IDs all miss gets no message instead of an empty list.
            if (!F.isEmpty(res))
                messagingTemplate.convertAndSend(destInfo.getDestination(), res);
        });
    }

    /**
     * Update destinations cache.
     */
    void refreshDestinationsCache() {
        PathMatcher pathMatcher = new AntPathMatcher();

        // The metric pattern with its topic prefix is matched as an Ant pattern, where each
        // placeholder matches one path segment.
        String topic = StompDestinationPatterns.withTopicPrefix(metricTopic);

        // Subscriptions whose parsed metric ID set is empty are dropped. The rest are grouped by
        // cluster ID into sets, and the new map replaces the volatile field in a single write.
        metricsDestinationsCache = userRegistry.findSubscriptions(
            sub -> pathMatcher.match(topic, sub.getDestination()))
            .stream()
            .map(s -> DestinationInfo.of(topic, s.getDestination()))
            .filter(d -> !d.getMetricIds().isEmpty())
            .collect(Collectors.groupingBy(DestinationInfo::getClusterId,
                Collectors.toSet()));
    }
}
