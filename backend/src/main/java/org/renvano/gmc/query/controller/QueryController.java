/*
 * Serves authenticated users their saved queries, which are either scan or SQL queries, each kept
 * by its own service. Requests are mapped to a query through QueryMapper and then routed by the
 * query's concrete type, or by whichever service owns the id under the caller's account. Agents
 * report running queries over STOMP, and these are stored unless the cluster's node quota is
 * violated. Users can page through and inspect those query sessions per cluster. Cursor and page
 * messages from the connector are relayed unchanged to topic subscribers.
 */
package org.renvano.gmc.query.controller;

import com.querydsl.core.types.Predicate;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.CursorInfoResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.SessionListResponse;
import org.renvano.gmc.dto.export.QueryExportExecutionStatus;
import org.renvano.gmc.dto.query.Query;
import org.renvano.gmc.dto.query.ScanQuery;
import org.renvano.gmc.dto.query.SqlQuery;
import org.renvano.gmc.query.dto.QueryInfo;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionIdResponse;
import org.renvano.gmc.query.dto.QuerySessionResponse;
import org.renvano.gmc.query.dto.QuerySessionResponse.QuerySessionDetailedResponse;
import org.renvano.gmc.query.mapper.QueryMapper;
import org.renvano.gmc.query.repository.QuerySessionWithoutStartedAtCustomizer;
import org.renvano.gmc.query.service.QueryExportService;
import org.renvano.gmc.query.service.QueryService;
import org.renvano.gmc.query.service.ScanQueryService;
import org.renvano.gmc.query.service.SqlQueryService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.springdata.query.QueryUtils;
import org.renvano.gmc.springdata.query.TimeRange;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.model.query.QueryCreateRequest;
import org.renvano.gmc.web.model.query.QueryResponse;
import org.renvano.gmc.web.model.query.QueryUpdateRequest;
import org.renvano.gmc.web.security.IsClusterAttached;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.querydsl.binding.QuerydslPredicate;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static java.util.stream.Collectors.toList;
import static org.renvano.gmc.messages.GmcMessageSource.message;

/** Controller to manage user queries. */
@RestController
@RequestMapping("/api/v1")
@RequiredArgsConstructor
public class QueryController {
    /** */
    private final SqlQueryService sqlQrySrvc;

    /** */
    private final ScanQueryService scanQrySrvc;

    /** */
    private final QueryExportService qryExportSrvc;

    /** */
    private final QueryService qrySrvc;

    /** */
    private final NodeQuotaService nodeQuotaSrvc;

    /** */
    private final Clock clock;

    /** QuerySessionCache cache ttl. */
    @Value("${control.repositories.configurations.QuerySessionCache.create-expiration-timeout}")
    private Duration qrySesTtl;

    /** Create query. */
    @PutMapping("/query")
    public void create(@AuthenticationPrincipal Account acc,
        @Valid @RequestBody QueryCreateRequest req
    ) {
        // The authenticated account's id becomes the owner of the mapped query, so a caller can
        // only create queries under its own account.
        Query<?> qry = QueryMapper.from(acc.getId(), req);

        // Routing is by the mapped concrete type; a query that is neither scan nor SQL is not
        // stored, and the call still returns normally.
        if (qry instanceof ScanQuery)
            scanQrySrvc.create((ScanQuery)qry);
        else if (qry instanceof SqlQuery)
            sqlQrySrvc.create((SqlQuery)qry);
    }

    /** Update a query. */
    @PatchMapping("/query/{queryId}")
    public void update(@AuthenticationPrincipal Account acc,
        @PathVariable("queryId") UUID qryId,
        @Valid @RequestBody QueryUpdateRequest<?> req
    ) {
        // Besides the owner, the mapping carries the path id, so the service updates the existing
        // query with that id rather than creating one.
        Query<?> qry = QueryMapper.from(qryId, acc.getId(), req);

        if (qry instanceof ScanQuery)
            scanQrySrvc.update((ScanQuery)qry);
        else if (qry instanceof SqlQuery)
            sqlQrySrvc.update((SqlQuery)qry);
    }

    /** Delete a query. */
    @DeleteMapping("/query/{queryId}")
    public void delete(@AuthenticationPrincipal Account acc,
        @PathVariable("queryId") UUID qryId
    ) {
        // The scan service is checked first, then the SQL service; an id this account owns in
        // neither raises EntityNotFoundException, so another user's query looks the same as an
        // unknown id.
        if (scanQrySrvc.isExistsByIdAndAccountId(qryId, acc.getId()))
            scanQrySrvc.delete(qryId, acc.getId());
        else if (sqlQrySrvc.isExistsByIdAndAccountId(qryId, acc.getId()))
            sqlQrySrvc.delete(qryId, acc.getId());
        else
            throw new EntityNotFoundException(message("err.query-not-found", qryId));
    }

