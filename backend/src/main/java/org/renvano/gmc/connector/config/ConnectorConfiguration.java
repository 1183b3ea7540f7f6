/*
 * Registers the STOMP router and a fallback no-op Control Center WebSocket client as Spring beans
 * for the connector.
 */
package org.renvano.gmc.connector.config;

import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.client.ws.NoopControlCenterWsClient;
import org.renvano.gmc.connector.client.ws.StompRouter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for instance.
 */
@Configuration
public class ConnectorConfiguration {
    /**
     * Stomp router bean.
     *
     * @return StompRouter bean.
     */
    @Bean
    public StompRouter stompRouter() {
        return new StompRouter();
    }

    /**
     * Registered only when the context has no other ControlCenterWsClient bean, so a real client
     * defined elsewhere takes its place.
     */
    @ConditionalOnMissingBean(ControlCenterWsClient.class)
    @Bean
    public ControlCenterWsClient noopControlCenterWsClient() {
        return new NoopControlCenterWsClient();
    }
}
