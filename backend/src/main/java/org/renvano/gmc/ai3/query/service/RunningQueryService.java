/*
 * Keeps stored per-cluster running queries in step with incoming query events and pushes changes
 * to STOMP subscribers. Event batches are mapped and saved on a dedicated executor. Known, watched
 * queries get their new state on a per-query topic, and a count of unseen ones goes to the
 * cluster's list topic. A scheduled job, held under a ShedLock lock, moves queries still RUNNING
 * past the execution timeout to UNKNOWN. Reads page backwards by start time through a pagination
 * context, and a gauge reports the table's row count.
 */
package org.renvano.gmc.ai3.query.service;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.ai3.query.dto.QRunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQueryKey;
import org.renvano.gmc.ai3.query.dto.RunningQueryWatcher;
import org.renvano.gmc.ai3.query.mapper.RunningQueryMapper;
import org.renvano.gmc.ai3.query.repository.RunningQueryRepository;
import org.renvano.gmc.ai3.query.repository.RunningQueryWatcherRepository;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.connector.ignite3.query.dto.QueryStatus;
import org.renvano.gmc.query.config.QueryProperties;
import org.renvano.gmc.query.dto.QueryInfoStatus;
import org.renvano.gmc.query.service.QueryPaginationService;
import org.renvano.gmc.springdata.query.TimeRange;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.utils.thread.ClusterIdRunnable;
import org.renvano.gmc.web.socket.SubscriptionUnsubscribeEvent;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RunningQueryService implements MeterBinder {

    private final Clock clock;
    @Qualifier("querySessionThreadPoolExecutor")
    private final ThreadPoolTaskExecutor qryExecutor;
    private final SimpMessagingTemplate template;
    private final QueryProperties qryProps;
    private final RunningQueryWatcherRepository watcherRepo;
    private final RunningQueryRepository runningQryRepo;
    private final QueryPaginationService qryPaginationSrvc;

    @SchedulerLock(name = "updateLongRunningQueries",
            lockAtMostFor = "${control.scheduling.update-long-running-queries.lock-at-most-for:5m}")
    @Scheduled(fixedDelayString = "${query.grid.outdated-queries-job-interval:10000}")
    @EachCallLogging
    public void updateLongRunningQueries() {
        // Cutoff start time: with now at 1,000,000 ms and a 300,000 ms timeout, queries started
        // before 700,000 that are still RUNNING match.
        long unknownTs = clock.millis() - qryProps.getQueryExecutionTimeout().toMillis();
        BooleanExpression predicate = QRunningQuery.runningQuery.status.eq(QueryStatus.RUNNING.name())
                .and(QRunningQuery.runningQuery.startedAt.lt(unknownTs));

        // Matching rows are visited pagesize at a time, and each one is passed to
        // setUnknownStatus.
        runningQryRepo.doWithAllPaged(predicate, this::setUnknownStatus, qryProps.getPagesize());
    }

    public Future<?> saveRunningQueries(UUID clusterId, List<QueryEvent> events) {
        // With nothing to store, an already completed future is returned and no task is submitted.
        if (F.isEmpty(events))
            return CompletableFuture.completedFuture(null);

        // The returned Future completes when the whole batch below has run on the query session
        // executor.
        return qryExecutor.submit(new ClusterIdRunnable(clusterId, () -> {
            long newQueriesCnt = 0;
            // A TreeMap keyed by query key keeps only the last event per id in a batch, and its
            // keys must be mutually comparable.
            TreeMap<RunningQueryKey, RunningQuery> runningQueries = new TreeMap<>();

            for (QueryEvent evt : events) {
                RunningQueryKey newKey = new RunningQueryKey(clusterId, evt.getId());

                RunningQuery newRunningQry = RunningQueryMapper.queryEventToRunningQuery(clusterId, evt);

                runningQueries.put(newKey, newRunningQry);

                // This check runs before the batch save below, so a new id counts once for each of
                // its events in this batch.
                if (!runningQryRepo.existsById(newKey)) {
                    ++newQueriesCnt;

                    continue;
                }

                // Only watched queries get a per-query push; unseen ones are reported only through
                // the count after the loop.
                if (!watcherRepo.existsById(newKey))
                    continue;

                template.convertAndSend(StompDestinationPatterns.withTopicPrefix(
                                "/cluster/gg9/{clusterId}/running-queries/{queryId}", clusterId, evt.getId()),
                        RunningQueryMapper.runningQueryToResponse(newRunningQry));
            }

            // All mapped events are written in one batch after the loop.
            runningQryRepo.saveAsync(runningQueries);

            // The payload is just the number, e.g. 3 unseen ids in the batch send 3 to the
            // cluster-wide topic.
            if (newQueriesCnt > 0)
                template.convertAndSend(StompDestinationPatterns.withTopicPrefix(
                        "/cluster/gg9/{clusterId}/running-queries", clusterId), newQueriesCnt);
        }));
    }

    public RunningQuery getRunningQuery(UUID clusterId, UUID qryId) {
        return runningQryRepo.findById(clusterId, qryId);
    }

    /**
     * @param rowPred Predicate to filter row fields.
     */
    public List<RunningQuery> findByPredicate(
            UUID paginationId,
            UUID clusterId,
            TimeRange timeRange,
            Predicate rowPred,
            Pageable pageable
    ) {
        // Results are always restricted to the given cluster before the caller's row filter
        // applies.
        Predicate predExt = QRunningQuery.runningQuery.clusterId.eq(clusterId)
          .and(rowPred);

        long now = clock.millis();

        // Unpaged requests use the whole time range and neither read nor update a pagination
        // context.
        if (pageable.isUnpaged()) {
            return runningQryRepo.findAllWithMultipleQueriesReverse(
                    predExt,
                    QRunningQuery.runningQuery.startedAt,
                    timeRange.getFrom(),
                    timeRange.getTo(),
                    pageable,
                    paginationId
            );
        }

        try {
            // A ConcurrentModificationException from here or from the lookup yields an empty page
            // rather than an error.
            QueryPaginationService.PaginationContext pageCtx = qryPaginationSrvc.getOrCreatePaginationContext(paginationId, predExt, pageable, now);

            // The window moves by its upper time bound, not by an offset. If the last page ended
            // at startedAt 5000, this lookup uses 4999 as the bound at page 0.
            Pageable pageableExt = pageable.withPage(0);

            List<RunningQuery> res = runningQryRepo.findAllWithMultipleQueriesReverse(
                    predExt,
                    QRunningQuery.runningQuery.startedAt,
                    timeRange.getFrom(),
                    (pageCtx.getLastLookupStartedAt() == null) ? timeRange.getTo() : pageCtx.getLastLookupStartedAt() - 1,
                    pageableExt,
                    paginationId
            );

            // Remember the last returned query. The next page continues after it.
            if (res != null && !res.isEmpty()) {
                RunningQuery last = F.last(res);
                // The request time and the last row's id and start time are stored, so the next
                // call can derive its upper bound from them.
                qryPaginationSrvc.markAsRead(pageCtx, now, last.getId(), last.getStartedAt());
            }

            return res;
        } catch (ConcurrentModificationException e) {
            return Collections.emptyList();
        }
    }

    public void addRunningQueryWatcher(String subId, UUID clusterId, UUID qryId) {
        // The subscription id is stored under the cluster and query key so that unsubscribe can
        // delete it by that id.
        watcherRepo.save(new RunningQueryKey(clusterId, qryId), new RunningQueryWatcher(subId));
    }

    @EventListener
    public void handleUnsubscribe(SubscriptionUnsubscribeEvent evt) {
        // Deletes every watcher entry for this subscription. Queries left with no watcher then get
        // no per-query pushes.
        watcherRepo.deleteBySubscriptionId(evt.getSubscriptionId());
    }

    @Override
    public void bindTo(@NotNull MeterRegistry registry) {
        // The gauge calls count on the repository each time the registry reads it.
        Gauge.builder("repository.table.RunningQuery.size", runningQryRepo::count)
                .baseUnit("rows")
                .description("RunningQuery table size.")
                .register(registry);
    }

    private void setUnknownStatus(RunningQuery qry) {
        UUID clusterId = qry.getClusterId();
        UUID qryId = qry.getId();
        RunningQueryKey sesKey = new RunningQueryKey(clusterId, qryId);
        // The stored row becomes UNKNOWN only if it is still RUNNING at update time. A query that
        // changed state after being paged keeps its stored value.
        RunningQuery newSes = runningQryRepo.saveOrUpdate(sesKey, s -> s != null && Objects.equals(s.getStatus(), QueryStatus.RUNNING.name())
                ? qry.setStatus(QueryInfoStatus.UNKNOWN.name())
                : s);

        // The push is sent only when the result is UNKNOWN and someone is watching this query.
        if (Objects.equals(newSes.getStatus(), QueryStatus.UNKNOWN.name()) && watcherRepo.existsById(sesKey))
            template.convertAndSend(StompDestinationPatterns.withTopicPrefix(
                    "/cluster/gg9/{clusterId}/running-queries/{queryId}", clusterId, qryId),
                    RunningQueryMapper.runningQueryToResponse(newSes));
    }
}