    /** Find a query. */
    @GetMapping("/query/{queryId}")
    public QueryResponse<?> find(@AuthenticationPrincipal Account acc,
        @PathVariable("queryId") UUID qryId
    ) {
        Query<?> qry;

        // Uses the same ownership lookup order as delete, so a query found here can also be
        // deleted through the same path.
        if (scanQrySrvc.isExistsByIdAndAccountId(qryId, acc.getId()))
            qry = scanQrySrvc.find(qryId, acc.getId());
        else if (sqlQrySrvc.isExistsByIdAndAccountId(qryId, acc.getId()))
            qry = sqlQrySrvc.find(qryId, acc.getId());
        else
            throw new EntityNotFoundException(message("err.query-not-found", qryId));

        return QueryMapper.from(qry);
    }

    /** Find all user related queries. */
    @GetMapping("/queries")
    public Collection<QueryResponse<?>> findAll(@AuthenticationPrincipal Account acc) {
        // Scan queries come first, followed by SQL queries; no sort is applied across the two
        // groups.
        List<Query<?>> res = Stream.concat(
            scanQrySrvc.findAllByAccountId(acc.getId()).stream(),
            sqlQrySrvc.findAllByAccountId(acc.getId()).stream()
        ).collect(toList());

        return QueryMapper.from(res);
    }

    /** Get query export statuses of the user for the cluster. */
    @SubscribeMapping("/topic/cluster/{clusterId}/queries/exports/status")
    public Collection<QueryExportExecutionStatus> getActionRequestsByStatus(
        @DestinationVariable("clusterId") UUID clusterId,
        Authentication authentication
    ) {
        // The principal is cast directly, so the subscription's authentication must carry an
        // Account principal or the cast fails.
        Account acc = (Account)authentication.getPrincipal();

        // Returns only the calling account's export statuses for this cluster, as the immediate
        // reply to the subscription.
        return qryExportSrvc.getExportStatusesByAccountIdAndClusterId(acc.getId(), clusterId);
    }

    /** Saves running queries reported by the agent unless the node quota of the cluster is violated. */
    @MessageMapping("/agent/query/running-queries/{clusterId}/add")
    public void add(@DestinationVariable("clusterId") UUID clusterId, List<QueryInfo> queries) {
        // When the quota is violated the whole reported batch is dropped, and no reply goes back
        // to the agent in either case.
        if (nodeQuotaSrvc.violated(clusterId))
            return;

        qrySrvc.saveQueries(clusterId, queries);
    }

    /** Get detailed query session by global query id. */
    @IsClusterAttached
    @GetMapping("/query/{clusterId}/query-sessions/{globalQueryId}")
    public QuerySessionDetailedResponse getQuerySession(@PathVariable("clusterId") UUID clusterId,
        @PathVariable("globalQueryId") String globalQryId) {

        return QueryMapper.querySessionDetailedResponse(qrySrvc.getQuerySession(clusterId, globalQryId));
    }

