/*
 * Exports query results to CSV files in a temporary work-directory folder and then archives them
 * for the requesting account. performQueryExport sets a fixed page size on the request, registers
 * a QueryExportState under the request ID and sends the action. Its handler writes the first
 * response into one file per query, and appends later pages to the file of the current query.
 * processTaskResponse and processCompleteTask use the state's ReorderingChecker to wait until
 * every job of a round has reported, then request another page, move to the next pending query, or
 * archive everything. Progress and failures reach the account as STOMP status messages, and the
 * state entry is removed once the archive is saved or the task ends failed or canceled.
 */
package org.renvano.gmc.services.query;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.control.agent.dto.action.query.NextPageQueryArgument;
import org.renvano.control.agent.dto.action.query.QueryResult;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.dto.export.QueryExportExecutionStatus;
import org.renvano.gmc.services.action.ActionResultHandler;
import org.renvano.gmc.services.action.ActionsService;
import org.renvano.gmc.services.action.exception.ExportExecutionException;
import org.renvano.gmc.services.storage.ResourceService;
import org.renvano.gmc.web.StompDestinationPatterns;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Provides query execution and processing capabilities.
 * Primary scenario is CSV export.
 */
@Component
public class QueryExecutionService {
    private static final Logger log = LoggerFactory.getLogger(QueryExecutionService.class);

    /** Temporary query directory. */
    private static final String TMP_QUERY_DIRECTORY = "tmp/queries";

    /** Archive name. */
    private static final String EXPORT_ARCHIVE_NAME = "query";

    /** Batch size. */
    private static final int BATCH_SIZE = 200;

    /** Page size. */
    public final static String PAGE_SIZE_ARG = "pageSize";

    /**
     * Sends the initial export action to the cluster together with the handler built in
     * performQueryExport.
     */
    private final ActionsService actionsSrvc;

    private final ResourceService rsrcSrvc;

    /**
     * Used for per-account status messages and, in sendNextBatchRequest, for sending next-page
     * actions to the cluster's agent topic.
     */
    private final SimpMessagingTemplate ws;

    private final ObjectMapper objMapper;

    /** Export states by request ID. */
    private final ConcurrentMap<UUID, QueryExportState> qryExportStates = new ConcurrentHashMap<>();

    /** Temporary query directory. */
    private final File tmpDir;

    /**
     * The checked exception comes from the Ignite work-directory calls used to resolve
     * tmp/queries.
     */
    public QueryExecutionService(
        ActionsService actionsSrvc,
        ResourceService rsrcSrvc,
        SimpMessagingTemplate ws,
        ObjectMapper objMapper
    ) throws IgniteCheckedException {
        this.actionsSrvc = actionsSrvc;
        this.rsrcSrvc = rsrcSrvc;
        this.ws = ws;
        this.objMapper = objMapper;

        tmpDir = U.resolveWorkDirectory(U.defaultWorkDirectory(), TMP_QUERY_DIRECTORY, false);

        // The message is logged only when this call creates the directory; an existing directory
        // is reused as it is.
        if (!tmpDir.exists() && tmpDir.mkdir())
            log.info("Temporary directory for query results initialized [path={}].", TMP_QUERY_DIRECTORY);
    }

