/*
 * Takes batches of spans for a cluster and saves them on a separate trace executor, unless the
 * node quota is violated or a table is at capacity. Each batch is grouped by trace id, each trace
 * is merged into the trace repository, and the spans are then stored. When a batch completes
 * traces, each trace filter watcher of that cluster has its per-session counter raised by the
 * number of those traces its span predicate matches. A scheduled task empties these counters every
 * second and pushes the non-zero counts over STOMP; watchers and their counters are added on
 * subscribe and removed on unsubscribe. Lookups for traces, spans and cached tracing
 * configuration, plus row-count gauges, sit alongside.
 */
package org.renvano.gmc.services;

import com.querydsl.core.types.Predicate;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.tracing.ClusterTracingConfiguration;
import org.renvano.gmc.dto.tracing.QSpan;
import org.renvano.gmc.dto.tracing.Span;
import org.renvano.gmc.dto.tracing.SpanId;
import org.renvano.gmc.dto.tracing.Trace;
import org.renvano.gmc.dto.tracing.TraceFilterWatcher;
import org.renvano.gmc.dto.tracing.TracingConfiguration;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.ClusterTracingConfigurationRepository;
import org.renvano.gmc.repositories.SpanRepository;
import org.renvano.gmc.repositories.TraceFilterWatcherRepository;
import org.renvano.gmc.repositories.TraceRepository;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.springdata.limit.GccTableSizeLimiterService;
import org.renvano.gmc.utils.thread.ClusterIdRunnable;
import org.renvano.gmc.web.mapper.SpanMapper;
import org.renvano.gmc.web.mapper.TraceMapper;
import org.renvano.gmc.web.socket.SubscriptionUnsubscribeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Service to work with Traces.
 */
@Service
@RequiredArgsConstructor
public class TraceService implements MeterBinder {
    /** */
    private static final Logger log = LoggerFactory.getLogger(TraceService.class);

    /** Repository */
    private final TraceRepository traceRepo;

    /** Span repository */
    private final SpanRepository spanRepo;

    /** */
    private final ClusterTracingConfigurationRepository tracingConfigurationRepo;

    /** */
    private final SimpMessagingTemplate template;

    /** */
    private final TraceFilterWatcherRepository traceFilterSesRepo;

    /** Counter for lost updates of filtered traces with session id. */
    private final Map<String, AtomicLong> lostUpdatesCounter = new ConcurrentHashMap<>();

    /** */
    @Qualifier("traceThreadPoolExecutor")
    private final ThreadPoolTaskExecutor traceExecutor;

    /** Node quota service */
    @Lazy
    private final NodeQuotaService nodeQuotaSrvc;

    /** */
    private final GccTableSizeLimiterService tableSizeLimiterSrvc;