    /** Get query executions by cluster for grid. */
    @IsClusterAttached
    @GetMapping(value = "/query/{clusterId}/query-sessions")
    public SessionListResponse<QuerySessionResponse> getQueriesByClusterId(
        @PathVariable("clusterId") UUID clusterId,
        @RequestParam("paginationSessionId") UUID paginationSesId,
        @RequestParam(name = "startedAt", required = false)
            List<Long> timeRange,
        @QuerydslPredicate(root = QuerySession.class, bindings = QuerySessionWithoutStartedAtCustomizer.class)
            Predicate predWithoutStartTime,
        @ParameterObject
        Pageable pageable) {

        // Ordering always begins with clusterId ascending, and optional keys are appended after
        // it.
        Sort sort = Sort.by(Sort.Direction.ASC, "clusterId");

        // Searches the predicate's text form for a status filter; when one is present, status
        // becomes the next sort key.
        if (predWithoutStartTime.toString().contains("querySession.status"))
            sort = sort.and(Sort.by("status"));

        // Adds queryType the same way, placing it after status when both filters are present.
        if (predWithoutStartTime.toString().contains("querySession.queryType"))
            sort = sort.and(Sort.by("queryType"));

        // Newest sessions come first, and globalQueryId breaks ties so each page boundary falls at
        // the same place on repeated calls.
        sort = sort
            .and(Sort.by(Sort.Direction.DESC, "startedAt"))
            // Make pagination for the queries with the same startedAt deterministic.
            .and(Sort.by(Sort.Direction.ASC, "globalQueryId"));

        // The optional startedAt list is turned into a time range bounded by the current time and
        // the session cache TTL, and the merged sort replaces any sort on the incoming pageable.
        List<QuerySessionResponse> queries = CollectionUtils.mapToList(
            qrySrvc.findByPredicate(paginationSesId,
                        clusterId,
                        QueryUtils.timeRange(timeRange, clock.millis(), qrySesTtl.toMillis()),
                        predWithoutStartTime,
                        QueryUtils.pageableWithSort(pageable, sort))
                    ,
            QueryMapper::querySessionToResponse);

        // The total is estimated, because the service returns only one page. For example, with
        // page size 20 on page 2 (zero-based), a full page of 20 rows gives 20*3+1 = 61, one more
        // than the rows seen, so the client offers another page. If only 7 rows come back, the
        // result is 20*2+7 = 47, which is the exact total.
        long cnt;

        if (pageable.isUnpaged()) {
            // Unpaged requests report this fixed count whatever the number of rows returned.
            cnt = 5000; // Fixed count for unpaged requests.
        }
        else if (queries.size() == pageable.getPageSize()) {
            // Total count is unknown, so indicate that there might be more pages.
            cnt = (long)pageable.getPageSize() * (1 + pageable.getPageNumber()) + 1;
        }
        else
            cnt = (long)pageable.getPageSize() * pageable.getPageNumber() + queries.size();

        return new SessionListResponse<>(
            queries,
            cnt
        );
    }

    /** Get ids of the query executions matching predicate. */
    @IsClusterAttached
    @GetMapping(value = "/query/{clusterId}/query-sessions-all")
    public QuerySessionIdResponse getQuerySessionsAll(@PathVariable("clusterId") UUID clusterId,
        @QuerydslPredicate(root = QuerySession.class) Predicate pred) {

        // A fresh random pagination session id, an ignored time range and an unpaged request
        // return every matching session of the cluster regardless of start time. Unlike the list
        // endpoint, the predicate here uses default bindings.
        List<QuerySession> queries = qrySrvc.findByPredicate(UUID.randomUUID(),
            clusterId,
            TimeRange.IGNORE,
            pred,
            Pageable.unpaged());

        // Only the global query ids are returned, not the full sessions.
        return new QuerySessionIdResponse(
            CollectionUtils.mapToList(queries, QuerySession::getGlobalQueryId));
    }

    /**
     * Get current state of the query session by id and remember that user watches to this query session subscription.
     */
    @SubscribeMapping("/query/{clusterId}/running-queries/{globalQueryId}")
    public QuerySessionResponse getQuerySession(@DestinationVariable("clusterId") UUID clusterId,
        @DestinationVariable("globalQueryId") String globalQryId,
        SimpMessageHeaderAccessor accessor
    ) {
        // The subscription id is registered as a watcher first, and then the current session state
        // is returned as the subscription's immediate reply.
        qrySrvc.addQuerySessionWatcher(accessor.getSubscriptionId(), clusterId, globalQryId);

        return QueryMapper.querySessionToResponse(qrySrvc.getQuerySession(clusterId, globalQryId));
    }

    /**
     * Relays cursors of the query to the subscribers.
     * @param clusterId Cluster ID.
     * @param queryId Query ID.
     * @param cursors Query cursors.
     * @return Query cursors.
     */
    @MessageMapping("/connector/cluster/gg9/{clusterId}/sql/query/{queryId}")
    @SendTo("/topic/cluster/gg9/{clusterId}/sql/query/{queryId}")
    public List<CursorInfoResponse> executeQuery(
        @DestinationVariable("clusterId") UUID clusterId,
        @DestinationVariable("queryId") UUID queryId,
        List<CursorInfoResponse> cursors
    ) {
        // The payload is returned unchanged; @SendTo publishes it to the topic built from the same
        // clusterId and queryId, which are used only to form that destination.
        return cursors;
    }

    /** Relays the fetched page of opened SQL cursor to the subscribers. */
    @MessageMapping("/connector/cluster/gg9/{clusterId}/sql/cursor/{cursorId}/page")
    @SendTo("/topic/cluster/gg9/{clusterId}/sql/cursor/{cursorId}/page")
    public SqlQueryResponse fetchedPage(
        @DestinationVariable("clusterId") UUID clusterId,
        @DestinationVariable("cursorId") UUID cursorId,
        SqlQueryResponse response
    ) {
        // The page is relayed as-is to the topic matching the clusterId and cursorId of the
        // incoming destination.
        return response;
    }
}
