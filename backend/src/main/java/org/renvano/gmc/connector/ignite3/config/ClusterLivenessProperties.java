/*
 * Binds settings under the "connector.ignite3" prefix into a Spring bean whose Lombok setters
 * return the instance, so calls can be chained.
 */
package org.renvano.gmc.connector.ignite3.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Unless configured, the heartbeat lifetime defaults to 30000 ms.
 */
@Configuration
@ConfigurationProperties(prefix = "connector.ignite3")
@Data
@Accessors(chain = true)
public class ClusterLivenessProperties {
    /** How long a cluster heartbeat stays valid, in milliseconds. */
    private long heartbeatTimeOfLife = TimeUnit.SECONDS.toMillis(30);
}