    /**
     * @param spans Spans to save.
     * @param clusterId Cluster id.
     * @return Future.
     */
    public Future<?> saveSpans(UUID clusterId, List<Span> spans) {
        // All of the work runs on the trace executor, so callers return at once and learn the
        // outcome only through the Future, which completes even when the batch is skipped.
        return traceExecutor.submit(new ClusterIdRunnable(
            clusterId, () -> {
                // If the quota is exceeded, then we don't save anything.
                if (nodeQuotaSrvc.violated(clusterId))
                    return;

                // A full trace table drops the whole batch, spans included, and no watcher counter
                // changes.
                if (tableSizeLimiterSrvc.isTableAtCapacity("TRACE")) {
                    return;
                }

                // Each span is mapped with the cluster id and grouped under its trace id in a
                // TreeMap, so traces are handled in ascending id order; for trace ids b, a, b this
                // gives {a: 1 span, b: 2 spans}.
                final Map<String, List<Span>> traceIdToSpans = spans.stream()
                    .collect(Collectors.groupingBy(Span::getTraceId, TreeMap::new, Collectors.mapping(s -> SpanMapper.transform(clusterId, s), Collectors.toList())));

                // Completion is judged on the trace built from this batch's spans alone, not on
                // the merged stored trace.
                Set<String> newCompletedTraces = U.newHashSet(traceIdToSpans.size());

                // Keyed by span id, so a span repeated in the batch is saved once, with the last
                // copy winning, and the save receives sorted keys.
                Map<SpanId, Span> spansToSave = new TreeMap<>();

                traceIdToSpans.forEach((traceId, spanList) -> {
                    final Trace newTrace = TraceMapper.spansToTrace(clusterId, spanList);

                    if (newTrace.isCompleted())
                        newCompletedTraces.add(traceId);

                    // A trace that is not stored yet is inserted as built; otherwise the new trace
                    // is merged into a Trace constructed from the stored one, and the result is
                    // written back.
                    traceRepo.saveOrUpdate(newTrace.getId(), oldTrace -> {
                        if (oldTrace == null)
                            return newTrace;

                        return new Trace(oldTrace).merge(newTrace);
                    });

                    spanList.forEach(s -> spansToSave.put(s.getId(), s));
                });

                // The span table is checked separately, so traces can already be saved while their
                // spans are skipped; watcher counts are still raised below.
                if (!tableSizeLimiterSrvc.isTableAtCapacity("SPAN")) {
                    spanRepo.save(spansToSave);
                }

                if (!newCompletedTraces.isEmpty()) {
                    List<TraceFilterWatcher> sessions = traceFilterSesRepo.findAllByClusterId(clusterId);

                    // The counter is created if absent, and addAndGet is atomic, so concurrent
                    // batches and the one-second drain do not overwrite each other's increments.
                    sessions.forEach(session -> lostUpdatesCounter.computeIfAbsent(
                        session.getId(), k -> new AtomicLong(0L)
                    ).addAndGet(
                        countConditionalInList(session.getPredicate(), newCompletedTraces)
                    ));
                }
        }));
    }

    /**
     * @param pred Predicate to select spans.
     * @return Ids of traces.
     */
    private Set<String> getTraceIdsBySpanPredicate(Predicate pred) {
        // Reduces the matching spans to a set of trace ids, so a trace with several matching spans
        // counts once.
        return StreamSupport.stream(spanRepo.findAll(pred).spliterator(), false)
            .map(Span::getTraceId)
            .collect(Collectors.toSet());
    }

    /**
     * @param pred Predicate to filter traces.
     * @param traceIds Collection of ids of traces that should be filtered by the predicate.
     */
    public long countConditionalInList(Predicate pred, Set<String> traceIds) {
        // The assert only runs when assertions are enabled; a null set otherwise fails at size().
        assert traceIds != null;

        // A null predicate means the watcher has no filter, so every given trace counts. Otherwise
        // spans are limited to the given traces AND the predicate, and distinct trace ids are
        // counted: for traces {t1, t2, t3} with matches only in t1 and t3, the result is 2.
        if (pred != null) {
            pred = QSpan.span.traceId.in(traceIds).and(pred);

            traceIds = getTraceIdsBySpanPredicate(pred);
        }

        return traceIds.size();
    }

    /**
     * @param clusterId Cluster id.
     * @param pageable Pagination information.
     * @return Page result.
     */
    public List<Trace> findCompletedTracesByClusterId(UUID clusterId, Pageable pageable) {
        return traceRepo.findByCompletedTrueAndClusterId(clusterId, pageable);
    }

    /**
     * @param pred Filter predicate to search spans.
     * @param pageable Pagination information.
     * @return Page result.
     */
    public List<Trace> findCompletedTracesByPredicate(Predicate pred, Pageable pageable) {
        return traceRepo.findCompletedTracesBySpanPredicate(pred, pageable);
    }

