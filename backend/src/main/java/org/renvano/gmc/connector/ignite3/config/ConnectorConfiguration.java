/*
 * Registers the connector's STOMP message router and a fallback Control Center WebSocket client.
 */
package org.renvano.gmc.connector.ignite3.config;

import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.transport.NoopControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.transport.ws.StompRouter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of connector beans.
 *
 */
@Configuration
public class ConnectorConfiguration {
    @Bean
    public StompRouter stompRouter() {
        return new StompRouter();
    }

    /**
     * Registered only when no other ControlCenterWsClient bean exists, so a real client bean
     * defined elsewhere takes precedence over this no-op one.
     */
    @ConditionalOnMissingBean(ControlCenterWsClient.class)
    @Bean
    public ControlCenterWsClient noopControlCenterWsClient() {
        return new NoopControlCenterWsClient();
    }
}