    /**
     * Sending query export as task to a cluster and processing of its results.
     *
     * @param clusterId Cluster ID.
     * @param accId Account ID.
     * @param srcReq Source request.
     */
    public void performQueryExport(UUID clusterId, UUID accId, ClusterActionRequest srcReq) {
        // Rejects actions other than scan or SQL queries before any state exists, and asks the
        // cluster for pages of BATCH_SIZE (200) rows.
        final ClusterActionRequest req = createQueryAction(srcReq);

        // The state must be registered before sending, because every callback looks it up by
        // request ID and throws if it is missing. Next-page requests reuse the same ID, so their
        // results update this same state.
        qryExportStates.put(req.getId(), new QueryExportState(accId, clusterId));

        actionsSrvc.sendAction(clusterId, req, new ActionResultHandler<Object>() {
            /** {@inheritDoc} */
            @Override public void onJobCompleted(UUID reqId, String processedNodeId, Object rowQryRes) {
                if (log.isDebugEnabled())
                    log.debug(
                        "Export job result received [requestId={}, processedNodeId={}, results={}]",
                        reqId,
                        processedNodeId,
                        rowQryRes
                    );

                // The lookup sits outside the try block, so a missing state ends the callback with
                // ExportExecutionException and sends no failure status.
                QueryExportState state = Optional
                    .ofNullable(qryExportStates.get(reqId))
                    .orElseThrow(() -> new ExportExecutionException(
                        String.format(
                            "Couldn't find a suitable state for the incoming request [requestId=%s, processedNodeId=%s].",
                            reqId,
                            processedNodeId
                        )
                    ));

                try {
                    // An empty state means no result has arrived yet, so the payload is treated as
                    // a list with one result per query. Later payloads are treated as a single
                    // next-page result for the current query.
                    if (state.isEmpty()) {
                        List<QueryResult> qryResults = map((List<Object>)rowQryRes);

                        processFirstJobResponse(reqId, state, qryResults);
                    }
                    else {
                        Optional<QueryState> qry = state.getCurrentProcessedQuery();

                        // Any exception thrown here is caught below, which marks the export as
                        // failed.
                        if (!qry.isPresent()) {
                            throw new ExportExecutionException(
                                String.format(
                                    "Couldn't find the current exporting query for an incomplete execution [state=%s].",
                                    state
                                )
                            );
                        }

                        QueryResult qryRes = objMapper.convertValue(rowQryRes, QueryResult.class);

                        processQueryExport(qry.get(), qryRes);
                    }

                    // Each job result lowers the outstanding-job count. If the task completion
                    // arrived earlier and was held because jobs were still running, the last job
                    // replays it through processTaskResponse. Locking the state keeps this check
                    // from interleaving with the hold in processCompleteTask.
                    synchronized (state) {
                        ReorderingChecker checker = state.getReorderingChecker();

                        checker.markJobAsCompleted();

                        if (checker.allJobsCompleted() && checker.holdTask() != null)
                            processTaskResponse(checker.holdTask());
                    }
                }
                catch (Exception e) {
                    // The failure is recorded on the state so that the next task response is
                    // handled as FAILED, and the account is notified right away.
                    log.warn(e.getMessage(), e);

                    state.errorMessageIfAbsent(e.getMessage());
                    state.markAsJobFailed();

                    handleActionFailure(e.getMessage(), accId, reqId, clusterId);
                }
            }

            /** {@inheritDoc} */
            @Override public void onJobFail(UUID reqId, String processedNodeId, ResponseError error) {
                log.warn("Export job failed. [msg={}, code={}]", error.getMessage(), error.getCode());

                QueryExportState state = Optional
                    .ofNullable(qryExportStates.get(reqId))
                    .orElseThrow(() -> new ExportExecutionException(
                        String.format(
                            "Couldn't find a suitable state for the incoming request [requestId=%s, processedNodeId=%s].",
                            reqId,
                            processedNodeId
                        )
                    ));

                // Only the first error message is kept. The failed flag makes processTaskResponse
                // take the FAILED branch for this request.
                state.errorMessageIfAbsent(error.getMessage());

                state.markAsJobFailed();
            }

            /** {@inheritDoc} */
            @Override public boolean processTaskResponse(TaskResponse res) {
                try {
                    if (log.isDebugEnabled())
                        log.debug("Process response task [responseTask={}].", res);

                    QueryExportState state = Optional
                        .ofNullable(qryExportStates.get(res.getId()))
                        .orElseThrow(
                            () -> new ExportExecutionException(
                                String.format(
                                    "Couldn't find a suitable state for the incoming request [requestId=%s].",
                                    res.getId()
                                )
                            )
                        );

                    // Each round's checker takes its job count from the first RUNNING or COMPLETED
                    // response. Jobs that finish before that push the count below zero. Example:
                    // with 2 jobs where one finishes early, the count goes to -1, then
                    // initialize(2) raises it to 1, and the last job brings it to 0.
                    synchronized (state) {
                        ReorderingChecker checker = state.getReorderingChecker();

                        if ((res.getStatus() == ActionStatus.RUNNING || res.getStatus() == ActionStatus.COMPLETED)
                            && !checker.isInitialized())
                            checker.initialize(res.getJobCount());
                    }

                    // A failure reported by any job overrides the task status sent by the cluster.
                    ActionStatus status = state.jobFailed() ? ActionStatus.FAILED : res.getStatus();

                    switch (status) {
                        case RUNNING:
                            // A running task is not finished, so false is returned.
                            return false;
                        case COMPLETED:
                            return processCompleteTask(clusterId, req, res, state);
                        case CANCELED:
                        case FAILED:
                            // The state is dropped before the account is notified, so later
                            // callbacks for this request find no state.
                            qryExportStates.remove(req.getId());

                            ws.convertAndSendToUser(
                                accId.toString(),
                                StompDestinationPatterns.withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
                                new QueryExportExecutionStatus(
                                    req.getId(),
                                    "Export task execution failed.",
                                    status
                                )
                            );

                            break;
                        default:
                            throw new IllegalStateException("Unexpected task status: " + res.getStatus());
                    }

                    // True marks this response as the end of processing for the request.
                    return true;
                }
                catch (Exception e) {
                    // Any exception, including a missing state, is reported to the account as
                    // FAILED, and the response is treated as final.
                    log.warn(String.format("Query result export failed [msg=%s].", e.getMessage()), e);

                    handleActionFailure(e.getMessage(), accId, res.getId(), clusterId);

                    return true;
                }
            }
        });

        // The RUNNING status is sent right after the action, without waiting for any callback.
        ws.convertAndSendToUser(
            accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
            new QueryExportExecutionStatus(req.getId(), ActionStatus.RUNNING)
        );
    }

