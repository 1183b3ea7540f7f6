/*
 * Turns action result callbacks into one future, which sendActionSync creates, registers under the
 * request id and removes once it completes or times out. The first job result completes the
 * future, and a job failure completes it exceptionally.
 */
package org.renvano.gmc.services.action;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.action.ResponseError;
import org.renvano.gmc.dto.action.TaskResponse;
import org.springframework.security.authentication.AuthenticationServiceException;

import static org.renvano.gmc.messages.GmcMessageSource.message;

/**
 * Handler which waits for the result from only one node.
 */
@RequiredArgsConstructor
public class OneNodeTaskResultHandler<JR> implements ActionResultHandler<JR> {
    /**
     * Future with result from one node.
     */
    private final CompletableFuture<JR> jobResFut;

    /** {@inheritDoc} */
    @Override public void onJobCompleted(UUID reqId, String processedNodeId, JR res) {
        // Only the first completion takes effect, so later results for the same request leave the
        // future unchanged.
        jobResFut.complete(res);
    }

    /** {@inheritDoc} */
    @Override public void onJobFail(UUID reqId, String processedNodeId, ResponseError error) {
        // Any job failure becomes an AuthenticationServiceException, which
        // sendFailedTaskAndJobResponse maps to error code -32001.
        jobResFut.completeExceptionally(
            new AuthenticationServiceException(message("err.missing-permissions-to-access-this-cluster"))
        );
    }

    /** {@inheritDoc} */
    @Override public boolean processTaskResponse(TaskResponse res) {
        // The future is settled only by job callbacks, never by task responses.
        return false;
    }
}