    /**
     * @param clusterId Cluster uuid.
     * @param traceId Trace id.
     * @return Trace.
     */
    public Trace findByClusterIdAndTraceId(UUID clusterId, String traceId) {
        // An empty lookup for this id and cluster becomes EntityNotFoundException instead of a
        // null result.
        return traceRepo.findByIdAndClusterId(traceId, clusterId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.trace-not-found-by-cluster-id", clusterId)));
    }

    /**
     * @param traceId Trace id.
     * @return Span list.
     */
    public Iterable<Span> findSpans(String traceId) {
        return spanRepo.findAllByTraceId(traceId);
    }

    /**
     * @param clusterId Cluster uuid.
     * @return List of tracing configurations.
     */
    public List<TracingConfiguration> getClusterTracingConfiguration(UUID clusterId) {
        // A cluster with no cached configuration yields an empty list rather than an error.
        return tracingConfigurationRepo.findById(clusterId)
            .map(ClusterTracingConfiguration::getConfigurations)
            .orElse(Collections.emptyList());
    }

    /**
     * @param clusterId Cluster uuid.
     * @param tracingCfg List of tracing configurations.
     */
    public void cacheClusterTracingConfiguration(UUID clusterId, List<TracingConfiguration> tracingCfg) {
        // The whole cached configuration list for the cluster is stored under the cluster id.
        tracingConfigurationRepo.save(clusterId, new ClusterTracingConfiguration(clusterId, tracingCfg));
    }

    /**
     * Subscribe to trace changes events.
     */
    public void addTraceWatcher(String subId, UUID clusterId, String filterId, Predicate traceFilterPred) {
        // The subscription id is the key shared by the watcher, its counter and the unsubscribe
        // handler.
        traceFilterSesRepo.save(subId,
            new TraceFilterWatcher(subId, filterId, clusterId, traceFilterPred));

        // A zero counter makes the session visible to the scheduled sender, and an existing
        // counter keeps its pending count.
        lostUpdatesCounter.computeIfAbsent(subId, k -> new AtomicLong(0L));
    }

    /**
     * Sends the number of recently obtained unread traces if it is more than 0.
     */
    @Scheduled(fixedRate = 1000L)
    public void sendUnreadNewTraceCount() {
        // getAndSet(0) takes the pending count atomically, so increments that arrive later wait
        // for the next tick; a failed send is only logged, and its count is not put back.
        lostUpdatesCounter.forEach((sesId, cnt) -> {
            long traces = cnt.getAndSet(0L);

            // Counts for sessions whose watcher is no longer stored are discarded.
            if (traces > 0L)
                traceFilterSesRepo.findById(sesId)
                    .ifPresent(filter -> {
                        try {
                            // The destination is built from the watcher's cluster id and filter
                            // id, and the payload is just the count.
                            template.convertAndSend(StompDestinationPatterns.withTopicPrefix("/trace/notification/{clusterId}/{filterId}", filter.getClusterId(), filter.getFilterId()), traces);
                        }
                        catch (Exception e) {
                            log.warn("The trace update message was not sent [clusterId=" + filter.getClusterId() + ",filterId=" + filter.getFilterId() + "].", e);
                        }
                    });
        });
    }

    /**
     * Handle unsubscribe event.
     *
     * @param evt Subscription unsubscribe event.
     */
    @EventListener
    public void handleUnsubscribe(SubscriptionUnsubscribeEvent evt) {
        // Removes both the stored watcher and its counter, so the sender stops visiting this
        // session.
        String sesId = evt.getSubscriptionId();

        traceFilterSesRepo.deleteById(sesId);

        lostUpdatesCounter.remove(sesId);
    }

    /** {@inheritDoc} */
    @Override public void bindTo(MeterRegistry registry) {
        // Both gauges call the repository count on every read, so each metrics scrape queries row
        // counts.
        Gauge.builder("repository.table.Span.size", spanRepo::count)
            .baseUnit("rows")
            .description("Span table size.")
            .register(registry);

        Gauge.builder("repository.table.Trace.size", traceRepo::count)
            .baseUnit("rows")
            .description("Trace table size.")
            .register(registry);
    }
}
