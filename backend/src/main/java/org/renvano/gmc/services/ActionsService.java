package org.renvano.gmc.services;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.control.agent.dto.action.AuthenticateCredentials;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.dto.topology.TopologyChangeEvent;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.IgniteSessionRepository;
import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.renvano.gmc.repositories.action.JobResponseRepository;
import org.renvano.gmc.repositories.action.TaskResponseRepository;
import org.renvano.gmc.services.license.ILicenseService;
import org.renvano.gmc.web.StompDestinationPatterns;
import org.renvano.gmc.web.mapper.ActionMapper;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.renvano.gmc.web.model.SecurityCredentialsRequest;
import org.renvano.gmc.web.security.GccSession;
import org.renvano.gmc.web.security.oidc.OidcTokenProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * The service to manage with actions on a RenvaNo cluster.
 */
@Service
public class ActionsService {
    /** */
    private final ActionRequestRepository actReqRepo;

    /** */
    private final TaskResponseRepository taskResRepo;

    /** */
    private final JobResponseRepository jobResRepo;

    /** */
    private final SimpMessagingTemplate template;

    /** */
    private final ClusterService clusterSrvc;

    /** */
    private final ILicenseService licenseSrvc;

    /** */
    private final OidcTokenProvider oidcTokProvider;

    /** */
    private final IgniteSessionRepository sesRepo;

    /** Internal requests to process in a blocking way. */
    private final Map<UUID, CompletableFuture<JobResponse>> internalRequests = new ConcurrentHashMap<>();

    /** The time interval after which, an action is deemed unresponsive and subsequently canceled. */
    @Value("${control.action.gg8.max-execution-timeout:1d}")
    private Duration maxExecutionTimeout;

    /**
     * @param actReqRepo The action request repository.
     * @param taskResRepo A task response repository.
     * @param jobResRepo A job repository.
     * @param template A SimpMessagingTemplate.
     * @param clusterSrvc A cluster service.
     * @param licenseSrvc A license service.
     * @param oidcTokProvider A OIDC token provider.
     * @param sesRepo A session repository.
     */
    public ActionsService(
        ActionRequestRepository actReqRepo,
        TaskResponseRepository taskResRepo,
        JobResponseRepository jobResRepo,
        SimpMessagingTemplate template,
        ClusterService clusterSrvc,
        ILicenseService licenseSrvc,
        @Autowired(required = false) OidcTokenProvider oidcTokProvider,
        IgniteSessionRepository sesRepo
    ) {
        this.actReqRepo = actReqRepo;
        this.taskResRepo = taskResRepo;
        this.jobResRepo = jobResRepo;
        this.template = template;
        this.clusterSrvc = clusterSrvc;
        this.licenseSrvc = licenseSrvc;
        this.oidcTokProvider = oidcTokProvider;
        this.sesRepo = sesRepo;
    }

    /**
     * Saves the start action request to the repository and sends the request to the cluster if cluster is online.
     *
     * @param clusterId The cluster id.
     * @param accId The account id.
     * @param httpSesId The HTTP session id.
     * @param req The action request for a cluster.
     * @throws EntityAlreadyExistsException If the given req is already exists in the repository.
     */
    public void saveAndSendActionRequest(UUID clusterId, UUID accId, String httpSesId, ClusterActionRequest req) {
        if (licenseSrvc.license().violated())
            sendFailedTaskAndJobResponse(clusterId, accId, req.getId(),
                GmcMessageSource.message("err.act-failed-license-violated"));
        else if (clusterSrvc.isClusterOnline(clusterId)) {
            if (!actReqRepo.saveIfAbsent(req.getId(), ActionMapper.toActionRequest(req, clusterId, accId, httpSesId))) {
                throw new EntityAlreadyExistsException(
                    GmcMessageSource.message("err.action-with-id-exists", req.getId()));
            }

            template.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req,
                Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
        } else
            sendFailedTaskAndJobResponse(clusterId, accId, req.getId(),
                GmcMessageSource.message("err.act-failed-cluster-is-offline"));
    }

