package org.renvano.gmc.web.mapper;

import java.util.UUID;

import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.renvano.gmc.web.model.ClusterActionResponse;

/**
 * Maps cluster actions between the web model and the stored DTOs.
 */
public final class ActionMapper {
    /** */
    private ActionMapper() {
        // No-op.
    }

    /**
     * @param req User request.
     * @param clusterId Cluster id.
     * @param accId Account id.
     * @param httpSesId HTTP session id.
     * @return Running action request to store.
     */
    public static ActionRequest toActionRequest(ClusterActionRequest req, UUID clusterId, UUID accId, String httpSesId) {
        return new ActionRequest()
            .setId(req.getId())
            .setClusterId(clusterId)
            .setAccountId(accId)
            .setHttpSessionId(httpSesId)
            .setAction(req.getAction())
            .setArgument(req.getArgument())
            .setStatus(ActionStatus.RUNNING)
            .setTimestamp(System.currentTimeMillis());
    }

    /**
     * @param req Stored action request.
     * @return Action response for the UI.
     */
    public static ClusterActionResponse toClusterActionResponse(ActionRequest req) {
        return new ClusterActionResponse()
            .setId(req.getId())
            .setClusterId(req.getClusterId())
            .setAction(req.getAction())
            .setArgument(req.getArgument())
            .setStatus(req.getStatus())
            .setTimestamp(req.getTimestamp());
    }

    /**
     * @param res Job response of the agent.
     * @return Job response for the UI (without the storage id).
     */
    public static JobResponse toJobResponse(JobResponse res) {
        return new JobResponse()
            .setId(null)
            .setRequestId(res.getRequestId())
            .setNodeConsistentId(res.getNodeConsistentId())
            .setStatus(res.getStatus())
            .setResult(res.getResult())
            .setError(res.getError())
            .setTimestamp(res.getTimestamp());
    }
}
