/*
 * Stores query-session reports sent by clusters, serves them page by page, and pushes changes to
 * STOMP subscribers. saveQueries runs on the session thread pool: it builds one session per
 * reported query, counts the ones not yet stored, sends updated sessions to their watchers, then
 * saves the batch and announces the new-session count. findByPredicate uses QueryPaginationService
 * as a per-client cursor, so each paged read starts just below the start time of the last row
 * already returned. A scheduled job marks sessions that have run past the execution timeout as
 * UNKNOWN, and watchers are added by subscription and removed on unsubscribe.
 */
package org.renvano.gmc.query.service;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.query.config.QueryProperties;
import org.renvano.gmc.query.dto.QQuerySession;
import org.renvano.gmc.query.dto.QueryInfo;
import org.renvano.gmc.query.dto.QueryInfoStatus;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionKey;
import org.renvano.gmc.query.dto.QueryWatcher;
import org.renvano.gmc.query.repository.QuerySessionRepository;
import org.renvano.gmc.query.repository.QueryWatcherRepository;
import org.renvano.gmc.springdata.limit.GccTableSizeLimiterService;
import org.renvano.gmc.springdata.query.TimeRange;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.utils.thread.ClusterIdRunnable;
import org.renvano.gmc.web.socket.SubscriptionUnsubscribeEvent;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.query.dto.QQuerySession.querySession;

/**
 * Query service
 */
@Service
@RequiredArgsConstructor
public class QueryService implements MeterBinder {
    /** Clock. */
    private final Clock clock;

    @Qualifier("querySessionThreadPoolExecutor")
    private final ThreadPoolTaskExecutor qryExecutor;

    private final SimpMessagingTemplate template;

    private final QueryWatcherRepository qryWatcherRepo;

    private final QueryProperties qryProps;

    private final QuerySessionRepository qrySesRepo;

    private final QueryPaginationService qryPaginationSrvc;

    private final GccTableSizeLimiterService tableSizeLimiterSrvc;

    /**
     * Save queries register method.
     */
    public Future<?> saveQueries(final UUID clusterId, final List<QueryInfo> queries) {
        // With no queries, no task is submitted and an already completed future is returned.
        if (F.isEmpty(queries))
            return CompletableFuture.completedFuture(null);

        // The work runs asynchronously; the returned future completes when the whole batch has
        // been handled.
        return qryExecutor.submit(new ClusterIdRunnable(clusterId, () -> {
            // When the table is full the batch is dropped: nothing is saved and no messages are
            // sent.
            if (tableSizeLimiterSrvc.isTableAtCapacity("QUERYSESSION"))
                return;

            long newQueriesCnt = 0;
            // Sessions are keyed by cluster and global query id, so a query reported twice in one
            // batch keeps only its last entry.
            TreeMap<QuerySessionKey, QuerySession> sessions = new TreeMap<>();

            for (QueryInfo qry : queries) {
                QuerySessionKey newSesKey = new QuerySessionKey(clusterId, qry.getGlobalQueryId());
                QuerySession newSes = new QuerySession(clusterId, qry);
                sessions.put(newSesKey, newSes);

                // Existence is checked before the batch is saved, so the count covers only queries
                // not yet stored; for example, a batch of three where two are new announces 2.
                if (!qrySesRepo.existsById(newSesKey))
                    newQueriesCnt++;
                else if (qryWatcherRepo.existsById(newSesKey)) {
                    // A session that is already stored and has a watcher gets its new state pushed
                    // to that query's topic.
                    template.convertAndSend(
                        withTopicPrefix("/query/{clusterId}/running-queries/{globalQueryId}", clusterId, qry.getGlobalQueryId()),
                        newSes
                    );
                }
            }

            qrySesRepo.saveAsync(sessions);

            // The cluster topic is told how many new sessions arrived, only when there is at least
            // one.
            if (newQueriesCnt > 0)
                template.convertAndSend(withTopicPrefix("/query/{clusterId}/running-queries", clusterId), newQueriesCnt);
        }));
    }

    /**
     * Get query session.
     */
    public QuerySession getQuerySession(final UUID clusterId, final String globalQueryId) {
        return qrySesRepo.findQuerySession(clusterId, globalQueryId);
    }

