package org.renvano.gmc.connector.ignite3.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Properties for cluster monitoring.
 */
@Configuration
@ConfigurationProperties(prefix = "connector.cluster.monitoring")
@Data
@Accessors(chain = true)
public class ClusterMonitoringProperties {
    /** Maximum number of heartbeat attempts. */
    private long heartbeatMaxRetryAttempt = 0L;

    /** Monitoring heartbeat interval, in milliseconds. */
    private long heartbeatInterval = TimeUnit.SECONDS.toMillis(1);

    /** Monitoring timeout, in milliseconds. */
    private long timeout = TimeUnit.SECONDS.toMillis(20);

    /** Monitoring message interval. */
    private long interval = TimeUnit.SECONDS.toMillis(5);
}