    /**
     * @param clusterId The cluster id.
     * @param res A job response.
     */
    public void processJobResponse(UUID clusterId, JobResponse res) {
        Optional<ActionRequest> act = actReqRepo.findById(res.getRequestId());

        if (act.isPresent()) {
            jobResRepo.save(res.getId(), res);

            processOidcUserSession(act.get(), res);

            sendJobResponseToUser(clusterId, act.get().getAccountId(), res);
        }
        else
            processInternalJobResponse(res);
    }

    /**
     * @param req Action request.
     * @param res Action response.
     */
    private void processOidcUserSession(ActionRequest req, JobResponse res) {
        if (res.getError() == null || F.isEmpty(req.getHttpSessionId()))
            return;

        switch (res.getError().getCode()) {
            case -32001:
            case -32002:
                break;

            default:
                // Fixing only a restricted set of cases.
                return;
        }

        GccSession ses = sesRepo.findById(req.getHttpSessionId());

        if (ses == null)
            return; // Nothing to fix.

        OidcSession oidcSes = (OidcSession)ses.getAttribute("scopedTarget.oidcSession");

        if (oidcSes == null)
            return; // Nothing to fix.

        if (oidcSes.forgetAccessTokenUsage(req.getClusterId()))
            sesRepo.save(ses); // Session modification.
    }

    /**
     * @param clusterId The cluster id.
     * @param res A task response.
     */
    public void processTaskResponse(UUID clusterId, TaskResponse res) {
        Optional<ActionRequest> optReq = actReqRepo.findById(res.getId());

        if (optReq.isPresent()) {
            ActionRequest req = optReq.get();

            if (res.getStatus() == ActionStatus.RUNNING)
                taskResRepo.save(res.getId(), res);
            else {
                jobResRepo.deleteByRequestId(res.getId());

                taskResRepo.deleteById(res.getId());
            }

            actReqRepo.save(req.getId(), req.setStatus(res.getStatus()));

            sendTaskResponseToUser(clusterId, req.getAccountId(), res);

            // Notifying user about action state.
            template.convertAndSendToUser(req.getAccountId().toString(),
                StompDestinationPatterns.withTopicPrefix("/cluster/action/{clusterId}/status/{status}", clusterId,
                    req.getStatus()),
                Collections.singleton(ActionMapper.toClusterActionResponse(req)));
        }
    }

    /**
     * @param accId The account id.
     * @return Collection of actions which are running now for the given account.
     */
    public Collection<ActionRequest> getRunningActionRequests(UUID accId) {
        return actReqRepo.findByAccountIdAndStatus(accId, ActionStatus.RUNNING);
    }

    /**
     * @param accId The account id.
     * @return Collection of actions for the given account.
     */
    public Collection<ActionRequest> getAllActions(UUID accId) {
        return actReqRepo.findByAccountId(accId);
    }

