package org.renvano.gmc.web.controller;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.X;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ClusterSecuritySessions;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.query.service.QueryExportService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.services.action.ActionsService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.ActionMapper;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.renvano.gmc.web.model.ClusterActionResponse;
import org.renvano.gmc.web.model.SecurityCredentialsRequest;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Actions controller.
 */
@RestController
@AllArgsConstructor
public class ActionsController {
    /** Node quota service. */
    private final NodeQuotaService nodeQuotaSrvc;

    /** Actions service. */
    private final ActionsService actionsSrvc;

    /** Session repository. */
    private final SessionRepository<Session> sesRepo;

    /** Query export service. */
    private final QueryExportService qryExecutionSvc;

    /**
     * @param acc Account.
     * @param clusterId Cluster id.
     * @param userReq User request.
     * @param accessor Headers accessor.
     */
    @MessageMapping("/queries/exports/clusters/{clusterId}")
    public void performQueryExport(
        @AuthenticationPrincipal Account acc,
        @DestinationVariable("clusterId") UUID clusterId,
        ClusterActionRequest userReq,
        SimpMessageHeaderAccessor accessor
    ) {
        UUID reqId = userReq.getId();

        // Fail the request right away if the node quota is violated.
        if (nodeQuotaSrvc.violated(clusterId)) {
            actionsSrvc.sendFailedTaskAndJobResponse(clusterId, acc.getId(), reqId,
                GmcMessageSource.message("err.act-failed-license-violated"));
            return;
        }

        withAuthenticatedClusterRequest(httpSession(accessor), clusterId, userReq)
            .thenAccept(req -> qryExecutionSvc.performQueryExport(clusterId, acc.getId(), req))
            .exceptionally(t -> {
                actionsSrvc.sendFailedTaskAndJobResponse(clusterId, acc.getId(), reqId,t);

                return null;
            });
    }

    /**
     * @param acc Account.
     * @param clusterId Cluster id.
     * @param userReq User request.
     * @param accessor Headers accessor.
     */
    @MessageMapping("/cluster/action/{clusterId}")
    public void saveAndSendActionToCluster(
        @AuthenticationPrincipal Account acc,
        @DestinationVariable("clusterId") UUID clusterId,
        ClusterActionRequest userReq,
        SimpMessageHeaderAccessor accessor) {
        UUID accId = acc.getId();
        UUID reqId = userReq.getId();

        // Fail the request right away if the node quota is violated.
        if (nodeQuotaSrvc.violated(clusterId)) {
            actionsSrvc.sendFailedTaskAndJobResponse(clusterId, accId, reqId,
                GmcMessageSource.message("err.act-failed-license-violated"));
            return;
        }

        Session ses = httpSession(accessor);

        withAuthenticatedClusterRequest(ses, clusterId, userReq)
            .thenAccept(req -> actionsSrvc.saveAndSendActionRequest(clusterId, accId, ses.getId(), req))
            .exceptionally(t -> {
                // Duplicate requests ignored silently.
                if (!X.hasCause(t, EntityAlreadyExistsException.class))
                    actionsSrvc.sendFailedTaskAndJobResponse(clusterId, acc.getId(),reqId, t);

                return null;
            });
    }

    /**
     * @return Authenticated request, if needed.
     */
    private CompletableFuture<ClusterActionRequest> withAuthenticatedClusterRequest(
        Session ses,
        UUID clusterId,
        ClusterActionRequest req
    ) {
        // 1. Get OIDC and cluster sessions from HTTP session.
        OidcSession oidcSes = ses.getAttribute("scopedTarget.oidcSession");
        ClusterSecuritySessions clusterSes = ses.getAttributeOrDefault(
            "scopedTarget.clusterSecuritySessions",
            new ClusterSecuritySessions()
        );
        String secureSesId = clusterSes.sessionId(clusterId);

        // 2. Decide what to do using hints from request and oidcSession.
        if (hadAccessTokenUsedBefore(clusterId, oidcSes)) {
            // 2.1. If access token was used before, then use same credentials for all requests for the cluster.
            req.setCredentials(new SecurityCredentialsRequest(null, null, null, true));
        }
        else if (hasAccessTokenUsed(req, oidcSes)) {
            // 2.2. Save the fact that access token is used to persistence.
            if (oidcSes.rememberAccessTokenUsage(clusterId)) {
                // Token used first time, save updated session.
                // Session attribute itself is changed already.
                sesRepo.save(ses);
            }
        }
        // 2.* Otherwise, simply use username/password credentials, if supplied.

        // 3. Login if needed and than return authenticated request.
        return CompletableFuture.supplyAsync(() -> actionsSrvc.enrichCredentialsIfUseOidc(req.getCredentials(), ses.getId()))
            .thenCompose(creds -> {
                req.setCredentials(creds);
                return actionsSrvc.authenticateIfNeeded(clusterId, creds, secureSesId);
            })
            .thenApply(sesId -> {
                if (!F.isEmpty(sesId))
                    saveClusterSecuritySessionId(ses, clusterId, sesId);

                return req.setSessionId(sesId);
            });
    }

