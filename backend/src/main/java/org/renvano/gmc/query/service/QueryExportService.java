/*
 * Exports the results of scan or SQL queries run on a cluster into CSV files, then packs them into
 * one zip resource and reports progress to the user over STOMP. performQueryExport rewrites the
 * request with a page size, registers a QueryExportState under the request ID and sends the action
 * with a result handler. The first job response carries one result per query and creates a CSV
 * file for each; later job responses append one page to the query currently being exported. Each
 * COMPLETED task response then requests the next page, moves to the next unfinished query, or
 * archives every file. Job and task responses may arrive in either order, so a task response that
 * comes before all of its jobs is held in the reordering checker and replayed by the last job
 * callback.
 */
package org.renvano.gmc.query.service;

import static java.lang.String.format;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;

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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.F;
import org.renvano.control.agent.dto.action.query.NextPageQueryArgument;
import org.renvano.control.agent.dto.action.query.QueryResult;
import org.renvano.gmc.common.WorkDirResolver;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.dto.export.QueryExportExecutionStatus;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.resource.service.ResourceService;
import org.renvano.gmc.services.action.ActionResultHandler;
import org.renvano.gmc.services.action.ActionsService;
import org.renvano.gmc.services.action.exception.ExportExecutionException;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.ExceptionUtils;
import org.renvano.gmc.utils.Utils;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Service for exporting result of queries.
 */
@Slf4j
@Component
public class QueryExportService {
    /**
     * Argument key under which BATCH_SIZE is put into the copied query arguments, so the first
     * execution already returns pages of that size.
     */
    public static final String PAGE_SIZE_ARG = "pageSize";
    /**
     * Relative to the work directory; each export writes its CSV files below it, under a directory
     * named after the request ID.
     */
    static final String TMP_QUERY_DIRECTORY = "tmp/queries";
    private static final String EXPORT_ARCHIVE_NAME = "query.zip";
    /**
     * Page size used both for the initial query execution and for every nextPage request.
     */
    private final static int BATCH_SIZE = 200;
    private final ActionsService actionsSrvc;
    private final ResourceService rsrcSrvc;
    private final SimpMessagingTemplate ws;
    private final ObjectMapper objMapper;
    /**
     * Export progress keyed by request ID, which both the initial action and every nextPage
     * request carry. It is shared by the handler callbacks and the status and cleanup methods.
     */
    private final ConcurrentMap<UUID, QueryExportState> qryExportStates = new ConcurrentHashMap<>();
    private final File tmpDir;


    /**
     * @param actionSrvc Action service.
     * @param rsrcSrvc Resource service.
     * @param wsSrv Socket service.
     * @param workDirResolver Work directory resolver.
     */
    public QueryExportService(
        ActionsService actionSrvc,
        ResourceService rsrcSrvc,
        SimpMessagingTemplate wsSrv,
        ObjectMapper objMapper,
        WorkDirResolver workDirResolver
    ) throws IgniteCheckedException {
        this.actionsSrvc = actionSrvc;
        this.rsrcSrvc = rsrcSrvc;
        this.ws = wsSrv;
        this.objMapper = objMapper;
        // mkdir creates only the last path element, so the parent work directory is expected to
        // exist; the log line is written only when the directory is actually created here.
        this.tmpDir = workDirResolver.resolveWorkDirSubPath(TMP_QUERY_DIRECTORY);
        if (!this.tmpDir.exists() && this.tmpDir.mkdir()) {
            log.info("Temporary directory for query results initialized [path={}].", TMP_QUERY_DIRECTORY);
        }
    }