    /**
     * @param res The result.
     */
    private void sendTaskResponseToUser(UUID clusterId, UUID accId, TaskResponse res) {
        template.convertAndSendToUser(accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/cluster/action/task/{clusterId}/{responseId}",
                clusterId, res.getId()), res);
    }

    /**
     * @param res The result.
     */
    private void sendJobResponseToUser(UUID clusterId, UUID accId, JobResponse res) {
        // Notifying user about action result.
        template.convertAndSendToUser(accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/cluster/action/job/{clusterId}/{responseId}",
                clusterId, res.getRequestId()),
            Utils.mapToList(Collections.singleton(res), ActionMapper::toJobResponse));
    }

    /**
     * Gets all job responses for action request id.
     *
     * @param resId The action request id.
     * @param accId The accId.
     * @return Collection of job responses for given {@code resId}
     * @throws EntityNotFoundException If {@code resId} was not found in the repository.
     */
    public Collection<JobResponse> getJobResponses(UUID resId, UUID accId) {
        checkThatActionRequestExists(resId, accId);

        return jobResRepo.findByRequestId(resId);
    }

    /**
     * Gets task response for task id.
     *
     * @param resId The task id.
     * @param accId The account id.
     * @return The task response for given {@code resId}
     * @throws EntityNotFoundException If {@code resId} was not found in the repository.
     */
    public TaskResponse getTaskResponse(UUID resId, UUID accId) {
        checkThatActionRequestExists(resId, accId);

        return taskResRepo.findById(resId).orElseThrow(() ->
            new EntityNotFoundException(GmcMessageSource.message("err.task-res-not-found-by-id", resId)));
    }

    /**
     * Reacts on topology change event.
     *
     * @param evt A event.
     */
    @EventListener
    public void onClusterTopologyChangeEvent(Event<TopologyChangeEvent> evt) {
        if (evt.getType() == ClusterEventType.TOPOLOGY_CHANGE) {
            TopologyChangeEvent src = evt.getSource();

            TopologySnapshot oldTop = src.getOldTop();
            TopologySnapshot newTop = src.getNewTop();

            if (oldTop == null && newTop == null)
                return;

            if (oldTop == null || !newTop.getCoordinatorConsistentId().equals(oldTop.getCoordinatorConsistentId()))
                clearTaskAndJobsForCluster(src.getClusterId());
        }
    }

    /**
     * Reacts on cluster disconnect event.
     *
     * @param evt A event.
     */
    @EventListener
    public void onClusterDisconnectEvent(Event<UUID> evt) {
        if (evt.getType() == ClusterEventType.CLUSTER_DISCONNECTED) {
            UUID clusterId = evt.getSource();

            clearTaskAndJobsForCluster(clusterId);
        }
    }

    /**
     * Sends action to authenticate user on cluster with given credentials.
     *
     * @param clusterId Cluster ID.
     * @param creds Security credentials.
     * @return Future of string filled with encoded auth token.
     */
    public CompletableFuture<String> authenticate(UUID clusterId, SecurityCredentialsRequest creds) {
        if (!clusterSrvc.isClusterSecure(clusterId))
            return CompletableFuture.completedFuture(null); // Cluster is not secure, no need to authenticate.

        if (!clusterSrvc.isClusterOnline(clusterId))
            throw new IllegalStateException(GmcMessageSource.message("err.act-failed-cluster-is-offline"));

        if (creds == null || (F.isEmpty(creds.getLoginAsString()) && creds.getUserObject() == null))
            throw new AuthenticationServiceException(GmcMessageSource.message("err.missing-cluster-credentials"));

        ClusterActionRequest req = new ClusterActionRequest().setId(UUID.randomUUID())
            .setAction("SecurityActions.authenticate")
            .setArgument(new AuthenticateCredentials().setCredentials(creds));

        return sendActionSync(clusterId, req).thenApply(res -> {
            if (res.getStatus() == ActionStatus.FAILED)
                throw new AuthenticationServiceException(
                    GmcMessageSource.message("err.missing-permissions-to-access-this-cluster"));

            return (String)res.getResult();
        });
    }

    /**
     * Enrich credentials object with authentication provider additional info in case of use token is defined, so on
     * agent side we could restore OIDC or OAuth authentication provider depending on token type.
     *
     * @param creds Credentials.
     * @param sesId Session ID.
     * @return Credentials.
     */
    public SecurityCredentialsRequest enrichCredentialsIfUseOidc(SecurityCredentialsRequest creds, String sesId) {
        if (creds != null && creds.isUseAccessToken()) {
            Assert.notNull(oidcTokProvider, "OpenID Connect provider is not configured.");

            OAuth2AccessToken accessTok = oidcTokProvider.getAccessToken(sesId);

            Map<String, String> userObj = U.map(
                "tokenType", accessTok.getTokenType().getValue(),
                "accessToken", accessTok.getTokenValue());

            return new SecurityCredentialsRequest(creds.getLoginAsString(), creds.getPasswordAsString(),
                userObj, creds.isUseAccessToken());
        }

        return creds;
    }

    /**
     * Removes task and job responses of all actions for the given cluster and notifies users that the actions failed.
     *
     * @param clusterId The cluster id.
     */
    private void clearTaskAndJobsForCluster(UUID clusterId) {
        List<ActionRequest> actReqIds = actReqRepo.findByClusterId(clusterId);

        for(ActionRequest req : actReqIds) {
            jobResRepo.deleteByRequestId(req.getId());
            taskResRepo.deleteById(req.getId());

            if (req.getStatus() == ActionStatus.RUNNING)
                actReqRepo.save(req.getId(), req.setStatus(ActionStatus.FAILED));

            sendFailedTaskAndJobResponse(clusterId, req.getAccountId(), req.getId(),
                GmcMessageSource.message("err.task-was-canceled-due-to-coordinator-change", req.getId()));
        }
    }

    /**
     * Sends failed task and job responses for given cluster id and request id to user.
     *
     * @param clusterId Cluster id.
     * @param accId Account id.
     * @param reqId Request id.
     * @param msg Error message.
     */
    public void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, String msg) {
        sendFailedTaskAndJobResponse(clusterId, accId, reqId, msg, -32603);
    }

    /**
     * Sends failed task and job responses for given cluster id and request id to user.
     *
     * @param clusterId Cluster id.
     * @param accId Account id.
     * @param reqId Request id.
     * @param t Error.
     */
    public void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, Throwable t) {
        int errCode = t instanceof AuthenticationServiceException ? -32001 : -32603;

        sendFailedTaskAndJobResponse(clusterId, accId, reqId, t.getMessage(), errCode);
    }

    /**
     * Sends failed task and job responses for given cluster id and request id to user.
     *
     * @param clusterId Cluster id.
     * @param accId Account id.
     * @param reqId Request id.
     * @param msg Error message.
     * @param errCode Error code.
     */
    private void sendFailedTaskAndJobResponse(UUID clusterId, UUID accId, UUID reqId, String msg, int errCode) {
            JobResponse jobRes = new JobResponse()
                .setRequestId(reqId)
                .setStatus(ActionStatus.FAILED)
                .setError(new ResponseError()
                    .setCode(errCode)
                    .setMessage(msg));

            sendJobResponseToUser(clusterId, accId, jobRes);

            TaskResponse taskRes = new TaskResponse()
                .setId(reqId)
                .setStatus(ActionStatus.FAILED)
                .setJobCount(1);

            sendTaskResponseToUser(clusterId, accId, taskRes);
    }

    /**
     * Checks that the ActionRequest exists in the repository.
     *
     * @param reqId The task id.
     * @param accId The account id.
     * @throws EntityNotFoundException If {@code reqId} was not found in the repository.
     */
    private void checkThatActionRequestExists(UUID reqId, UUID accId) {
        ActionRequest req = actReqRepo.findById(reqId).orElseThrow(
            () -> new EntityNotFoundException(GmcMessageSource.message("err.act-req-not-found-by-id", reqId)));

        if (!req.getAccountId().equals(accId))
            throw new EntityNotFoundException(GmcMessageSource.message("err.act-req-not-found-by-id", reqId));
    }

    /**
     * @param clusterId The cluster ID.
     * @param req A cluster action request.
     * @return The future which will be completed by the action result.
     */
    public CompletableFuture<JobResponse> sendActionSync(UUID clusterId, ClusterActionRequest req) {
        CompletableFuture<JobResponse> fut = new CompletableFuture<>();

        internalRequests.put(req.getId(), fut);

        template.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/agent/cluster/action/{clusterId}", clusterId), req,
            Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);

        return fut.orTimeout(maxExecutionTimeout.toMillis(), TimeUnit.MILLISECONDS)
            .whenComplete((res, e) -> internalRequests.remove(req.getId()));
    }

    /**
     * Completes the future of an internal action that is not stored in the repository.
     *
     * @param res A job response.
     */
    private void processInternalJobResponse(JobResponse res) {
        internalRequests.computeIfPresent(res.getRequestId(), (key, f) -> {
            f.complete(res);

            return null;
        });
    }
}
