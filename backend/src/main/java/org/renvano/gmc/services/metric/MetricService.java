/*
 * Keeps cluster metric data, metric descriptions and live STOMP subscriptions in step. A
 * subscription becomes a MetricWatcher, saved under its subscription id and holding the metric ids
 * its template resolves to; an unsubscribe event deletes it. When addDescriptions stores
 * descriptions not seen before, it adds the matching ids to each watcher of that cluster and then
 * broadcasts the new descriptions. Incoming metrics are saved with save and pushed with
 * sendMetricsToSubscribers, where each watcher gets only its own ids from the nodes its condition
 * accepts. A scheduled, cluster-locked job trims stored metric data.
 */
package org.renvano.gmc.services.metric;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.PathBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.MetricConfiguration;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.MetricDescriptionKey;
import org.renvano.gmc.dto.metric.MetricDescriptionValue;
import org.renvano.gmc.dto.metric.MetricWatcher;
import org.renvano.gmc.metric.service.MetricLookup;
import org.renvano.gmc.repositories.MetricWatcherRepository;
import org.renvano.gmc.repositories.metric.MetricDescriptionRepository;
import org.renvano.gmc.repositories.metric.MetricRepository;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.web.mapper.MetricDescriptionMapper;
import org.renvano.gmc.web.mapper.MetricMapper;
import org.renvano.gmc.web.model.metric.MetricResponse;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;
import org.springframework.web.util.UriUtils;

import static java.time.Duration.ofDays;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.common.Utils.matchMetricTemplate;
import static org.renvano.gmc.common.Utils.splitToTiers;
import static org.renvano.gmc.dto.metric.QMetricDescriptionValue.metricDescriptionValue;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.CollectionUtils.fromNullableCollection;
import static org.renvano.gmc.utils.CollectionUtils.mapToList;

@Service
@AllArgsConstructor
public class MetricService {
    /** Prefix of the tier column name. */
    private static final String TIER_COLUMN_PREFIX = "tier";

    /** Messaging template. */
    private final SimpMessagingTemplate messagingTemplate;

    /** Metric repository. */
    private final MetricRepository repo;

    /** Metric description repository. */
    private final MetricDescriptionRepository descRepo;

    /** Mapper. */
    private final MetricDescriptionMapper mapper;

    /** Metric configuration. */
    private final MetricConfiguration metricCfg;

    /** Metric watcher repository. */
    private final MetricWatcherRepository metricWatcherRepo;

    /** Metric lookup. */
    private final MetricLookup metricLookup;

    /**
     * Remove watcher when subscription is removed.
     *
     * @param evt Event.
     */
    @EventListener
    public void handleUnsubscribe(SessionUnsubscribeEvent evt) {
        SimpMessageHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(evt.getMessage(),
            SimpMessageHeaderAccessor.class);

        Assert.notNull(accessor, "SimpMessageHeaderAccessor must not be null");

        String sesId = accessor.getSubscriptionId();

        Assert.notNull(sesId, "Subscription ID must not be null");

        // Watchers are saved under the subscription id in subscribeToMetrics, so this key removes
        // exactly that subscription's watcher.
        metricWatcherRepo.deleteById(sesId);
    }

    /**
     * @param clusterId Cluster ID.
     */
    public Collection<MetricDescription> metricDescriptions(UUID clusterId) {
        // Descriptions come back sorted by metric name as an unmodifiable list.
        return fromNullableCollection(descRepo.findByClusterId(clusterId)).map(MetricDescription::new)
            .sorted(Comparator.comparing(MetricDescription::getMetricName)).toList();
    }

    /**
     * @param clusterId Cluster ID.
     * @param metricIds Metric IDs.
     * @param condition Node consistent ID.
     * @param fromTs Start position.
     * @param toTs End position.
     * @param maxDataPoints Max data points to be shown.
     * @return Metric responses.
     */
    public Collection<MetricResponse> metrics(
        UUID clusterId,
        Set<Long> metricIds,
        String condition,
        long fromTs,
        long toTs,
        Integer maxDataPoints
    ) {
        // One stored metric DTO may expand into several responses through flatMap, so the result
        // can hold more entries than the repository returned.
        return repo.metrics(clusterId, metricIds, condition, fromTs, toTs, maxDataPoints)
            .stream()
            .flatMap(MetricMapper::dtoToWebModel)
            .collect(Collectors.toList());
    }

