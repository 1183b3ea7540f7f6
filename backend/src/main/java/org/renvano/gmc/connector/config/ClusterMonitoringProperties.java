package org.renvano.gmc.connector.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Cluster monitoring configuration.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "connector.cluster.monitoring")
@Accessors(chain = true)
public class ClusterMonitoringProperties {

    /**
     * Maximum retry attempts for heartbeat (connection check).
     */
    private long heartbeatMaxRetryAttempt = 0;

    /**
     * Interval between the connection checks. Default value is: 1 second.
     */
    private long heartbeatInterval = TimeUnit.SECONDS.toMillis(1);

    /**
     * The retry timeout for the connection checks. Default value is: 20 seconds.
     */
    private long timeout = TimeUnit.SECONDS.toMillis(20);

    private long interval = TimeUnit.SECONDS.toMillis(5);

}
