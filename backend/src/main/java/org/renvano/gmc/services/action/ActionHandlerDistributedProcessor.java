/*
 * Routes action responses between application instances. When the local processor holds a handler
 * for the request id, the response is handled here. Otherwise it is broadcast on a system STOMP
 * topic. The two @SystemMessageMapping endpoints receive those broadcasts and hand them to the
 * local processor only where a handler exists, never rebroadcasting, so a response is published at
 * most once. Adding and removing handlers only touches this instance's local processor.
 */
package org.renvano.gmc.services.action;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.utils.Utils;
import org.renvano.gmc.utils.messaging.SystemMessageHandler;
import org.renvano.gmc.utils.messaging.SystemMessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;

import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;

/**
 * Distributed {@link ActionResultHandler} processor implementation.
 */
@Slf4j
@SystemMessageHandler
@AllArgsConstructor
public class ActionHandlerDistributedProcessor implements ActionHandlerProcessor {
    /** Local action handler processor. */
    private final ActionHandlerLocalProcessor hndLocProc;

    /** Template for messaging over STOMP. */
    private final SimpMessagingTemplate template;

    /** {@inheritDoc} */
    @Override public void processJobResponse(JobResponse res) {
        // Job responses are routed by their request id. The job id appears only in log output.
        UUID reqId = res.getRequestId();
        UUID jobId = res.getId();

        if (hndLocProc.hasHandler(reqId)) {
            if (log.isDebugEnabled())
                log.debug("Local handler was found. Job response will be processed. [reqId={}, jobId={}].", reqId, jobId);

            hndLocProc.processJobResponse(res);
        }
        else {
            if (log.isTraceEnabled())
                log.trace("Local handler not found. Job response will be retransmitted. [reqId={}, jobId={}].", reqId, jobId);

            // Forwarded with octet-stream content type headers to the topic that
            // processRemoteJobResponse listens on.
            template.convertAndSend(withTopicPrefix("/system/actions/job"), res, Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
        }
    }

    /** {@inheritDoc} */
    @Override public void processTaskResponse(TaskResponse res) {
        // For task responses, the response's own id is the request id used as the handler key.
        UUID reqId = res.getId();

        if (hndLocProc.hasHandler(reqId)) {
            if (log.isDebugEnabled())
                log.debug("Local handler was found. Task response will be processed. [reqId={}].", reqId);

            hndLocProc.processTaskResponse(res);
        }
        else {
            if (log.isTraceEnabled())
                log.trace("Local handler not found. Task response will be retransmitted. [reqId={}].", reqId);

            template.convertAndSend(withTopicPrefix("/system/actions/task"), res, Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE);
        }
    }

    /** {@inheritDoc} */
    @Override public void addHandler(UUID reqId, ActionResultHandler<?> hnd) {
        if (log.isDebugEnabled())
            log.debug("Handler was registered [reqId={}].", reqId);

        // Registered only locally. Other instances reach this handler through the broadcast
        // fallback.
        hndLocProc.addHandler(reqId, hnd);
    }
    /** {@inheritDoc} */
    @Override public void removeHandler(UUID reqId) {
        // Removing an unknown request id only logs a warning; it does not throw.
        if (hndLocProc.hasHandler(reqId)) {
            if (log.isDebugEnabled())
                log.debug("Handler was removed [reqId={}].", reqId);

            hndLocProc.removeHandler(reqId);
        }
        else 
            log.warn("Request not found [reqId={}].", reqId);
    }

    /**
     * System message handler endpoint. Dispatches task response into a local handler.
     *
     * @param res Task response.
     */
    @SystemMessageMapping("/topic/system/actions/task")
    public void processRemoteTaskResponse(TaskResponse res) {
        // Broadcasts with no local handler are dropped here, not retransmitted, which keeps a
        // response from circulating between instances.
        UUID reqId = res.getId();

        if (hndLocProc.hasHandler(reqId)) {
            if (log.isTraceEnabled())
                log.trace("Local handler was found for a broadcasting response. Task response will be processed. [reqId={}].", reqId);

            hndLocProc.processTaskResponse(res);
        }
        else if (log.isDebugEnabled())
            log.debug("This instance doesn't have local handler for task response [reqId={}].", reqId);
    }

    /**
     * System message handler endpoint. Dispatches job response into a local handler.
     *
     * @param res Job response.
     */
    @SystemMessageMapping("/topic/system/actions/job")
    public void processRemoteJobResponse(JobResponse res) {
        // Mirrors processRemoteTaskResponse, but keys by the job response's request id.
        UUID reqId = res.getRequestId();

        if (hndLocProc.hasHandler(reqId)) {
            if (log.isTraceEnabled())
                log.trace("Local handler was found for a broadcasting response. Job response will be processed. [reqId={}].", reqId);

            hndLocProc.processJobResponse(res);
        }
        else if (log.isDebugEnabled())
            log.debug("This instance doesn't have local handler for job response [reqId={}].", reqId);
    }
}
