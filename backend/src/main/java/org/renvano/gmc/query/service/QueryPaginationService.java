package org.renvano.gmc.query.service;

import com.querydsl.core.types.Predicate;

import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QueryPaginationService {
    @Value("${control.running-queries.pagination-cleaner.threshold:150}")
    private int paginationCleanerThreshold;

    @Qualifier("COMPUTE_IGNITE")
    private final GccProxy ignite;

    private final ConcurrentHashMap<UUID, PaginationContext> paginationSessions = new ConcurrentHashMap<>();

    /** Remembers the last read query, unless a newer request has arrived meanwhile. */
    public void markAsRead(PaginationContext pageCtx, long currTime, Object qryId, long startedAt) {
        synchronized (pageCtx) {
            if (pageCtx.lastReqAt != currTime)
                return;

            pageCtx.lastLookupQryId = qryId;
            pageCtx.lastLookupStartedAt = startedAt;
        }
    }

    /**
     * This function handles pagination queries. Client sends queries with generated paginationSesId.
     * Old pagination sessions are cleaned periodically; the previous query of a session is killed on Ignite cluster
     * when the predicate changes or the first page is requested again.
     *
     * @return PaginationContext related to paginationSesId, now and pred
     */
    @SuppressWarnings("unchecked")
    public PaginationContext getOrCreatePaginationContext(UUID paginationSesId, Predicate pred, Pageable pageable, long now)
        throws ConcurrentModificationException {
        PaginationContext pageCtx = paginationSessions.computeIfAbsent(paginationSesId,
            k -> PaginationContext.builder().pred(pred).lastReqAt(now).build());

        synchronized (pageCtx) {
            if (now < pageCtx.lastReqAt) {
                // Special handling for case when old request arrived AFTER new request.
                throw new ConcurrentModificationException();
            }

            if (!pred.toString().equals(pageCtx.pred.toString()) || pageable.getPageNumber() == 0) {
                // Predicate changed OR this is the first page.
                pageCtx.pred = pred;
                pageCtx.lastLookupQryId = null;
                pageCtx.lastLookupStartedAt = null;

                SqlFieldsQuery qryIdQry = new SqlFieldsQuery(
                    "SELECT QUERY_ID FROM SYS.SQL_QUERIES WHERE INITIATOR_ID = ? ORDER BY START_TIME DESC")
                    .setArgs(paginationSesId);

                try (QueryCursor<List<?>> qryIdCur = (QueryCursor<List<?>>) ignite.query(qryIdQry)) {
                    List<List<?>> oldQryId = qryIdCur.getAll();

                    if (!oldQryId.isEmpty()) {
                        // Kill pagination query related to old paginationSesId.

                        String killableQryId = (String)F.first((List<?>)F.first(oldQryId));

                        try (QueryCursor<List<?>> killQryCur = (QueryCursor<List<?>>) ignite.query(
                            new SqlFieldsQuery("KILL QUERY '" + killableQryId + "'").setLazy(false))) {
                            killQryCur.getAll();
                        }
                    }
                }
            }

            pageCtx.lastReqAt = now;
        }

        return pageCtx;
    }

    /** Removes the least recently used sessions above the threshold. */
    @Scheduled(fixedDelayString = "${control.running-queries.pagination-cleaner.update-interval-millis:60000}")
    public void paginationSessionCleaner() {
        int size = paginationSessions.size();

        paginationSessions
            .entrySet()
            .stream()
            .sorted(Comparator.comparingLong(x -> x.getValue().lastReqAt))
            .limit(Math.max(size - paginationCleanerThreshold, 0))
            .map(Map.Entry::getKey)
            .forEach(paginationSessions::remove);
    }

    @Getter
    @Setter(AccessLevel.PACKAGE)
    @Accessors(chain = true)
    @Builder
    public static class PaginationContext {
        private Predicate pred;

        private long lastReqAt;

        private Long lastLookupStartedAt;

        private Object lastLookupQryId;
    }
}