    /**
     * Initiates action to export query result for the current cluster.
     *
     * @param clusterId ID of the current cluster.
     * @param accId Account ID.
     * @param srcReq  Context for action execution.
     */
    public void performQueryExport(
        UUID clusterId,
        final UUID accId,
        ClusterActionRequest srcReq
    ) {
        // Rejects unsupported actions and non-map arguments before any state is registered or
        // anything is sent.
        var req = createQueryAction(srcReq);
        // The state is registered before the action goes out, so job and task responses for this
        // ID can find it.
        qryExportStates.put(req.getId(), new QueryExportState(accId, clusterId));

        actionsSrvc.sendAction(clusterId, req, new ActionResultHandler<>() {
            @Override
            public void onJobCompleted(UUID reqId, String processedNodeId, Object rowQryRes) {
                if (log.isDebugEnabled()) {
                    log.debug("Export job result received [requestId={}, processedNodeId={}, results={}]",
                        reqId, processedNodeId, rowQryRes);
                }

                // A response whose request ID is no longer tracked, for example after cleanUp or
                // removal on failure, throws here, outside the try block below.
                QueryExportState state = Optional.ofNullable(qryExportStates.get(reqId))
                    .orElseThrow(() -> new ExportExecutionException(format("Couldn't find a suitable state for the incoming request [requestId=%s, processedNodeId=%s].", reqId, processedNodeId)));

                try {
                    // An empty state means no query has been assigned yet, so this is the response
                    // to the initial execute action, a list holding one result per query.
                    if (state.isEmpty()) {
                        List<QueryResult> qryResults = mapToQueryResults((List<Object>) rowQryRes);
                        processFirstJobResponse(reqId, state, qryResults);
                    } else {
                        // Any later job response is a single page belonging to the query currently
                        // being exported.
                        Optional<QueryState> qry = state.getCurrentProcessedQuery();
                        if (qry.isEmpty()) {
                            throw new ExportExecutionException(format("Couldn't find the current exporting query for an incomplete execution [state=%s].", state));
                        }

                        QueryResult qryRes = objMapper.convertValue(rowQryRes, QueryResult.class);
                        processQueryExport(qry.get(), qryRes);
                    }
                } catch (Exception e) {
                    // Errors are recorded and the job marked failed rather than rethrown, so the
                    // completion bookkeeping below still runs and the task response later takes
                    // the FAILED branch.
                    log.warn(e.getMessage(), e);
                    state.errorMessageIfAbsent(e.getMessage());
                    state.markAsJobFailed();
                    handleActionFailure(e.getMessage(), reqId, accId, clusterId);
                }
                // The job is counted as completed even when it failed. If the task response
                // arrived earlier and was held, it is replayed once the last job is in; for
                // example, with a job count of 2 and a COMPLETED response held after the first
                // job, the second job's callback processes it.
                synchronized (state) {
                    var reorderingChecker = state.getReorderingChecker();
                    reorderingChecker.markJobAsCompleted();
                    if (reorderingChecker.allJobsCompleted() && reorderingChecker.holdTask() != null) {
                        processTaskResponse(reorderingChecker.holdTask());
                    }
                }

            }

            @Override
            public void onJobFail(UUID reqId, String processedNodeId, ResponseError e) {
                log.warn("Export job failed. [msg={}, code={}]", e.getMessage(), e.getCode());

                QueryExportState state = Optional.ofNullable(qryExportStates.get(reqId))
                    .orElseThrow(() -> new ExportExecutionException(format("Couldn't find a suitable state for the incoming request [requestId=%s, processedNodeId=%s].", reqId, processedNodeId)));

                // A failed job is recorded the same way as an exception in onJobCompleted, and the
                // held task response, if any, is replayed once all jobs are counted.
                state.errorMessageIfAbsent(e.getMessage());
                state.markAsJobFailed();
                synchronized (state) {
                    var reorderingChecker = state.getReorderingChecker();
                    reorderingChecker.markJobAsCompleted();
                    if (reorderingChecker.allJobsCompleted() && reorderingChecker.holdTask() != null) {
                        processTaskResponse(reorderingChecker.holdTask());
                    }
                }
            }

            @Override
            public boolean processTaskResponse(TaskResponse res) {
                // Returns true when this export needs no further handling (finished, failed or
                // unknown) and false while more responses are expected.
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Process response task [responseTask={}].", res);
                    }

                    QueryExportState state = qryExportStates.get(res.getId());

                    // A RUNNING response for an untracked export is ignored; any other status
                    // without state goes to the catch block and is reported as a failure.
                    if (state == null && res.getStatus() == ActionStatus.RUNNING) {
                        return true;
                    }

                    if (state == null) {
                        throw new ExportExecutionException(format("Couldn't find a suitable state for the incoming request [requestId=%s].", res.getId()));
                    }

                    synchronized (state) {
                        var reorderingChecker = state.getReorderingChecker();
                        // The expected job count is taken from the first RUNNING or COMPLETED
                        // response only, so later responses don't reset the count.
                        if ((res.getStatus() == ActionStatus.RUNNING || res.getStatus() == ActionStatus.COMPLETED) && !reorderingChecker.isInitialized()) {
                            reorderingChecker.initialize(res.getJobCount());
                        }
                    }

                    // Any failed job overrides the reported status, so a COMPLETED task after a
                    // job error goes through the failure branch.
                    ActionStatus status = state.jobFailed() ? ActionStatus.FAILED : res.getStatus();

                    switch (status) {
                        case RUNNING:
                            return false;
                        case COMPLETED:
                            return processCompleteTask(clusterId, req, res, state);
                        case CANCELED:
                        case FAILED:
                            // Failure is reported only after every job has come back, so late job
                            // callbacks still find the state; until then the response is held and
                            // replayed by the last job.
                            synchronized (state) {
                                var reorderingChecker = state.getReorderingChecker();
                                if(!reorderingChecker.allJobsCompleted()) {
                                    reorderingChecker.holdTaskCompletion(res);
                                    return false;
                                }
                            }
                            // The state is removed here and its recorded error message, if any, is
                            // sent to the user; otherwise a generic message is sent.
                            String errMsg = qryExportStates.remove(req.getId()).errorMessage().orElse("Export task execution failed.");
                            ws.convertAndSendToUser(
                                accId.toString(),
                                withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
                                new QueryExportExecutionStatus(req.getId(), errMsg, status)
                            );
                            return true;
                        default:
                            throw new IllegalStateException("Unexpected task status: " + res.getStatus());
                    }
                } catch (Exception e) {
                    // Any exception while handling a task response reports FAILED to the user and
                    // drops the export state.
                    log.warn(format("Query result export failed [msg=%s].", e.getMessage()), e);
                    handleActionFailure(e.getMessage(), res.getId(), accId, clusterId);
                    qryExportStates.remove(req.getId());
                    return true;
                }
            }
        });

        // Tells the user straight away that the export is running; later updates go to the same
        // per-cluster status topic.
        ws.convertAndSendToUser(
            accId.toString(),
            withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
            new QueryExportExecutionStatus(req.getId(), ActionStatus.RUNNING)
        );
    }

    /**
     * Retrieves a list of {@link QueryExportExecutionStatus} objects for a given account ID and cluster ID.
     *
     * @param accountId The unique identifier of the account.
     * @param clusterId The unique identifier of the cluster.
     * @return A list of {@link QueryExportExecutionStatus} objects associated with the given account ID and cluster ID.
     */
    public List<QueryExportExecutionStatus> getExportStatusesByAccountIdAndClusterId(UUID accountId, UUID clusterId) {
        // Every tracked state is reported as RUNNING, because finished or failed exports are
        // removed from the map by the handler paths.
        return qryExportStates.entrySet().stream()
            .filter(e -> accountId.equals(e.getValue().getAccountId()) && clusterId.equals(e.getValue().getClusterId()))
            .map(e -> new QueryExportExecutionStatus(e.getKey(), ActionStatus.RUNNING))
            .collect(Collectors.toList());
    }

    /**
     * Cleans up the query export states.
     * <p>
     * This method clears the internal map that stores the current query export states.
     * It is typically used to reset the state of the query exports.
     */
    public void cleanUp() {
        // Handlers of exports still in flight will no longer find their state afterwards and will
        // fail or ignore their responses.
        qryExportStates.clear();
    }

    /**
     * Decides the next step after a COMPLETED task response. It returns false while another page
     * request is outstanding or the response is held, and true once archiving has started or the
     * export is dropped.
     */
    private boolean processCompleteTask(UUID clusterId, ClusterActionRequest req, TaskResponse res, QueryExportState state) {
        if(state.jobFailed()) {
            qryExportStates.remove(req.getId());
            state.errorMessageIfAbsent("The task failed.");
            return true;
        }

        synchronized (state) {
            var reorderingChecker = state.getReorderingChecker();
            // The task response can overtake its job results; it is held until they are all
            // written, then replayed from the job callback.
            if(!reorderingChecker.allJobsCompleted()) {
                reorderingChecker.holdTaskCompletion(res);
                return false;
            }
        }
        // Every query finished on the first response, so there is nothing more to page through.
        if (state.isDone()) {
            saveQueryResultAsync(state, clusterId, req);

            return true;
        }

        QueryState currState = state.getCurrentProcessedQuery()
            .orElseThrow(() -> new ExportExecutionException("Not finished state hasn't an element."));

        // The current query still has rows on the agent: the next page is requested with the
        // cursor and node it reported.
        if (currState.isHasMore()) {
            // The checker is refreshed before the next request is sent, so it tracks the jobs of
            // the coming page round rather than the finished one.
            state.refreshReorderingChecker();
            sendNextBatchRequest(clusterId, req, currState.getCursorId(), currState.getResultNodeId());

            return false;
        }

        // The current query is exhausted; paging switches to the next unfinished query, if there
        // is one.
        Optional<QueryState> nextQryOpt = state.nextQuery();

        if (nextQryOpt.isPresent()) {
            state.refreshReorderingChecker();
            QueryState nextQry = nextQryOpt.get();
            sendNextBatchRequest(clusterId, req, nextQry.getCursorId(), nextQry.getResultNodeId());

            return false;
        }

        saveQueryResultAsync(state, clusterId, req);

        return true;
    }

    /**
     * Builds the list of CSV files from every processed query, archives them as query.zip under a
     * new resource ID, and removes the export state in both the success and the failure callback.
     */
    private void saveQueryResultAsync(QueryExportState state, UUID clusterId, ClusterActionRequest req) {
        List<Resource> resources = state.getProcessedQueries().stream()
            .map(QueryState::getFileLocation)
            .map(fn -> new FileSystemResource(resourcePath(fn)))
            .collect(Collectors.toList());

        rsrcSrvc.addResourcesToArchive(UUID.randomUUID(), state.getAccountId(), EXPORT_ARCHIVE_NAME, resources, ResourceType.QUERY_EXPORT)
            .thenAccept(r -> {
                if (log.isDebugEnabled()) {
                    log.debug("The export completed successfully [requestId={}, resourceMetadata={}].", req.getId(), r);
                }

                ws.convertAndSendToUser(
                    state.getAccountId().toString(),
                    withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
                    new QueryExportExecutionStatus(r.getId(), req.getId(), ActionStatus.COMPLETED)
                );

                // Temporary files are deleted only after the archive succeeds; each deletion
                // failure is logged and does not stop the rest.
                final String errMsg = "Failed to clear temporary resources.";

                for (Resource resource : resources) {
                    ExceptionUtils.doSafe(
                        () -> Files.delete(resource.getFile().toPath()),
                        e -> log.warn(errMsg + " File name:" + resource.getFilename(), e)
                    );
                }

                // Removes the directory holding the first file, which can be deleted only if it is
                // empty by then.
                ExceptionUtils.doSafe(
                    () -> Files.delete(Paths.get(F.first(resources).getFile().getParent())),
                    e -> log.warn(errMsg, e)
                );

                qryExportStates.remove(req.getId());
            }).exceptionally(e -> {
                log.warn("Query result export failed [requestId=" + req.getId() + "].", e);

                handleActionFailure(e.getMessage(), req.getId(), state.getAccountId(), clusterId);

                qryExportStates.remove(req.getId());

                return null;
            });
    }

    /**
     * Keeps the initial request ID, so the job and task responses for this page are routed to the
     * same QueryExportState, and reuses the initial request's credentials, session and nodes.
     */
    private void sendNextBatchRequest(UUID clusterId, ClusterActionRequest initReq, String cursorId, UUID resNodeId) {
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

        // Sent directly to the agent topic rather than through actionsSrvc, so no new handler is
        // registered; the one from performQueryExport keeps handling responses for this ID.
        ws.convertAndSend(withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req, Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
    }

    /**
     * Creates one CSV file per query result with its header and first page. For example, the
     * second result (i = 1) is written to requestId/<millis>/query-2.csv. Queries with more rows
     * are assigned for paging; the rest are recorded as finished.
     */
    private void processFirstJobResponse(UUID reqId, QueryExportState state, List<QueryResult> qryResults) {
        try {
            for (int i = 0; i < qryResults.size(); i++) {
                QueryResult qryRes = qryResults.get(i);
                String fileLocation = reqId + "/" + System.currentTimeMillis() + "/query-" + (i + 1) + ".csv";
                Path qryFilePath = resourcePath(fileLocation);
                Files.createDirectories(qryFilePath.getParent());
                Files.createFile(qryFilePath);
                QueryState qryState = new QueryState(fileLocation, qryRes.getCursorId(), UUID.fromString(qryRes.getResultNodeId()), qryRes.isHasMore());
                try (QueryCSVWriter qryWriter = new QueryCSVWriter(qryFilePath)) {
                    qryWriter.writeHeaderColumns(qryRes.getColumns());
                    qryWriter.writeRows(qryRes.getRows());
                }
                if (qryRes.isHasMore()) {
                    state.assignQuery(qryState);
                } else {
                    state.addFinishedQuery(qryState);
                }
            }
        } catch (Exception e) {
            // Any I/O or parsing failure is wrapped, so the caller's catch block marks the job
            // failed.
            throw new ExportExecutionException(e);
        }
    }

    /**
     * Appends one page to the query's existing file; hasMore is updated only after the rows are
     * written, so a failed write leaves the previous value.
     */
    private void processQueryExport(QueryState state, QueryResult qryRes) {
        try (QueryCSVWriter qryWriter = new QueryCSVWriter(resourcePath(state.getFileLocation()), StandardOpenOption.APPEND)) {
            qryWriter.writeRows(qryRes.getRows());
            state.setHasMore(qryRes.isHasMore());
        } catch (IOException e) {
            throw new ExportExecutionException(e);
        }
    }

    /**
     * File locations are stored relative to tmpDir and resolved to absolute paths only when
     * accessed.
     */
    private Path resourcePath(String fileName) {
        return Paths.get(tmpDir.getAbsolutePath(), fileName);
    }

    private ClusterActionRequest createQueryAction(ClusterActionRequest req) {
        // Only these two execute actions can be exported; any other action fails before any state
        // is registered.
        if (!Set.of("QueryActions.executeScanQuery", "QueryActions.executeSqlQuery").contains(req.getAction())) {
            throw new IllegalArgumentException("Failed to export query result, unknown action [action=" + req.getAction() + "]");
        }

        Object srcArgs = req.getArgument();

        if (!(srcArgs instanceof Map)) {
            throw new IllegalArgumentException("Failed to export query result, unknown argument type [class=" + srcArgs.getClass() + "]");
        }

        // The arguments are copied into a new map, so adding the page size doesn't change the
        // caller's request.
        HashMap<String, Object> args = new HashMap<>((Map<String, Object>) req.getArgument());
        args.put(PAGE_SIZE_ARG, BATCH_SIZE);

        // The copied request keeps the source ID, which becomes the key of the export state.
        return new ClusterActionRequest()
            .setId(req.getId())
            .setAction(req.getAction())
            .setArgument(args)
            .setNodeIds(req.getNodeIds())
            .setSessionId(req.getSessionId())
            .setCredentials(req.getCredentials());
    }

    /**
     * Sends a FAILED status with the given reason to the user's per-cluster export status topic.
     */
    private void handleActionFailure(String reason, UUID reqId, UUID accId, UUID clusterId) {
        ws.convertAndSendToUser(
            accId.toString(),
            withTopicPrefix("/cluster/{clusterId}/queries/exports/status", clusterId),
            new QueryExportExecutionStatus(reqId, reason, ActionStatus.FAILED)
        );
    }

    /**
     * Converts each loosely typed element of the first job response into a QueryResult.
     */
    private List<QueryResult> mapToQueryResults(List<Object> rowQryRes) {
        return CollectionUtils.mapToList(rowQryRes, r -> objMapper.convertValue(r, QueryResult.class));
    }

    /**
     * Reads the queryId entry from the map argument of the original request; it is null if the
     * entry is absent, and any non-map argument throws.
     */
    private String queryId(ClusterActionRequest req) {
        if (req.getArgument() instanceof Map) {
            return (String)((Map<?, ?>)req.getArgument()).get("queryId");
        } else {
            throw new IllegalArgumentException("Failed to execute query due to empty query ID");
        }
    }
}
