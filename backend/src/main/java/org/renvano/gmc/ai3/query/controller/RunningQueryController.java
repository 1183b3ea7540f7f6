package org.renvano.gmc.ai3.query.controller;

import com.querydsl.core.types.Predicate;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.ai3.query.dto.RunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQueryConfiguration;
import org.renvano.gmc.ai3.query.dto.RunningQueryResponse;
import org.renvano.gmc.ai3.query.mapper.RunningQueryMapper;
import org.renvano.gmc.ai3.query.repository.RunningQueryWithoutStartedAtCustomizer;
import org.renvano.gmc.ai3.query.service.RunningQueryService;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.dto.SessionListResponse;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.springdata.query.QueryUtils;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.thread.OrderedMapRunnable;
import org.renvano.gmc.web.security.IsClusterAttached;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.querydsl.binding.QuerydslPredicate;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for handling GG9 query-related operations.
 */
@RestController
@RequiredArgsConstructor
public class RunningQueryController {
    /** A cache session TTL. */
    @Value("${control.repositories.configurations.RunningQueryCache.create-expiration-timeout}")
    private Duration qrySesTtl;

    /** Clock. */
    private final Clock clock;

    /** Taskexecutor for web sockets components. */
    @Qualifier("webSocketAsyncExecutor")
    private final ThreadPoolTaskExecutor wsAsyncExecutor;

    /** Query session service. */
    private final RunningQueryService qrySrvc;

    /** A service to handle requests to an agent. */
    private final ConnectorService connector;

    /** A component to handle cluster-related logic. */
    private final ClusterService clusterSrvc;

    /** Quota service. */
    private final NodeQuotaService nodeQuotaSrvc;

    // ==================== WebSocket methods ====================

    /**
     * Adds running queries batch to the appropriate cache, triggers an appropriate session update.
     *
     * @param clusterId Cluster ID.
     * @param events GG9 query event batch.
     */
    @MessageMapping("/connector/query/running-queries/{clusterId}/add")
    public void addQueryEvents(@DestinationVariable("clusterId") UUID clusterId, @Valid List<QueryEvent> events) {
        if (nodeQuotaSrvc.violated(clusterId))
            return;

        wsAsyncExecutor.execute(new OrderedMapRunnable(
                Map.of("clusterId", clusterId, "endpoint", "save-gg9-running-queries"),
                () -> qrySrvc.saveRunningQueries(clusterId, events)));
    }

    // ==================== REST methods ====================

    /**
     * Returns a running query by its ID.
     *
     * @param clusterId A running query's cluster ID.
     * @param qryId A running query's ID.
     * @return A running query.
     */
    @IsClusterAttached
    @GetMapping("/api/v1/ignite3/cluster/{clusterId}/running-queries/{queryId}")
    public RunningQueryResponse getQueryById(
            @PathVariable("clusterId") UUID clusterId,
            @PathVariable("queryId") UUID qryId) {
        return RunningQueryMapper.runningQueryToResponse(
            qrySrvc.getRunningQuery(clusterId, qryId));
    }

    /**
     * Running query subscription, returns a specific running query and stores a link between a session and query ID.
     *
     * @param clusterId A running query's cluster ID.
     * @param qryId A running query's ID.
     * @return A running query.
     */
    @SubscribeMapping("/cluster/gg9/{clusterId}/running-queries/{queryId}")
    public RunningQueryResponse getQuerySession(
            @DestinationVariable("clusterId") UUID clusterId,
            @DestinationVariable("queryId") UUID qryId,
            SimpMessageHeaderAccessor accessor) {
        qrySrvc.addRunningQueryWatcher(accessor.getSubscriptionId(), clusterId, qryId);

        return getQueryById(clusterId, qryId);
    }

    /**
     * Returns a query session by cluster ID.
     *
     * @param clusterId A running query's cluster ID.
     * @return A list of running queries matched the specified filter.
     */
    @IsClusterAttached
    @GetMapping("/api/v1/ignite3/cluster/{clusterId}/running-queries")
    public SessionListResponse<RunningQueryResponse> getQueriesByClusterId(@PathVariable("clusterId") UUID clusterId,
            @RequestParam("paginationSessionId") UUID paginationId,
            @RequestParam(name = "startedAt", required = false) List<Long> timeRange,
            @QuerydslPredicate(root = RunningQuery.class, bindings = RunningQueryWithoutStartedAtCustomizer.class)
                Predicate predWithoutStartTime,
            @ParameterObject Pageable pageable) {
        Sort sort = Sort.by(Direction.ASC, "clusterId");

        if (predWithoutStartTime.toString().contains("runningQueries.status"))
            sort = sort.and(Sort.by("status"));

        if (predWithoutStartTime.toString().contains("runningQueries.queryType"))
            sort = sort.and(Sort.by("queryType"));

        sort = sort.and(Sort.by(Direction.DESC, "startedAt")).and(Sort.by(Direction.ASC, "id"));

        List<RunningQueryResponse> queries = CollectionUtils.mapToList(qrySrvc.findByPredicate(paginationId, clusterId,
            QueryUtils.timeRange(timeRange, clock.millis(), qrySesTtl.toMillis()), predWithoutStartTime,
            QueryUtils.pageableWithSort(pageable, sort)), RunningQueryMapper::runningQueryToResponse);

        long cnt = queries.size() == pageable.getPageSize()
            ? ((long)pageable.getPageSize() * (1 + pageable.getPageNumber())) + 1
            : ((long)pageable.getPageSize() * pageable.getPageNumber()) + queries.size();

        return new SessionListResponse<>(queries, cnt);
    }

    // ==================== Settings methods ====================

    /**
     * Returns GG9 running queries configuration.
     *
     * @param clusterId Cluster ID.
     * @return Running queries configuration.
     */
    @IsClusterAttached
    @GetMapping("/api/v1/ignite3/cluster/{clusterId}/running-queries/configuration")
    public RunningQueryConfiguration getConfiguration(@PathVariable("clusterId") UUID clusterId) {
        Ignite3ClusterInfo clusterInfo = (Ignite3ClusterInfo)clusterSrvc.findClusterInfo(clusterId);
        long duration = clusterInfo.getRunningQueriesDuration();

        return new RunningQueryConfiguration().setDuration(duration);
    }

    /**
     * Updates GG9 running queries configuration.
     *
     * @param clusterId Cluster ID.
     * @param configuration Running queries configuration.
     */
    @IsClusterAttached
    @PostMapping("/api/v1/ignite3/cluster/{clusterId}/running-queries/configuration")
    public void setConfiguration(@PathVariable("clusterId") UUID clusterId,
            @RequestBody RunningQueryConfiguration configuration) {
        connector.updateIgnite3RunningQueriesConfiguration(clusterId, configuration.getDuration());
    }
}
