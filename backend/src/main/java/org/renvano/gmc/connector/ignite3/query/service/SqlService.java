package org.renvano.gmc.connector.ignite3.query.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.calcite.sql.SqlNode;
import org.apache.ignite3.internal.sql.StatementBuilderImpl;
import org.apache.ignite3.internal.sql.engine.util.Commons;
import org.renvano.gmc.api.client.connector.ignite3.message.CursorInfoResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.connector.client.thin.SharedSqlClient;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.query.config.QueryConnectorConfiguration;
import org.renvano.gmc.connector.ignite3.query.mapper.SqlMapper;
import org.renvano.gmc.connector.ignite3.query.util.ResultSetWrapper;
import org.renvano.gmc.connector.ignite3.query.util.SqlParserUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Service for executing SQL queries on Ignite 3 cluster.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SqlService {
    /** Cluster connections service. */
    private final ClusterConnectionService connectionSrvc;

    /** Sql mapper. */
    private final SqlMapper mapper;

    /** SQL executor thread pool */
    @Qualifier("sqlScheduler")
    private final Scheduler scheduler;

    /** WS client to send query results. */
    private final ControlCenterWsClient wsClient;

    /** Sql properties. */
    private final QueryConnectorConfiguration sqlProps;

    /** Map contains cursor becomes metadata on success, or error details. */
    private final ConcurrentMap<UUID, ResultSetWrapper> resultSets = new ConcurrentHashMap<>();

    /** */
    @Scheduled(fixedDelayString = "${connector.sql.cleanup-job.interval-millis:600000}") // Defaults to 10 minutes
    public void cleanupJob() {
        Instant threshold = Instant.now().minus(sqlProps.getCursorTimeout());

        // We do a lot of map.get calls in the loop to avoid concurrency between supplier and consumer.
        // Therefore, let's create a key snapshot here
        for (UUID cursorId : new HashSet<>(resultSets.keySet())) {
            ResultSetWrapper rs = resultSets.get(cursorId);

            if (rs == null || rs.getCreateTime().isAfter(threshold))
                continue;

            log.warn("Closing cursor due to timeout [cursorId={}, createTime={}]", cursorId, rs.getCreateTime());

            closeResultSet(cursorId);
        }
    }

    /**
     * Parses and executes a query asynchronously on a cluster.
     * Query can contain multiple statements separated by semicolon.
     * All statements are executed sequentially.
     * Each statement execution result is a cursor with metadata provided over the websocket.
     *
     * @param clusterId The ID of the cluster.
     * @param qryId ID of the original query.
     * @param qryText query text to parse and execute.
     * @param pageSize The size of each page in the response.
     */
    public void parseAndExecute(UUID clusterId, String token, UUID qryId, String qryText, int pageSize) {
        List<SqlNode> sqlNodes = SqlParserUtils.parseScript(qryText);
        List<String> statements = SqlParserUtils.parseToStatements(qryText);

        if (sqlNodes.size() != statements.size()) {
            log.trace("Inconsistent parse results[sqlNodes={}, statements={}]", sqlNodes, statements);

            throw new IllegalStateException("Failed to parse SQL script.");
        }

        final ArrayList<CursorInfoResponse> cursors = new ArrayList<>(statements.size());

        Mono.usingWhen(
                connectionSrvc.getOrCreateClient(clusterId, token)
                        .getThinClient()
                        .map(SharedSqlClient::new),
                client -> Flux.zip(
                                Flux.fromIterable(statements),
                                Flux.fromIterable(sqlNodes)
                        ).subscribeOn(scheduler)
                        .map(tuple -> new CursorInfoResponse(
                                UUID.randomUUID(),
                                tuple.getT1(),
                                Commons.getQueryType(tuple.getT2()).name()
                        ))
                        .doOnNext(cursors::add)
                        // Use concat map here, to provide serial execution for simple statements on a node
                        .concatMap(cursor -> executeStatement(
                                        clusterId, client, cursor.getId(), cursor.getStatement(), pageSize
                                ).then(Mono.fromCallable(() -> cursor.setSuccess(true)))
                        )
                        .take(sqlProps.getExecuteTimeout())
                        .onErrorComplete()
                        .doOnComplete(
                                () -> wsClient.send(
                                        StompDestinationsUtils.buildSqlExecute(clusterId, qryId),
                                        cursors
                                )
                        )
                        .then(),
                client -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(client))
        ).subscribeOn(scheduler).subscribe();
    }

    /**
     * Executes a SQL statement on a cluster and returns result-set ID.
     *
     * @param clusterId - identifier of a cluster to execute query on.
     * @param client - shared client instance with open raw connection and login context.
     * @param resId - identifier to use as key for saving result set.
     * @param statement - text representation of SQL statement to execute.
     * @param pageSize Result page size.
     * @return identifier of association between provided result-set key and actual result-set upon     query execution success.
     */
    private Mono<UUID> executeStatement(UUID clusterId, SharedSqlClient client, UUID resId, String statement, int pageSize) {
        return Mono.fromCallable(() -> client.executeAsync(null,
                                new StatementBuilderImpl()
                                        .query(statement)
                                        .pageSize(pageSize)
                                        .queryTimeout(sqlProps.getQueryTimeout().getSeconds(), TimeUnit.SECONDS)
                                        .build()
                        )
                        .get()
                )
                .map(resultSet -> {
                    ResultSetWrapper successResultSet = ResultSetWrapper
                            .builder().resultSet(resultSet).client(client).clusterId(clusterId).build();

                    if (!successResultSet.hasMorePages()) {
                        successResultSet.close();
                    }


                    resultSets.put(resId, successResultSet);

                    return resId;
                })
                .timeout(sqlProps.getQueryTimeout())
                .doOnError(e -> {
                    log.trace("Failed to execute query on cluster [clusterId={}, query={}]",
                            clusterId, statement, e);

                    ErrorUtils.closeQuietly(client);

                    ResultSetWrapper failedResultSet = ResultSetWrapper.builder()
                            .errorMessage(e.getMessage())
                            .build();

                    resultSets.put(resId, failedResultSet);
                });
    }

    /**
     * Fetch rows from the given result set.
     * No output should be returned because result returns to the client over websocket.
     *
     * @param clusterId - Identifier of the cluster.
     * @param resId Result set ID.
     * @return publisher that emits value when operation complete.
     */
    public Mono<Void> fetchFromResource(UUID clusterId, UUID resId) {
        final ResultSetWrapper resultSetWrapper = resultSets.get(resId);

        if (resultSetWrapper == null) {
            // The result set is unknown, or it was closed already.
            SqlQueryResponse payload = new SqlQueryResponse()
                    .setErrorMessage("Cursor not found or closed");

            wsClient.send(
                    StompDestinationsUtils.buildCursorFetch(clusterId, resId),
                    payload
            );

            return Mono.empty();
        }

        Mono.just(resultSetWrapper)
                .publishOn(scheduler)
                .flatMap(rsWrapper -> {
                    boolean locked = rsWrapper.getLock().tryLock();

                    if (!locked) {
                        return Mono.error(new IllegalStateException(
                                "Failed to acquire a lock on a cursor: " + resId));
                    }

                    if (!resultSets.containsKey(resId)) {
                        return Mono.error(new IllegalStateException(
                                "Cursor not found or closed: " + resId));
                    }

                    rsWrapper.fetch(sqlProps.getFetchTimeout());

                    return Mono.just(rsWrapper);
                })
                .doOnSuccess(resultSet -> {
                    SqlQueryResponse payload = mapper.prepareQueryTaskResponse(resultSet);

                    wsClient.send(
                            StompDestinationsUtils.buildCursorFetch(clusterId, resId),
                            payload
                    );
                })
                .doOnError(e -> {
                    if (resultSetWrapper.getLock().isHeldByCurrentThread())
                        closeResultSet(resId);

                    SqlQueryResponse payload = new SqlQueryResponse()
                            .setErrorMessage(
                                    Objects.requireNonNullElse(e.getMessage(), "Failed to fetch cursor")
                            );

                    wsClient.send(
                            StompDestinationsUtils.buildCursorFetch(clusterId, resId),
                            payload
                    );

                    log.trace("Failed to fetch cursor on cluster [clusterId={}, cursorId ={}]",
                            clusterId, resId, e);
                })
                .onErrorComplete()
                .doFinally(signal -> {
                    ReentrantLock lock = resultSetWrapper.getLock();

                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                })
                .subscribe();

        return Mono.empty();
    }

    /** Close result set and delete it from registry. */
    private void closeResultSet(UUID cursorId) {
        resultSets.computeIfPresent(cursorId, (key, rs) -> {
            rs.close();

            return null;
        });
    }
}