    /**
     * @param clusterId Cluster id.
     * @param res Job response.
     */
    @MessageMapping("/agent/cluster/action/job/{clusterId}")
    public void processJobResponse(
        @DestinationVariable("clusterId") UUID clusterId,
        JobResponse res
    ) {
        actionsSrvc.processJobResponse(clusterId, res);
    }

    /**
     * @param clusterId Cluster id.
     * @param res Task response.
     */
    @MessageMapping("/agent/cluster/action/task/{clusterId}")
    public void processTaskResponse(
        @DestinationVariable("clusterId") UUID clusterId,
        TaskResponse res
    ) {
        actionsSrvc.processTaskResponse(res);
    }

    /**
     * @param resId Response id.
     */
    @SubscribeMapping("/topic/cluster/action/job/{clusterId}/{responseId}")
    public Collection<JobResponse> getJobResponses(@DestinationVariable("responseId") UUID resId) {
        return actionsSrvc.getJobResponses(resId);
    }

    /**
     * @param resId Task response id.
     */
    @SubscribeMapping("/topic/cluster/action/task/{clusterId}/{responseId}")
    public TaskResponse getTaskResponses(@DestinationVariable("responseId") UUID resId) {
        return actionsSrvc.getTaskResponse(resId).orElse(null);
    }

    /**
     * @param authentication Authentication.
     */
    @SubscribeMapping("/topic/cluster/action/{clusterId}/status/{status}")
    public Collection<ClusterActionResponse> getActionRequestsByStatus(
        @DestinationVariable("status") ActionStatus status,
        Authentication authentication
    ) {
        Account acc = (Account)authentication.getPrincipal();

        if (status == ActionStatus.RUNNING) {
            return CollectionUtils.mapToList(
                actionsSrvc.getRunningActionRequests(acc.getId()),
                ActionMapper::toClusterActionResponse
            );
        }

        return Collections.emptyList();
    }

    /**
     * @param authentication Authentication.
     * @return All actions of the current account.
     */
    @GetMapping(value = "/api/v1/actions")
    public Collection<ClusterActionResponse> getAllActions(Authentication authentication) {
        Account acc = (Account)authentication.getPrincipal();

        return CollectionUtils.mapToList(
            actionsSrvc.getAllActions(acc.getId()),
            ActionMapper::toClusterActionResponse
        );
    }

    /**
     * Checks if access token is was actually passed in the {@code req} and
     * if the {@code oidcSes} is present.
     *
     * The session attribute itself is not checked for validity.
     */
    private boolean hasAccessTokenUsed(ClusterActionRequest req, OidcSession oidcSes) {
        return req.getCredentials() != null && req.getCredentials().isUseAccessToken() && oidcSes != null;
    }

    /** Check if access token was used for the {@code clusterId}. */
    private boolean hadAccessTokenUsedBefore(UUID clusterId, OidcSession oidcSes) {
        return oidcSes != null && oidcSes.hasAccessTokenUsed(clusterId);
    }

    /** Finds the HTTP session bound to the websocket session. */
    private Session httpSession(SimpMessageHeaderAccessor accessor) {
        Map<String, Object> attrs = Objects.requireNonNull(accessor.getSessionAttributes());
        String sesId = (String)attrs.get("HTTP.SESSION.ID");

        return sesRepo.findById(sesId);
    }

    /** Stores mapping of clusterId to session from the security gateway. */
    private void saveClusterSecuritySessionId(Session ses, UUID clusterId, String securitySesId) {
        ClusterSecuritySessions clusterSes = ses.getAttribute("scopedTarget.clusterSecuritySessions");
        if (clusterSes == null)
            ses.setAttribute("scopedTarget.clusterSecuritySessions", (clusterSes = new ClusterSecuritySessions()));
        clusterSes.put(clusterId, securitySesId);

        sesRepo.save(ses);
    }
}
