package org.renvano.gmc.services.action;

import java.util.UUID;

import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;

/**
 * Action result handler.
 */
public interface ActionResultHandler<JR> {
    /**
     * Handle job completed response.
     *
     * @param reqId Request id.
     * @param nodeConsistentId Node consistent id.
     * @param result Job result.
     */
    void onJobCompleted(UUID reqId, String nodeConsistentId, JR result);

    /**
     * Handle job failed response.
     *
     * @param reqId Request id.
     * @param nodeConsistentId Node consistent id.
     * @param error Job error.
     */
    void onJobFail(UUID reqId, String nodeConsistentId, ResponseError error);

    /**
     * Process task response.
     *
     * @param res Task response.
     * @return Whether request has been successfully processed and should be no longer tracked.
     */
    boolean processTaskResponse(TaskResponse res);
}
