/*
 * For each message passing through the channel, schedules an extension of the agent's cluster
 * session on the prolong executor and returns the message unchanged. The session bookkeeping
 * therefore runs off the sending thread.
 */
package org.renvano.gmc.web.socket.interceptor;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.service.ClusterSessionService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/** Interceptor for session in agent. */
@RequiredArgsConstructor
@Component
public class AgentSessionInterceptor implements ExecutorChannelInterceptor {
   /** Session keeper. */
    private final ClusterSessionService clusterSesSrvc;

    /** Ws session prolong thread pool executor. */
    @Qualifier("wsSessionProlongThreadPoolExecutor")
    private final ThreadPoolTaskExecutor wsSesProlongExecutor;

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.wrap(msg);

        // The returned Future is discarded, so errors from tryProlongSession stay on the executor
        // thread and never fail the send. The session id is read when the task runs.
        wsSesProlongExecutor.submit(() -> clusterSesSrvc.tryProlongSession(accessor.getSessionId()));

        return msg;
    }
}