    /**
     * Returns list of {@link QueryExportExecutionStatus} associated with requested {@code accountId} and {@code clusterId}.
     *
     * @param accountId account id
     * @param clusterId cluster id
     * @return list ot query export execution statuses
     */
    public List<QueryExportExecutionStatus> getExportStatusesByAccountIdAndClusterId(UUID accountId, UUID clusterId) {
        // Every tracked entry for the account and cluster is reported as RUNNING, keyed by request
        // ID, whatever its progress.
        return qryExportStates
            .entrySet()
            .stream()
            .filter(e -> accountId.equals(e.getValue().getAccountId()) && clusterId.equals(e.getValue().getClusterId()))
            .map(e -> new QueryExportExecutionStatus(e.getKey(), ActionStatus.RUNNING))
            .collect(Collectors.toList());
    }

    /**
     * @return {@code true}, if processing finished, otherwise {@code false}.
     */
    private boolean processCompleteTask(
        UUID clusterId,
        ClusterActionRequest req,
        TaskResponse res,
        QueryExportState state
    ) {
        // A job failure ends processing without archiving, and only the first error message is
        // kept.
        if (state.jobFailed()) {
            qryExportStates.remove(req.getId());

            state.errorMessageIfAbsent("The task failed.");

            return true;
        }

        // Done means there is no current or pending query, for example when no query in the first
        // response had more pages, so every file is already complete.
        if (state.isDone()) {
            saveQueryResultAsync(state, clusterId, req);

            return true;
        }

        // Not done implies a current query exists. assignQuery fills the current slot before the
        // queue, and nextQuery refills it from the queue, so pending queries never exist without a
        // current one.
        QueryState currState = state
            .getCurrentProcessedQuery()
            .orElseThrow(() -> new ExportExecutionException("Not finished state hasn't an element."));

        synchronized (state) {
            ReorderingChecker checker = state.getReorderingChecker();

            // While jobs are still running, the completion is parked on the checker and false is
            // returned. The last job result in onJobCompleted replays it.
            if (!checker.allJobsCompleted()) {
                checker.holdTaskCompletion(res);

                return false;
            }
        }

        // A fresh checker is installed before the next page is requested, so job counts from the
        // new round do not mix with the finished one. The same cursor on the same node is then
        // asked for its next page.
        if (currState.isHasMore()) {
            state.refreshReorderingChecker();

            sendNextBatchRequest(clusterId, req, currState.getCursorId(), currState.getResultNodeId());

            return false;
        }

        // nextQuery moves the finished query into the processed list, which the archive is built
        // from. The next pending query already has its first page on disk and continues from its
        // own cursor.
        Optional<QueryState> nextQryOpt = state.nextQuery();

        if (nextQryOpt.isPresent()) {
            state.refreshReorderingChecker();

            QueryState nextQry = nextQryOpt.get();

            sendNextBatchRequest(clusterId, req, nextQry.getCursorId(), nextQry.getResultNodeId());

            return false;
        }

        // No query remains, so every file is complete.
        saveQueryResultAsync(state, clusterId, req);

        return true;
    }