    public List<QuerySession> findByPredicate(
        UUID paginationSesId,
        UUID clusterId,
        TimeRange timeRange,
        Predicate rowPred,
        Pageable pageable
    ) {
        // The cluster filter is joined to the row filter, and this combined predicate is what the
        // pagination context compares to detect a changed filter.
        Predicate predExt = QQuerySession.querySession.clusterId.eq(clusterId).and(rowPred);

        long now = clock.millis();

        // Unpaged requests skip the pagination context and read the full time range.
        if (pageable.isUnpaged())
            return qrySesRepo.findAllWithMultipleQueriesReverse(predExt, QQuerySession.querySession.startedAt,
                timeRange.getFrom(), timeRange.getTo(), pageable, paginationSesId);

        try {
            // This resets the cursor when the filter changes or page 0 is asked for, and throws
            // ConcurrentModificationException if an older request arrives after a newer one.
            QueryPaginationService.PaginationContext pageCtx =
                qryPaginationSrvc.getOrCreatePaginationContext(paginationSesId, predExt, pageable, now);

            // Page 0 is always read, because the upper time bound moves forward instead of an
            // offset.
            Pageable pageableExt = pageable.withPage(0);

            // The upper bound is the start time of the last row already returned, minus one; for
            // example, a last row started at 1000 makes the next page read rows up to 999.
            List<QuerySession> res = qrySesRepo.findAllWithMultipleQueriesReverse(predExt, QQuerySession.querySession.startedAt,
                timeRange.getFrom(), pageCtx.getLastLookupStartedAt() == null ? timeRange.getTo() : pageCtx.getLastLookupStartedAt() - 1,
                pageableExt, paginationSesId);

            // Only a non-empty page moves the cursor, and markAsRead ignores it if a newer request
            // has already changed the context.
            if (res != null && !res.isEmpty()) {
                QuerySession last = F.last(res);

                qryPaginationSrvc.markAsRead(pageCtx, now, last.getId(), last.getStartedAt());
            }

            return res;
        }
        catch (ConcurrentModificationException e) {
            // Special handling for case when old request arrived AFTER new request.
            // This is not error for user perspective, because user has already got most recent result.
            return Collections.emptyList();
        }
    }

    /**
     * The subscription id is stored with the watcher so handleUnsubscribe can delete it by that
     * id.
     */
    public void addQuerySessionWatcher(final String subId, final UUID clusterId, final String globalQryId) {
        qryWatcherRepo.save(new QuerySessionKey(clusterId, globalQryId), new QueryWatcher(clusterId, globalQryId, subId));
    }

    @EventListener
    public void handleUnsubscribe(SubscriptionUnsubscribeEvent evt) {
        qryWatcherRepo.deleteBySubscriptionId(evt.getSubscriptionId());
    }

    /** Update long running query sessions to unknown state. */
    @SchedulerLock(name = "updateLongRunningQuerySessions",
        lockAtMostFor = "${control.scheduling.update-long-running-query-sessions.lock-at-most-for:5m}")
    @Scheduled(fixedDelayString = "${query.grid.outdated-queries-job-interval:10000}")
    @EachCallLogging
    public void updateLongRunningQuerySessions() {
        // The cutoff is now minus the timeout; for example, now 100000 and a 60000 ms timeout
        // select RUNNING sessions started before 40000.
        long unknownTs = clock.millis() - qryProps.getQueryExecutionTimeout().toMillis();

        BooleanExpression predicate = querySession.status.eq(QueryInfoStatus.RUNNING)
            .and(querySession.startedAt.lt(unknownTs));

        // Matching sessions are handed to setUnknownStatus in pages of the configured size.
        qrySesRepo.doWithAllPaged(predicate, this::setUnknownStatus, qryProps.getPagesize());
    }

    @Override
    public void bindTo(MeterRegistry reg) {
        // The gauge calls count each time the registry reads it.
        Gauge.builder("repository.table.QuerySession.size", qrySesRepo::count)
            .baseUnit("rows")
            .description("QuerySession table size.")
            .register(reg);
    }

    private void setUnknownStatus(QuerySession ses) {
        UUID clusterId = ses.getClusterId();
        String globalQryId = ses.getGlobalQueryId();
        QuerySessionKey sesKey = new QuerySessionKey(clusterId, globalQryId);

        // The status is set only if the stored session is still RUNNING when the update runs, so a
        // session that finished in the meantime keeps its status.
        QuerySession newSes = qrySesRepo.saveOrUpdate(sesKey, (s) -> {
            if (s != null && s.getStatus() == QueryInfoStatus.RUNNING)
                return ses.setStatus(QueryInfoStatus.UNKNOWN);

            return s;
        });

        // Watchers are notified only when this run actually moved the session to UNKNOWN.
        if (newSes.getStatus() == QueryInfoStatus.UNKNOWN && qryWatcherRepo.existsById(sesKey)) {
            template.convertAndSend(
                withTopicPrefix("/query/{clusterId}/running-queries/{globalQueryId}", clusterId, globalQryId),
                newSes
            );
        }
    }
}
