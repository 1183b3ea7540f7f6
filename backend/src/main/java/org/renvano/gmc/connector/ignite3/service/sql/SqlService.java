/*
 * Runs SQL scripts on a cluster through a thin client and delivers their results page by page over
 * a WebSocket to the control center. parseAndExecute splits a script into statements and runs them
 * one after another on the SQL scheduler. It registers each result under a fresh cursor id in the
 * shared resultSets map and sends the list of cursors when the run ends. fetchFromResource later
 * reads the next page of a registered cursor under that cursor's lock and sends it to the cursor's
 * fetch destination. A scheduled job expires old cursors, and entries leave the map only through
 * closeResultSet.
 */
package org.renvano.gmc.connector.ignite3.service.sql;

import static java.util.Objects.requireNonNullElse;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.apache.ignite3.internal.sql.engine.util.Commons.getQueryType;
import static org.renvano.gmc.connector.ignite3.utils.ErrorUtils.closeQuietly;
import static org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils.buildCursorFetch;
import static org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils.buildSqlExecute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.calcite.sql.SqlNode;
import org.apache.ignite3.internal.sql.StatementBuilderImpl;
import org.renvano.gmc.api.client.connector.ignite3.message.CursorInfoResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.connector.ignite3.client.SharedSqlClient;
import org.renvano.gmc.connector.ignite3.config.ConnectorSqlProperties;
import org.renvano.gmc.connector.ignite3.mapper.SqlMapper;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.SqlParserUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * SQL service.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SqlService {
    /**
     * Cluster connection service.
     */
    private final ClusterConnectionService connectionSrvc;

    /**
     * Mapper.
     */
    private final SqlMapper mapper;

    /**
     * Scheduler.
     */
    @Qualifier("sqlScheduler")
    private final Scheduler scheduler;

    /**
     * WebSocket client.
     */
    private final ControlCenterWsClient wsClient;

    /**
     * SQL properties.
     */
    private final ConnectorSqlProperties sqlProps;

    /**
     * Opened cursors.
     */
    private final ConcurrentMap<UUID, ResultSetWrapper> resultSets = new ConcurrentHashMap<>();

    /**
     * Clean up outdated resources if possible.
     */
    @Scheduled(fixedDelayString = "${connector.sql.cleanup-job.interval-millis:600000}")
    public void cleanupJob() {
        // A cursor created before now minus the cursor timeout is expired. For example, with a
        // 30-minute timeout checked at 12:00, a cursor created at 11:20 is closed and one created
        // at 11:45 is kept.
        Instant threshold = Instant.now().minus(sqlProps.getCursorTimeout());

        // The loop works on a snapshot of the ids. Another thread may have removed an entry since
        // the snapshot was taken, so rs can be null.
        for (UUID cursorId : new HashSet<>(resultSets.keySet())) {
            ResultSetWrapper rs = resultSets.get(cursorId);

            // Because the test is isAfter, a cursor created exactly at the threshold is also
            // closed.
            if (rs == null || rs.getCreateTime().isAfter(threshold))
                continue;

            log.warn("Closing cursor due to timeout [cursorId={}, createTime={}]", cursorId, rs.getCreateTime());

            closeResultSet(cursorId);
        }
    }

    /**
     * Parse SQL query and execute all statements.
     *
     * @param clusterId Cluster identifier
     * @param token Session token
     * @param qryId Query identifier
     * @param qryText Query text
     * @param pageSize Page size
     */
    public void parseAndExecute(
        UUID clusterId,
        String token,
        UUID qryId,
        String qryText,
        int pageSize
    ) {
        List<SqlNode> sqlNodes = SqlParserUtils.parseScript(qryText);
        List<String> statements = SqlParserUtils.parseToStatements(qryText);

        // The script is parsed twice: once into syntax nodes, which give the query type, and once
        // into statement texts. The two lists are zipped pair by pair below, so a count mismatch
        // would pair the wrong entries. The call therefore fails synchronously before anything
        // runs.
        if (sqlNodes.size() != statements.size()) {
            log.trace("Inconsistent parse results[sqlNodes={}, statements={}]", sqlNodes, statements);

            throw new IllegalStateException("Failed to parse SQL script.");
        }

        // A cursor is added as each statement is reached, so the final message also lists cursors
        // whose execution failed; those never get setSuccess(true).
        List<CursorInfoResponse> cursors = new ArrayList<>(statements.size());

        // usingWhen builds a SharedSqlClient from the cluster's thin client and closes it quietly
        // when the pipeline ends. concatMap runs the statements strictly one at a time, and each
        // gets a random cursor id. take stops the run once the execute timeout elapses.
        // onErrorComplete turns the first failure into completion, so the remaining statements are
        // skipped but the cursor list is still sent. The method returns at once.
        Mono.usingWhen(
            connectionSrvc.getOrCreateClient(clusterId, token).getThinClient().map(SharedSqlClient::new),
            client -> Flux.zip(Flux.fromIterable(statements), Flux.fromIterable(sqlNodes))
                .subscribeOn(scheduler)
                .map(tuple -> new CursorInfoResponse(
                    UUID.randomUUID(),
                    tuple.getT1(),
                    getQueryType(tuple.getT2()).name()
                ))
                .doOnNext(cursors::add)
                .concatMap(
                    cursor -> executeStatement(clusterId, client, cursor.getId(), cursor.getStatement(), pageSize)
                        .then(Mono.fromCallable(() -> cursor.setSuccess(true)))
                )
                .take(sqlProps.getExecuteTimeout())
                .onErrorComplete()
                .doOnComplete(
                    () -> wsClient.send(buildSqlExecute(clusterId, qryId), cursors)
                )
                .then(),
            client -> Mono.fromRunnable(() -> closeQuietly(client))
        ).subscribeOn(scheduler)
            .subscribe();
    }

    /**
     * Execute statement.
     *
     * @param clusterId Cluster identifier
     * @param client Client
     * @param resId Resource identifier
     * @param statement Statement
     * @param pageSize Page size
     * @return Cursor identifier
     */
    private Mono<UUID> executeStatement(
        UUID clusterId,
        SharedSqlClient client,
        UUID resId,
        String statement,
        int pageSize
    ) {
        // The call blocks on the async execution inside a callable, so it occupies the subscribing
        // scheduler thread. The query timeout applies twice: on the statement in whole seconds
        // (getSeconds truncates 1.5 s to 1) and as a Reactor timeout around the call.
        return Mono
            .fromCallable(
                () ->
                    client
                        .executeAsync(
                            null,
                            new StatementBuilderImpl()
                                .query(statement)
                                .pageSize(pageSize)
                                .queryTimeout(sqlProps.getQueryTimeout().getSeconds(), SECONDS)
                                .build()
                        )
                        .get()
            )
            .map(
                resultSet -> {
                    ResultSetWrapper successResultSet = ResultSetWrapper.builder()
                        .resultSet(resultSet)
                        .client(client)
                        .clusterId(clusterId)
                        .build();

                    // A result with no further pages is closed at once but is still registered
                    // under resId below.
                    if (!successResultSet.hasMorePages())
                        successResultSet.close();

                    resultSets.put(resId, successResultSet);

                    // Emitting resId lets the caller mark the cursor as successful.
                    return resId;
                }
            )
            .timeout(sqlProps.getQueryTimeout())
            .doOnError(
                e -> {
                    log.trace(
                        "Failed to execute query on cluster [clusterId={}, query={}]",
                        clusterId, statement, e
                    );

                    // On failure the client is closed quietly and the id is registered with an
                    // error-only wrapper. A later fetch of that id then finds an entry that
                    // carries the message, not a missing cursor.
                    closeQuietly(client);

                    resultSets.put(
                        resId,
                        ResultSetWrapper.builder()
                            .errorMessage(e.getMessage())
                            .build()
                    );
                }
            );
    }

    /**
     * Fetch from resource.
     *
     * @param clusterId Cluster identifier
     * @param resId Resource identifier
     */
    public Mono<Void> fetchFromResource(UUID clusterId, UUID resId) {
        ResultSetWrapper resultSetWrapper = resultSets.get(resId);

        // For an unknown or already removed cursor, an error payload is sent to the fetch
        // destination right away and nothing else is done.
        if (resultSetWrapper == null) {
            SqlQueryResponse payload = new SqlQueryResponse()
                .setErrorMessage("Cursor not found or closed");

            wsClient.send(buildCursorFetch(clusterId, resId), payload);

            return Mono.empty();
        }

        // The fetch runs asynchronously on the scheduler, and the method returns an empty Mono at
        // once. Results and errors reach the client only over the WebSocket.
        Mono.just(resultSetWrapper)
            .publishOn(scheduler)
            .flatMap(rsWrapper -> {
                // tryLock does not wait: a second fetch that arrives while another holds the lock
                // fails at once with an error message and is not queued.
                boolean locked = rsWrapper.getLock().tryLock();

                if (!locked)
                    return Mono.error(new IllegalStateException("Failed to acquire a lock on a cursor: " + resId));

                // The check is repeated after locking because cleanup or a failed fetch may have
                // closed and removed the cursor between the lookup and the lock.
                if (!resultSets.containsKey(resId))
                    return Mono.error(new IllegalStateException("Cursor not found or closed: " + resId));

                // Reads the next page, bounded by the fetch timeout.
                rsWrapper.fetch(sqlProps.getFetchTimeout());

                return Mono.just(rsWrapper);
            })
            .doOnSuccess(resultSet -> {
                SqlQueryResponse payload = mapper.prepareQueryTaskResponse(resultSet);

                wsClient.send(buildCursorFetch(clusterId, resId), payload);
            })
            .doOnError(
                e -> {
                    // A cursor is closed on error only by the fetch that holds its lock. A failure
                    // to get the lock leaves the cursor open for the fetch that owns it.
                    if (resultSetWrapper.getLock().isHeldByCurrentThread())
                        closeResultSet(resId);

                    // An exception with a null message falls back to a generic text.
                    SqlQueryResponse payload = new SqlQueryResponse()
                        .setErrorMessage(requireNonNullElse(e.getMessage(), "Failed to fetch cursor"));

                    wsClient.send(buildCursorFetch(clusterId, resId), payload);

                    log.trace(
                        "Failed to fetch cursor on cluster [clusterId={}, cursorId ={}]",
                        clusterId, resId, e
                    );
                }
            )
            .onErrorComplete()
            .doFinally(
                signal -> {
                    // The lock is released in doFinally so that success, error and cancellation
                    // all free it. The held-by-current-thread check skips the unlock when tryLock
                    // failed.
                    var lock = resultSetWrapper.getLock();

                    if (lock.isHeldByCurrentThread())
                        lock.unlock();
                }
            )
            .subscribe();

        return Mono.empty();
    }

    /**
     * Removes and closes passed in result set.
     *
     * @param cursorId Cursor id.
     */
    private void closeResultSet(UUID cursorId) {
        // Returning null from computeIfPresent removes the entry while it is being closed,
        // atomically for that key, so concurrent callers close a cursor at most once.
        resultSets.computeIfPresent(cursorId, (key, rs) -> {
            rs.close();

            return null;
        });
    }
}