    /**
     * Archives the exported files, notifies the account and removes the temporary files.
     */
    private void saveQueryResultAsync(QueryExportState state, UUID clusterId, ClusterActionRequest req) {
        // Only processed queries are archived, and each stored location is resolved under the
        // temporary directory.
        List<Resource> resources = state
            .getProcessedQueries()
            .stream()
            .map(QueryState::getFileLocation)
            .map(fn -> new FileSystemResource(resourcePath(fn)))
            .collect(Collectors.toList());

        // The archive is saved asynchronously. Notification, cleanup and state removal happen in
        // the callbacks, so until then the export is still listed as RUNNING.
        rsrcSrvc
            .saveResourcesAsArchive(state.getAccountId(), EXPORT_ARCHIVE_NAME, resources)
            .thenAccept(r -> {
                if (log.isDebugEnabled())
                    log.debug("The export completed successfully [requestId={}, resourceMetadata={}].", req.getId(), r);

                ws.convertAndSendToUser(
                    state.getAccountId().toString(),
                    StompDestinationPatterns.withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
                    new QueryExportExecutionStatus(r.getId(), req.getId(), ActionStatus.COMPLETED)
                );

                // The files are deleted first and then the parent folder of the first file, the
                // per-request timestamp folder. Files.delete removes a folder only when it is
                // empty. Each deletion has its own warning handler.
                String errMsg = "Failed to clear temporary resources.";

                for (Resource resource : resources)
                    Utils.doSafe(
                        () -> Files.delete(resource.getFile().toPath()),
                        e -> log.warn(errMsg + " File name:" + resource.getFilename(), e));

                Utils.doSafe(
                    () -> Files.delete(Paths.get(F.first(resources).getFile().getParent())),
                    e -> log.warn(errMsg, e));

                qryExportStates.remove(req.getId());
            })
            .exceptionally(e -> {
                // An archive failure is reported to the account as FAILED, and the state is
                // dropped.
                log.warn("Query result export failed [requestId=" + req.getId() + "].", e);

                handleActionFailure(e.getMessage(), state.getAccountId(), req.getId(), clusterId);

                qryExportStates.remove(req.getId());

                return null;
            });
    }

