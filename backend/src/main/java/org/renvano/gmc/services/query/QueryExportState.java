package org.renvano.gmc.services.query;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Represents a state of original exporting request.
 */
public class QueryExportState {
    private final Queue<QueryState> pendingQueries = new LinkedList<>();

    private final List<QueryState> processedQueries = new ArrayList<>();

    private final UUID accountId;

    private final UUID clusterId;

    @Nullable private volatile QueryState processingQry;

    private volatile ReorderingChecker reorderingChecker = new ReorderingChecker();

    private AtomicReference<String> errorMsg = new AtomicReference<>();

    private volatile boolean jobFailed;

    /**
     * Constructor of the state.
     *
     * @param accountId Account ID.
     * @param clusterId Cluster ID.
     */
    public QueryExportState(UUID accountId, UUID clusterId) {
        this.accountId = accountId;
        this.clusterId = clusterId;
    }

    public List<QueryState> getProcessedQueries() {
        return processedQueries;
    }

    public boolean isDone() {
        return pendingQueries.isEmpty() && processingQry == null;
    }

    public void addFinishedQuery(QueryState qryState) {
        processedQueries.add(qryState);
    }

    public void assignQuery(QueryState qryState) {
        if (processingQry == null)
            processingQry = qryState;
        else
            pendingQueries.add(qryState);
    }

    /**
     * Moves the current query to the processed ones and takes the next pending query.
     */
    public Optional<QueryState> nextQuery() {
        if (processingQry != null)
            processedQueries.add(processingQry);

        processingQry = pendingQueries.poll();

        return Optional.ofNullable(processingQry);
    }

    /**
     * @return Flag indicates a state hasn't any query on any stage.
     */
    public boolean isEmpty() {
        return processedQueries.isEmpty() && pendingQueries.isEmpty() && processingQry == null;
    }

    public Optional<QueryState> getCurrentProcessedQuery() {
        return Optional.ofNullable(processingQry);
    }

    /**
     * @return Account ID.
     */
    public UUID getAccountId() {
        return accountId;
    }

    /**
     * @return Cluster ID.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    public ReorderingChecker getReorderingChecker() {
        return reorderingChecker;
    }

    public void refreshReorderingChecker() {
        reorderingChecker = new ReorderingChecker();
    }

    public void markAsJobFailed() {
        jobFailed = true;
    }

    public boolean jobFailed() {
        return jobFailed;
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(errorMsg.get());
    }

    /**
     * Stores the message only if no error message was stored before.
     */
    public void errorMessageIfAbsent(String actualMsg) {
        errorMsg.compareAndSet(null, actualMsg);
    }
}
