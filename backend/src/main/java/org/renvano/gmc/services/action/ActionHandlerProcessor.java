package org.renvano.gmc.services.action;

import java.util.UUID;

import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.TaskResponse;

/**
 * {@link ActionResultHandler} processor.
 */
public interface ActionHandlerProcessor {
    /**
     * Process job result response.
     *
     * @param res Job result response.
     */
    void processJobResponse(JobResponse res);

    /**
     * Process task result response.
     *
     * @param res Task response.
     */
    void processTaskResponse(TaskResponse res);

    /**
     * Add action response handler.
     *
     * @param reqId Request id.
     * @param hnd Action result handler.
     */
    void addHandler(UUID reqId, ActionResultHandler<?> hnd);

    /**
     * Remove action response handler.
     *
     * @param reqId Request id.
     */
    void removeHandler(UUID reqId);
}
