/*
 * Picks how action handlers are processed. A local processor is always built, and it is wrapped in
 * a distributed processor that also gets the STOMP messaging template only when a WebSocket broker
 * relay is configured.
 */
package org.renvano.gmc.config;

import org.renvano.gmc.services.action.ActionHandlerDistributedProcessor;
import org.renvano.gmc.services.action.ActionHandlerLocalProcessor;
import org.renvano.gmc.services.action.ActionHandlerProcessor;
import org.renvano.gmc.web.socket.WebSocketProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.SimpMessagingTemplate;

@Configuration
public class ActionConfiguration {
    @Bean
    public ActionHandlerProcessor actionHandlerProcessor(SimpMessagingTemplate template,
        WebSocketProperties wsProps
    ) {
        ActionHandlerLocalProcessor proc = new ActionHandlerLocalProcessor();

        // A null broker relay means no external broker, so the local processor is returned
        // unwrapped.
        if (wsProps.getBrokerRelay() != null)
            return new ActionHandlerDistributedProcessor(proc, template);
        else
            return proc;
    }
}
