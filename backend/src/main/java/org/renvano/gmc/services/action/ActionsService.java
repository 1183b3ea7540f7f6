package org.renvano.gmc.services.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.control.agent.dto.action.AuthenticateCredentials;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.ClusterSecuritySessions;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.renvano.gmc.repositories.action.JobResponseRepository;
import org.renvano.gmc.repositories.action.TaskResponseRepository;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.services.Ignite2Service;
import org.renvano.gmc.utils.ExceptionUtils;
import org.renvano.gmc.web.mapper.ActionMapper;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.renvano.gmc.web.model.SecurityCredentialsRequest;
import org.renvano.gmc.web.security.oidc.OidcTokenProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static java.util.Collections.singleton;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.CollectionUtils.mapToList;
import static org.renvano.gmc.utils.Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE;

/**
 * Actions Service
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ActionsService {
    /**  Action requests repository */
    private final ActionRequestRepository actReqRepo;

    /** Task responses repository */
    private final TaskResponseRepository taskResRepo;

    /** Job responses repository */
    private final JobResponseRepository jobResRepo;

    /** Web sockets message templates. */
    private final SimpMessagingTemplate template;

    /** Ignite 2.x service. */
    private final Ignite2Service ignite2Srvc;

    /** Cluster session service. */
    private final ClusterSessionService clusterSesSrvc;

    /** OIDC token provider. */
    @Autowired(required = false)
    private final OidcTokenProvider oidcTokProvider;

    /** User's sessions repository. */
    private final SessionRepository<Session> sesRepo;

    /** Action handler processor. */
    private final ActionHandlerProcessor actionHndProc;

    /** Clock to get current time */
    private final Clock clock;

    /** Object Mapper */
    private final ObjectMapper mapper;

    /** The time interval after which, an action is deemed unresponsive and subsequently canceled. */
    @Value("${control.action.gg8.max-execution-timeout:1d}")
    private Duration maxExecutionTimeout;

    /**
     * Saves the action request in the storage and sends the action request to the agent.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param httpSesId HTTP session identifier.
     * @param req Action request.
     */
    public void saveAndSendActionRequest(UUID clusterId, UUID accId, String httpSesId, ClusterActionRequest req) {
        if (clusterSesSrvc.isClusterOnline(clusterId)) {
            if (actReqRepo.saveIfAbsent(req.getId(), ActionMapper.toActionRequest(req, clusterId, accId, httpSesId)) != null)
                throw new EntityAlreadyExistsException(message("err.action-with-id-exists", req.getId()));
            template.convertAndSend(withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req, HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
        }
        else {
            sendFailedTaskAndJobResponse(clusterId, accId, req.getId(), message("err.act-failed-cluster-is-offline"));
        }
    }

    /**
     * Saves job response to the database
     *
     * @param clusterId Cluster identifier.
     * @param res Job response.
     */
    protected JobResponse saveJobResponse(UUID clusterId, JobResponse res) {
        return jobResRepo.save(res.getId(), res);
    }

    public void processJobResponse(UUID clusterId, JobResponse res) {
        Optional<ActionRequest> act = actReqRepo.findById(res.getRequestId());

        if (act.isPresent()) {
            ActionRequest req = act.get();

            Session ses = F.isEmpty(req.getHttpSessionId()) ? null : sesRepo.findById((req.getHttpSessionId()));

            if (isAuthenticationError(res) && ses != null)
                evictClusterSession(ses, clusterId);

            sendJobResponseToUser(clusterId, req.getAccountId(), saveJobResponse(clusterId, res));

            return;
        }

        // Responses without a stored action request go to the registered handlers.
        actionHndProc.processJobResponse(res);
    }

    /**
     * Deletes OIDC access token and cluster security session from HTTP session safe.
     *
     * @param ses HTTP session.
     * @param clusterId Cluster identifier.
     */
    private void evictClusterSession(Session ses, UUID clusterId) {
        OidcSession oidcSes = ses.getAttribute("scopedTarget.oidcSession");

        if (oidcSes != null && oidcSes.forgetAccessTokenUsage(clusterId))
            sesRepo.save(ses);

        ClusterSecuritySessions clusterSes = ses.getAttribute("scopedTarget.clusterSecuritySessions");

        if (clusterSes != null && !F.isEmpty(clusterSes.remove(clusterId)))
            sesRepo.save(ses);
    }

    public void processTaskResponse(TaskResponse res) {
        actReqRepo.findById(res.getId()).ifPresentOrElse(
            req -> {
                if (res.getStatus() == ActionStatus.RUNNING) {
                    taskResRepo.save(res.getId(), res);
                }
                else {
                    jobResRepo.deleteByRequestId(res.getId());

                    taskResRepo.deleteById(res.getId());
                }

                sendTaskResponseToUser(req.getClusterId(), req.getAccountId(), res);

                actReqRepo.save(req.getId(), req.setStatus(res.getStatus()));

                sendActionResponseToUser(req);

                onTaskResponse(req, res.getStatus());
            },
            () -> {
                // Responses without a stored action request go to the registered handlers.
                actionHndProc.processTaskResponse(res);
            }
        );
    }

    /**
     * Processes a task response.
     *
     * @param req Action request.
     * @param status Action execution status.
     */
    private void onTaskResponse(ActionRequest req, ActionStatus status) {
        if (status == ActionStatus.COMPLETED && "QueryActions.cancel".equals(req.getAction())) {
            QueryIdArgument arg = parseArgument(req, QueryIdArgument.class);

            assert arg != null;

            UUID clusterId = req.getClusterId();
            UUID targetQryId = arg.queryId();

            for (ActionRequest actionReq : actReqRepo.findByClusterIdAndStatusAndActionIn(
                req.getClusterId(),
                ActionStatus.RUNNING,
                "QueryActions.executeSqlQuery", "QueryActions.executeScanQuery")) {
                ExceptionUtils.doSafe(
                    () -> {
                        UUID qryId = parseArgument(actionReq, QueryIdArgument.class).queryId();

                        if (!Objects.equals(qryId, targetQryId))
                            return;

                        UUID reqId = actionReq.getId();

                        actReqRepo.saveOrUpdate(
                            reqId,
                            (s) -> s != null && s.getStatus() == ActionStatus.RUNNING ? s.setStatus(ActionStatus.CANCELED) : s
                        );

                        jobResRepo.deleteByRequestId(reqId);

                        // Set the status as canceled to close the task with the action request that we are subscribed to.
                        TaskResponse taskRes = taskResRepo.deleteAndGetById(reqId);

                        if (taskRes != null)
                            sendTaskResponseToUser(clusterId, actionReq.getAccountId(), taskRes.setStatus(ActionStatus.CANCELED));
                    },
                    t -> log.info("Failed to cancel query action", t)
                );
            }
        }
    }

    /**
     * Returns all running action requests by account identifier.
     *
     * @param accId Account identifier.
     */
    public Collection<ActionRequest> getRunningActionRequests(UUID accId) {
        return actReqRepo.findByAccountIdAndStatus(accId, ActionStatus.RUNNING);
    }

    /**
     * Returns all action requests.
     *
     * @param accId Account identifier.
     */
    public Collection<ActionRequest> getAllActions(UUID accId) {
        return actReqRepo.findByAccountId(accId);
    }

    /**
     * Sends task response through web socket.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param res Task response.
     */
    private void sendTaskResponseToUser(UUID clusterId, UUID accId, TaskResponse res) {
        template.convertAndSendToUser(accId.toString(),
            withTopicPrefix("/cluster/action/task/{clusterId}/{responseId}", clusterId, res.getId()),
            res
        );
    }

    /**
     * Sends job to user account.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param res Job response.
     */
    protected void sendJobResponseToUser(UUID clusterId, UUID accId, JobResponse res) {
        template.convertAndSendToUser(accId.toString(),
            withTopicPrefix("/cluster/action/job/{clusterId}/{responseId}", clusterId, res.getRequestId()),
            mapToList(singleton(res), ActionMapper::toJobResponse)
        );
    }

    /**
     * Sends action response through web socket.
     *
     * @param req Action request.
     */
    private void sendActionResponseToUser(ActionRequest req) {
        template.convertAndSendToUser(req.getAccountId().toString(),
            withTopicPrefix("/cluster/action/{clusterId}/status/{status}", req.getClusterId(), req.getStatus()),
            singleton(
                ActionMapper.toClusterActionResponse(req)
            )
        );
    }

    /**
     * Returns job responses for specified task identifier.
     *
     * @param resId Response identifier.
     */
    public Collection<JobResponse> getJobResponses(UUID resId) {
        return jobResRepo.findByRequestId(resId);
    }

    /**
     * Returns a task response for the specified task identifier.
     *
     * @param resId Response identifier.
     */
    public Optional<TaskResponse> getTaskResponse(UUID resId) {
        return taskResRepo.findById(resId);
    }

    /**
     * @param evt Cluster disconnect event.
     */
    @EventListener
    public void onClusterDisconnectEvent(Event<UUID> evt) {
        if (evt.getType() == ClusterEventType.CLUSTER_DISCONNECTED)
            clearTaskAndJobsForCluster(evt.getSource());
    }

    /**
     * Scheduled task that cleans up active actions that were executing for a time greater than the timeout.
     */
    @Scheduled(fixedDelayString = "${control.action.gg8.stuck-action-cleanup.interval-millis:300000}")
    @SchedulerLock(name = "cancelOutdatedActions",
        lockAtMostFor = "${control.action.gg8.stuck-action-cleanup.lock-at-most-for:30m}")
    public void cancelOutdatedActions() {
        List<ActionRequest> runningActions = actReqRepo.findByStatus(ActionStatus.RUNNING);
        long now = clock.millis();
        runningActions.forEach(action -> {
            try {
                if (now - action.getTimestamp() > maxExecutionTimeout.toMillis()) {
                    jobResRepo.deleteByRequestId(action.getId());
                    taskResRepo.deleteById(action.getId());
                    actReqRepo.save(action.getId(), action.setStatus(ActionStatus.CANCELED));
                    log.info("Action[name={}, clusterId={}] was canceled due to timeout.", action.getAction(), action.getClusterId());
                }
            } catch (Exception e) {
                log.warn("Failed to cancel action[name={}, clusterId={}].", action.getAction(), action.getClusterId(), e);
            }
        });
    }

    /**
     * Authenticates a user (if the cluster is protected by login and password) and sends an action through the agent.
     *
     * @param clusterId Cluster identifier.
     * @param creds Cluster credentials.
     * @return Completed stage which contains {@code null} if cluster is not secure
     *         or authentication session identifier if cluster is secure.
     */
    public CompletableFuture<String> authenticate(UUID clusterId, SecurityCredentialsRequest creds) {
        if (!ignite2Srvc.isClusterSecure(clusterId))
            return CompletableFuture.completedFuture(null);

        if (!clusterSesSrvc.isClusterOnline(clusterId))
            throw new IllegalStateException(message("err.act-failed-cluster-is-offline"));

        if (creds == null || F.isEmpty(creds.loginAsString()) && creds.getUserObject() == null)
            throw new AuthenticationServiceException(message("err.missing-cluster-credentials"));

        ClusterActionRequest req = new ClusterActionRequest()
            .setId(UUID.randomUUID())
            .setAction("SecurityActions.authenticate")
            .setArgument(new AuthenticateCredentials().setCredentials(creds));

        return sendActionSync(clusterId, req);
    }

    /**
     * Authenticates a user (if the cluster is protected by login and password) and sends an action through the agent.
     *
     * @param clusterId Cluster identifier.
     * @param creds Cluster credentials.
     * @param sesId Authentication session identifier.
     * @return Completed stage which contains {@code null} if the cluster is not secure or an access token is used,
     *         or an authentication session identifier otherwise.
     */
    public CompletableFuture<String> authenticateIfNeeded(UUID clusterId, SecurityCredentialsRequest creds, String sesId) {
        if (!ignite2Srvc.isClusterSecure(clusterId))
            return CompletableFuture.completedFuture(null);

        if (creds == null) {
            if (F.isEmpty(sesId))
                throw new AuthenticationServiceException(message("err.missing-cluster-credentials"));

            return CompletableFuture.completedFuture(sesId);
        }

        return creds.isUseAccessToken() ? CompletableFuture.completedFuture(null) : authenticate(clusterId, creds);
    }

    /**
     * Makes a request to the OpenID Connect provider if the cluster credentials use an access token.
     * Enriches `userObject` with an access token fetched from the OpenID Connect provider.
     *
     * @param creds Cluster credentials.
     * @param sesId HTTP session identifier.
     * @return Security credentials request with enriched `userObject`.
     */
    public SecurityCredentialsRequest enrichCredentialsIfUseOidc(SecurityCredentialsRequest creds, String sesId) {
        if (creds != null && creds.isUseAccessToken()) {
            Assert.notNull(oidcTokProvider, "OpenID Connect provider is not configured.");

            OAuth2AccessToken accessTok = oidcTokProvider.getAccessToken(sesId);

            Map<String, String> userObj = U.map(
                "tokenType", accessTok.getTokenType().getValue(),
                "accessToken", accessTok.getTokenValue()
            );

            return new SecurityCredentialsRequest(
                creds.loginAsString(),
                creds.passwordAsString(),
                userObj,
                creds.isUseAccessToken()
            );
        }
        else
            return creds;
    }

    /**
     * Fails all running actions of the cluster and notifies their users.
     *
     * @param clusterId Cluster identifier.
     */
    private void clearTaskAndJobsForCluster(UUID clusterId) {
        List<ActionRequest> actReqIds = actReqRepo.findByClusterIdAndStatus(clusterId, ActionStatus.RUNNING);

        for (ActionRequest req : actReqIds) {
            jobResRepo.deleteByRequestId(req.getId());

            taskResRepo.deleteById(req.getId());

            sendFailedTaskAndJobResponse(clusterId, req.getAccountId(), req.getId(),
                message("err.task-was-canceled-due-to-coordinator-change", req.getId()));

            actReqRepo.save(req.getId(), req.setStatus(ActionStatus.FAILED));

            sendActionResponseToUser(req);
        }
    }

    /**
     * Sends a failed task and job response.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param reqId Request identifier.
     * @param msg Error message with reason.
     */
    public void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, String msg) {
        sendFailedTaskAndJobResponse(clusterId, accId, reqId, msg, -32603);
    }

    /**
     * Sends a failed task and job response.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param reqId Request identifier.
     * @param t Throwable.
     */
    public void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, Throwable t) {
        if (t instanceof CompletionException)
            t = t.getCause();

        int errCode = t instanceof AuthenticationServiceException
            ? -32001
            : -32603;

        sendFailedTaskAndJobResponse(clusterId, accId, reqId, t.getMessage(), errCode);
    }

    /**
     * Sends a failed task and job response.
     *
     * @param clusterId Cluster identifier.
     * @param accId Account identifier.
     * @param reqId Request identifier.
     * @param msg Error message with reason.
     * @param errCode Error code.
     */
    private void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, String msg, int errCode) {
        JobResponse jobRes = new JobResponse()
            .setRequestId(reqId)
            .setStatus(ActionStatus.FAILED)
            .setError(
                new ResponseError()
                    .setCode(errCode)
                    .setMessage(msg)
            );

        sendJobResponseToUser(clusterId, accId, jobRes);

        actionHndProc.processJobResponse(jobRes);

        TaskResponse taskRes = new TaskResponse()
            .setId(reqId)
            .setStatus(ActionStatus.FAILED)
            .setJobCount(1);

        sendTaskResponseToUser(clusterId, accId, taskRes);

        actionHndProc.processTaskResponse(taskRes);
    }

    /**
     * Sends action to the agent.
     *
     * @param clusterId Cluster identifier.
     * @param req Action request.
     * @param hnd Action result handler.
     */
    public void sendAction(UUID clusterId, ClusterActionRequest req, ActionResultHandler hnd) {
        actionHndProc.addHandler(req.getId(), hnd);

        template.convertAndSend(withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req, HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
    }

    /**
     * Sends action to the agent and waits for a result.
     *
     * @param clusterId Cluster identifier.
     * @param req Action request.
     */
    public <JR> CompletableFuture<JR> sendActionSync(UUID clusterId, ClusterActionRequest req) {
        CompletableFuture<JR> fut = new CompletableFuture<>();

        actionHndProc.addHandler(req.getId(), new OneNodeTaskResultHandler<JR>(fut));

        template.convertAndSend(withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req, HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);

        return fut.orTimeout(maxExecutionTimeout.toMillis(), TimeUnit.MILLISECONDS)
            .whenComplete((res, e) -> actionHndProc.removeHandler(req.getId()));
    }

    /**
     * Checks if the error is an authentication error.
     *
     * @param res Job response.
     */
    protected boolean isAuthenticationError(JobResponse res) {
        return res.getError() != null && -32001 == res.getError().getCode();
    }

    /**
     * Utility method for parsing a request argument.
     *
     * @param req Action request.
     * @param clazz Expected argument type.
     * @return Parsed argument.
     */
    private <T> T parseArgument(ActionRequest req, Class<T> clazz) {
        try {
            return mapper.readValue(mapper.writeValueAsBytes(req.getArgument()), clazz);
        }
        catch (Exception e) {
            return null;
        }
    }

    /** Object with query identifier argument. */
    private static record QueryIdArgument(UUID queryId) {
    }
}
