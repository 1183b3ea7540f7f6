/*
 * Keeps this instance's action result handlers in a concurrent map keyed by request id and
 * dispatches responses to them. Job responses go to onJobCompleted or onJobFail by status and
 * leave the handler registered. A task response removes the handler when the handler's
 * processTaskResponse returns true.
 */
package org.renvano.gmc.services.action;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.TaskResponse;

/**
 * Local {@link ActionResultHandler} processor implementation.
 */
public class ActionHandlerLocalProcessor implements ActionHandlerProcessor {
    /** Map of handlers for a certain action call request. */
    private final Map<UUID, ActionResultHandler<?>> actHandlers = new ConcurrentHashMap<>();

    /**
     * @param reqId Request id.
     * @return Whether a handler is registered for the request.
     */
    public boolean hasHandler(UUID reqId) {
        return actHandlers.containsKey(reqId);
    }

    /** {@inheritDoc} */
    @Override public void processJobResponse(JobResponse res) {
        // A response whose request has no handler is silently ignored.
        ActionResultHandler actHnd = actHandlers.get(res.getRequestId());

        if (actHnd != null)
            switch (res.getStatus()) {
                case COMPLETED:
                    actHnd.onJobCompleted(res.getRequestId(), res.getNodeConsistentId(), res.getResult());

                    break;

                case FAILED:
                    actHnd.onJobFail(res.getRequestId(), res.getNodeConsistentId(), res.getError());

                    break;

                default:
                    // Any status other than COMPLETED or FAILED throws.
                    throw new IllegalStateException("Unexpected job result status: " + res.getStatus());
            }
    }

    /** {@inheritDoc} */
    @Override public void processTaskResponse(TaskResponse res) {
        // computeIfPresent runs atomically for the key, and returning null removes the entry. So a
        // handler whose processTaskResponse returns true is dropped, and one returning false stays
        // registered for later responses.
        actHandlers.computeIfPresent(res.getId(), (key, actHnd) -> actHnd.processTaskResponse(res) ? null : actHnd);
    }

    /** {@inheritDoc} */
    @Override public void addHandler(UUID reqId, ActionResultHandler<?> hnd) {
        actHandlers.put(reqId, hnd);
    }

    /** {@inheritDoc} */
    @Override public void removeHandler(UUID reqId) {
        actHandlers.remove(reqId);
    }
}