    /**
     * @param subId Subscription id.
     * @param clusterId Cluster ID.
     * @param template Metric template.
     * @param condition Consistent ID.
     */
    public Set<Long> subscribeToMetrics(String subId, UUID clusterId, String template, String condition) {
        // The id set lives on inside the watcher and later gets addAll calls from updateWatcher,
        // so a copy-on-write set is used in case other threads read it while ids are added.
        Set<Long> metricIds = new CopyOnWriteArraySet<>(metricIds(clusterId, template));

        metricWatcherRepo.save(subId, new MetricWatcher(subId, clusterId, template, condition, metricIds));

        return metricIds;
    }

    /**
     * @param clusterId Cluster ID.
     * @param metrics New metric.
     */
    public void save(UUID clusterId, Collection<Metric> metrics) {
        repo.saveMetrics(clusterId, metrics);
    }

    /**
     * Notify all subscribers on new metric descriptions.
     *
     * @param clusterId Cluster ID.
     * @param descriptions New metric descriptions.
     */
    void sendNewMetricDescriptions(UUID clusterId, Collection<MetricDescription> descriptions) {
        messagingTemplate.convertAndSend(
            withTopicPrefix("/metric-descriptions/{clusterId}", clusterId),
            mapToList(descriptions, mapper::toResponse));
    }

    /**
     * Gets metric Ids for given metric descriptions and metric template.
     *
     * @param descriptions Metric descriptions.
     * @param template Metric template.
     */
    private Set<Long> metricIds(Collection<MetricDescription> descriptions, String template) {
        // Only the given descriptions are matched here, with no repository query, so updateWatcher
        // can work out which newly added ids fit each watcher's template.
        return descriptions.stream().filter(desc -> matchMetricTemplate(desc.getMetricName(), template))
            .map(MetricDescription::getMetricId).collect(Collectors.toSet());
    }

    /**
     * Gets metric Ids for given metric template.
     *
     * @param clusterId Cluster ID.
     * @param template Metric template.
     */
    public Set<Long> metricIds(UUID clusterId, String template) {
        List<String> tiers = splitToTiers(template);

        // At most 10 tier columns are supported.
        Assert.isTrue(tiers.size() <= 10,
            message("err.metric.too-many-tiers", template, tiers.size(), 10));

        BooleanExpression exp = metricDescriptionValue.clusterId.eq(clusterId);

        // The path is built on the same alias as the metricDescriptionValue query type, so the
        // tierN columns named at runtime belong to the same entity as the clusterId condition.
        PathBuilder<MetricDescriptionValue> path = new PathBuilder(MetricDescriptionValue.class,
            metricDescriptionValue.getMetadata().getName());

        // Each literal tier pins its column (tier1, tier2 and so on), and "*" leaves that column
        // free. For tiers [a, *, c] this gives tier1 = a and tier3 = c, with tier2 unrestricted.
        for (int i = 0; i < tiers.size(); ++i)
            if (!"*".equals(tiers.get(i)))
                exp = exp.and(path.getString(TIER_COLUMN_PREFIX + (i + 1)).eq(tiers.get(i)));

        // The column after the last tier must be null, so [a, *, c] only matches names with
        // exactly three tiers (tier4 null). With ten tiers there is no eleventh column, so no
        // check is added.
        if (tiers.size() < 10)
            exp = exp.and(path.getString(TIER_COLUMN_PREFIX + (tiers.size() + 1)).isNull());

        return fromNullableCollection(descRepo.findAll(exp))
            .map(MetricDescriptionValue::getMetricId)
            .collect(Collectors.toSet());
    }

    /** Delete expired metric data */
    @Scheduled(
        fixedDelayString = "${control.scheduling.delete-expired-metrics.interval-millis:300000}")
    @SchedulerLock(
        name = "deleteExpiredMetrics",
        lockAtMostFor = "${control.scheduling.delete-expired-metrics.lock-at-most-for:30m}")
    @EachCallLogging
    public void deleteExpiredMetrics() {
        long limit = metricCfg.getMetric().getLimit();
        double bufRatio = metricCfg.getMetric().getBufRatio();
        // The row limit is stretched by the buffer ratio. For example, a limit of 1,000,000 with a
        // ratio of 1.2 gives 1,200,000, and the cast below drops any fraction.
        double exceedLimit = limit * bufRatio;

        // The TTL is configured in days and converted to milliseconds, so 7 gives 604,800,000.
        long ttl = ofDays(metricCfg.getMetric().getTtl()).toMillis();

        repo.deleteExpiredMetrics((long)exceedLimit, ttl);
    }

