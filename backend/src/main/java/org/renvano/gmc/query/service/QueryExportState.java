package org.renvano.gmc.query.service;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The {@code QueryExportState} class manages the state of query export operations, tracking both pending and processed queries.
 * It provides methods to add, assign, and manage queries within the export process.
 */
public class QueryExportState {

    /**
     * A queue of pending queries that are yet to be processed. This queue acts as a waiting list before queries are moved
     * to the {@code processedQueries} list.
     */
    private final Queue<QueryState> pendingQueries;

    /**
     * A list of queries that have been processed. These queries have completed their processing and are in the final state.
     */
    private final List<QueryState> processedQueries;

    /**
     * The account ID associated with this state. This helps in associating the export state with a specific account.
     */
    private final UUID accountId;

    /**
     * The cluster ID where this state is managed. This is used to link the query export state to a specific cluster.
     */
    private final UUID clusterId;

    /**
     * The query currently being processed.
     */
    @Nullable private volatile QueryState processingQry;

    /**
     * Re-ordering checker.
     */
    private volatile ReorderingChecker reorderingChecker;

    /**
     * Error message if any.
     */
    private final AtomicReference<String> errorMsg;

    /**
     * Indicates if any node have failed.
     */
    private volatile boolean jobFailed;

    /**
     * Constructs a new {@code QueryExportState} with the given account ID and cluster ID.
     * Initializes the {@code pendingQueries} and {@code processedQueries} lists and assigns the provided IDs.
     *
     * @param accountId the account ID associated with the query export state.
     * @param clusterId the cluster ID where the query export state is managed.
     */
    public QueryExportState(UUID accountId, UUID clusterId) {
        pendingQueries = new LinkedList<>();
        processedQueries = new ArrayList<>();
        errorMsg = new AtomicReference<>();
        reorderingChecker = new ReorderingChecker();
        this.accountId = accountId;
        this.clusterId = clusterId;
    }

    /**
     * Returns the list of processed queries. This list contains all queries that have been successfully processed.
     *
     * @return a list of processed {@link QueryState} objects.
     */
    public List<QueryState> getProcessedQueries() {
        return processedQueries;
    }

    /**
     * Checks if all queries are processed and no pending queries are left.
     *
     * @return {@code true} if all queries are processed and there are no pending queries, {@code false} otherwise.
     */
    public boolean isDone() {
        return pendingQueries.isEmpty() && processingQry == null;
    }

    /**
     * Adds a processed query to the list of finished queries.
     *
     * @param qryState the {@link QueryState} object representing the processed query to be added.
     */
    public void addFinishedQuery(QueryState qryState) {
        processedQueries.add(qryState);
    }

    /**
     * Assigns a query to be processed, either as the current processing query or as a pending query
     * if another query is already being processed.
     *
     * @param qryState the {@link QueryState} to be assigned for processing.
     */
    public void assignQuery(QueryState qryState) {
        if (processingQry == null) {
            processingQry = qryState;
        } else {
            pendingQueries.add(qryState);
        }
    }

    /**
     * Retrieves the next query to be processed.
     *
     * This method marks the current processing query (if any) as finished and moves
     * it to the list of processed queries. It then attempts to retrieve the next
     * query from the pending queue and sets it as the new processing query.
     *
     * If there are no more queries in the pending queue, this method returns
     * an empty {@code Optional}.
     *
     * @return an {@code Optional} containing the next {@link QueryState} to be processed,
     *         or an empty {@code Optional} if there are no more queries.
     */
    public Optional<QueryState> nextQuery() {
        if(processingQry != null) {
            processedQueries.add(processingQry);
        }
        processingQry = pendingQueries.poll();

        return Optional.ofNullable(processingQry);
    }

    /**
     * Checks if there are no processed or pending queries and no current processing query.
     *
     * This method returns {@code true} if there are no queries in the processed queries list,
     * no queries in the pending queue, and no query currently being processed. Otherwise,
     * it returns {@code false}.
     *
     * @return {@code true} if there are no queries in any state, {@code false} otherwise.
     */
    public boolean isEmpty() {
        return processedQueries.isEmpty() && pendingQueries.isEmpty() && processingQry == null;
    }

    /**
     * Retrieves the currently processing query, if any.
     *
     * This method returns an {@code Optional} containing the currently processing query,
     * or an empty {@code Optional} if no query is currently being processed.
     *
     * @return an {@code Optional} containing the current processing query if available,
     *         otherwise an empty {@code Optional}.
     */
    public Optional<QueryState> getCurrentProcessedQuery() {
        return Optional.ofNullable(processingQry);
    }

    /**
     * Returns the account ID associated with this query export state.
     *
     * @return the account ID.
     */
    public UUID getAccountId() {
        return accountId;
    }

    /**
     * Returns the cluster ID associated with this query export state.
     *
     * @return the cluster ID.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * Retrieves the {@code ReorderingChecker} associated with this state.
     *
     * @return the current {@code ReorderingChecker}.
     */
    public ReorderingChecker getReorderingChecker() {
        return reorderingChecker;
    }

    /**
     * Creates a new {@code ReorderingChecker} instance and replaces the existing one.
     *
     * This method is used to refresh the {@code ReorderingChecker} associated with this state.
     */
    public void refreshReorderingChecker() {
        reorderingChecker = new ReorderingChecker();
    }

    /**
     * Marks as job is failed.
     */
    public void markAsJobFailed() {
        jobFailed = true;
    }

    /**
     * Indicates whether the job has failed.
     *
     * @return {@code true} if the job has failed, {@code false} otherwise.
     */
    public boolean jobFailed() {
        return jobFailed;
    }

    /**
     * Retrieves the current error message, if any.
     *
     * This method returns an {@code Optional} containing the error message if it has been set,
     * or an empty {@code Optional} if no error message is present.
     *
     * @return an {@code Optional} containing the error message if available, otherwise an empty {@code Optional}.
     */
    public Optional<String> errorMessage() {
        return Optional.ofNullable(errorMsg.get());
    }

    /**
     * Sets the error message if it has not been set already.
     *
     * This method atomically updates the error message to a new value only if the current value is {@code null}.
     *
     * @param actualMsg the new error message to set.
     */
    public void errorMessageIfAbsent(String actualMsg) {
        errorMsg.compareAndSet(null, actualMsg);
    }
}