    /**
     * Requests the next page of the given cursor from the cluster.
     */
    private void sendNextBatchRequest(UUID clusterId, ClusterActionRequest initReq, String cursorId, UUID resNodeId) {
        // The page request keeps the original request ID so its results can be matched to the same
        // state. targetNodeId names the node that holds the cursor.
        ClusterActionRequest req = new ClusterActionRequest()
            .setId(initReq.getId())
            .setAction("QueryActions.nextPage")
            .setCredentials(initReq.getCredentials())
            .setSessionId(initReq.getSessionId())
            .setNodeIds(initReq.getNodeIds())
            .setArgument(
                new NextPageQueryArgument()
                    .setCursorId(cursorId)
                    .setQueryId(queryId(initReq))
                    .setTargetNodeId(resNodeId)
                    .setPageSize(BATCH_SIZE)
            );

        // The page request is sent directly to the cluster's agent action topic with octet-stream
        // headers, not through actionsSrvc.sendAction.
        ws.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId),
            req,
            Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE
        );
    }

    /**
     * Creates a CSV file for every query result of the first response and registers its state.
     */
    private void processFirstJobResponse(UUID reqId, QueryExportState state, List<QueryResult> qryResults) {
        try {
            for (int i = 0; i < qryResults.size(); i++) {
                QueryResult qryRes = qryResults.get(i);

                // Example: the second result of a request is stored at
                // <requestId>/<millis>/query-2.csv, relative to the temporary directory.
                String fileLocation = reqId + "/" + System.currentTimeMillis() + "/query-" + (i + 1) + ".csv";

                Path qryFilePath = resourcePath(fileLocation);

                // createDirectories accepts an existing folder, but createFile fails if the file
                // already exists.
                Files.createDirectories(qryFilePath.getParent());

                Files.createFile(qryFilePath);

                // A malformed result node ID makes UUID.fromString throw, which is wrapped as
                // ExportExecutionException below.
                QueryState qryState = new QueryState(
                    fileLocation,
                    qryRes.getCursorId(),
                    UUID.fromString(qryRes.getResultNodeId()),
                    qryRes.isHasMore()
                );

                // The header and first page are written and the file is closed, so later pages can
                // reopen it in append mode.
                try (QueryCSVWriter qryWriter = new QueryCSVWriter(qryFilePath)) {
                    qryWriter.writeHeaderColumns(qryRes.getColumns());

                    qryWriter.writeRows(qryRes.getRows());
                }

                // Queries with more pages are queued for paging, and complete ones go straight to
                // the processed list.
                if (qryRes.isHasMore())
                    state.assignQuery(qryState);
                else
                    state.addFinishedQuery(qryState);
            }
        }
        catch (Exception e) {
            throw new ExportExecutionException(e);
        }
    }

    /**
     * Appends the rows of the next page to the query's CSV file.
     */
    private void processQueryExport(QueryState state, QueryResult qryRes) {
        // APPEND keeps the header and earlier pages. Updating hasMore from this page lets
        // processCompleteTask choose between another page and the next query.
        try (QueryCSVWriter qryWriter = new QueryCSVWriter(resourcePath(state.getFileLocation()), StandardOpenOption.APPEND)) {
            qryWriter.writeRows(qryRes.getRows());

            state.setHasMore(qryRes.isHasMore());
        }
        catch (IOException e) {
            throw new ExportExecutionException(e);
        }
    }

    /**
     * Turns a stored relative location into an absolute path under the temporary directory.
     */
    private Path resourcePath(String fileName) {
        return Paths.get(tmpDir.getAbsolutePath(), fileName);
    }

    /**
     * Copies the request with the export page size.
     */
    private ClusterActionRequest createQueryAction(ClusterActionRequest req) {
        if (!"QueryActions.executeScanQuery".equals(req.getAction()) && !"QueryActions.executeSqlQuery".equals(req.getAction())) {
            throw new IllegalArgumentException(
                "Failed to export query result, unknown action [action=" + req.getAction() + "]");
        }

        Object srcArgs = req.getArgument();

        if (srcArgs instanceof Map) {
            // The argument map is copied into a new HashMap so the caller's map is not changed,
            // and any pageSize the caller gave is overwritten.
            Map<String, Object> args = new HashMap<>((Map)req.getArgument());

            args.put(PAGE_SIZE_ARG, BATCH_SIZE);

            return new ClusterActionRequest()
                .setId(req.getId())
                .setAction(req.getAction())
                .setArgument(args)
                .setNodeIds(req.getNodeIds())
                .setSessionId(req.getSessionId())
                .setCredentials(req.getCredentials());
        }
        else
            throw new IllegalArgumentException(
                "Failed to export query result, unknown argument type [class=" + srcArgs.getClass() + "]");
    }

    /**
     * Notifies the account that the export failed.
     */
    private void handleActionFailure(String reason, UUID accId, UUID reqId, UUID clusterId) {
        // Sends a FAILED status with the given reason to the account's export-status topic for the
        // cluster.
        ws.convertAndSendToUser(
            accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
            new QueryExportExecutionStatus(reqId, reason, ActionStatus.FAILED)
        );
    }

    private List<QueryResult> map(List<Object> rowQryRes) {
        // Converts each raw element of the first response into a QueryResult through the shared
        // ObjectMapper.
        return Utils.mapToList(rowQryRes, r -> objMapper.convertValue(r, QueryResult.class));
    }

    private String queryId(ClusterActionRequest req) {
        // Reads queryId from the original argument map. The result is null when the key is absent.
        if (req.getArgument() instanceof Map)
            return (String)((Map<String, Object>)req.getArgument()).get("queryId");
        else
            throw new IllegalArgumentException("Failed to execute query due to empty query ID");
    }
}