    /**
     * Saves new metric descriptions.
     *
     * @param clusterId Cluster ID.
     * @param descriptions Metric descriptions.
     */
    public void addDescriptions(UUID clusterId, Collection<MetricDescription> descriptions) {
        // The stored ids of the cluster are loaded only when the batch has a node metric.
        // Otherwise the set stays empty and saveIfAbsent alone decides what is new.
        boolean nodeMetrics = descriptions.stream().anyMatch(MetricDescription::isNodeMetric);

        Set<Long> existingMetricIds = nodeMetrics
            ? new HashSet<>(descRepo.findMetricIdsByClusterId(clusterId))
            : new HashSet<>();

        List<MetricDescription> updated = descriptions.stream()
            .filter(desc -> !existingMetricIds.contains(desc.getMetricId()))
            .filter(desc -> {
                MetricDescriptionKey key = new MetricDescriptionKey(desc);
                MetricDescriptionValue val = new MetricDescriptionValue(desc);

                // A description counts as new only when saveIfAbsent returns null. Any other
                // result drops it from the update and the broadcast.
                return descRepo.saveIfAbsent(key, val) == null;
            })
            .sorted(Comparator.comparing(MetricDescription::getMetricName))
            .collect(Collectors.toList());

        // With nothing new, watchers are left alone and no message is sent.
        if (!F.isEmpty(updated)) {
            // Watchers get the new ids before the descriptions are broadcast.
            updateWatcher(clusterId, updated);

            sendNewMetricDescriptions(clusterId, updated);
        }
    }

    /** Gets all metric watchers for given cluster. */
    private List<MetricWatcher> clusterWatchers(UUID clusterId) {
        return metricWatcherRepo.findAllByClusterId(clusterId);
    }

    /**
     * Add appropriate metric IDs to metric watcher.
     * @param clusterId Cluster Id.
     * @param descriptions Metric descriptions to be added.
     */
    private void updateWatcher(UUID clusterId, Collection<MetricDescription> descriptions) {
        clusterWatchers(clusterId).forEach(watcher -> {
            // The watcher is saved again only when addAll reports that its id set grew.
            if (watcher.getMetricIds().addAll(metricIds(descriptions, watcher.getTemplate())))
                metricWatcherRepo.save(watcher.getId(), watcher);
        });
    }

    /**
     * @param clusterId Cluster ID.
     * @param metrics Metrics.
     */
    public void sendMetricsToSubscribers(UUID clusterId, Collection<Metric> metrics) {
        // distinct relies on MetricWatcher equality to avoid sending twice to the same watcher.
        clusterWatchers(clusterId).stream().distinct().forEach(w -> {
            // The watcher's condition, stored as its consistent id, is turned into a node-name
            // predicate for this cluster.
            Predicate<String> matcher = metricLookup.matcher(clusterId, w.getConsistentId());

            List<MetricResponse> res = filterMetricResponses(metrics, w.getMetricIds(), matcher);

            // Watchers with no matching data get no message at all, rather than an empty list.
            if (F.isEmpty(res))
                return;

            // The template is encoded as a path segment, so a "/" inside it becomes %2F and the
            // destination keeps its four segments.
            messagingTemplate.convertAndSend(
                withTopicPrefix("/metrics/{clusterId}/{template}/{condition}",
                    w.getClusterId(),
                    UriUtils.encodePathSegment(w.getTemplate(), StandardCharsets.UTF_8),
                    w.getConsistentId()), res);
        });
    }

    /** Keeps requested metrics of the nodes accepted by the matcher. */
    private List<MetricResponse> filterMetricResponses(
        Collection<Metric> metrics,
        Set<Long> requestedMetricIds,
        Predicate<String> matcher
    ) {
        // Ids are filtered before mapping, but the node check runs after flatMap, because the
        // consistent id is read from each mapped response.
        return metrics.stream()
            .filter(m -> requestedMetricIds.contains(m.getId()))
            .flatMap(MetricMapper::dtoToWebModel)
            .filter(res -> matcher.test(res.getConsistentId()))
            .collect(Collectors.toList());
    }
}
